/*
 * Maps URLs to files in a per-package "tempi" folder. The folder is under external storage when it
 * is mounted, and under the data directory otherwise. A file's name is the URL's hashCode, so the
 * same URL always maps to the same file. The clear methods delete either every file in the folder
 * or just one URL's file.
 */
package com.seldato.tools;

import android.content.Context;

import java.io.File;

public class FileCache {
	 
    private File cacheDir;
    private Context context;
    
    public FileCache(Context context){
    	String path;
    	this.context = context;
    	if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
    		path = android.os.Environment.getExternalStorageDirectory()+"/Android";
        else
        	path = android.os.Environment.getDataDirectory().getPath();
    	     
    	cacheDir=new File(path + "/data/" + context.getPackageName()   , "tempi");
        if(isGood()&&!cacheDir.exists())
            cacheDir.mkdirs();
    }
 
    public boolean isGood(){
    	return cacheDir!=null;
    }
    
    public File getFile(String url){
        File f = null;
        if(!isGood()||url == null)
        	return f;
        try {
        	// Different URLs with equal hash codes share one file.
        	String filename = String.valueOf(url.hashCode());        
        	// Only builds the path; nothing is created on disk. Callers must check exists()
        	// themselves.
        	f = new File(this.cacheDir, filename);
        } catch (Exception e) {
		}
        
        return f; 
    }
    
    public void clear(){
    	if(!isGood())return;
    	try {
        	File[] files=cacheDir.listFiles();
        	if(files!=null)
        	for(File f:files)
        	    f.delete();
		} catch (Exception e) {
		}
    	
    }
    public void clear(String url){
    	if(!isGood())return;
    	try {
    		// A null url throws here, and the catch turns the call into a no-op.
    		String filename = String.valueOf(url.hashCode());
    		File f = new File(this.cacheDir, filename);
        	f.delete();
		} catch (Exception e) {
		}
    }

}
