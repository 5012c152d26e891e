/*
 * Shows remote images in ImageViews, and also returns them as bitmaps for synchronous callers.
 * DisplayImage serves a memory hit at once; on a miss it sets the placeholder or hides the view
 * and submits a PhotosLoader to the thread pool. The worker downloads into the file cache through
 * loadAvatar(String), decodes with decodeFile, stores the bitmap in memoryCache and posts a
 * BitmapDisplayer to the view's Activity. isImageViewReused is checked between these steps so that
 * work for a reassigned view stops early. loadAvatar(String, int), getBitmap and decodeImage read
 * and fill the same two caches without touching any view.
 */
package com.seldato.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.seldato.SeldaTo;
import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.uplaysdklib.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images through three tiers: an in-memory cache keyed by URL, a file cache keyed by URL,
 * then the network. Views are updated asynchronously; the view tag carries the request id and
 * imageViews the URL last asked for each view, both used to drop stale results.
 */
public class ImageLoader {
	
    /**
     * Keyed by URL alone, whatever the thumbnail flag, so a later hit returns whichever size was
     * decoded first for that URL.
     */
    MemoryCache memoryCache = new MemoryCache();
    /**
     * Weak keys let views that are no longer referenced drop out. The map is synchronized because
     * pool threads read it while the UI thread writes it.
     */
    Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    FileCache fileCache;
    /**
     * Created in the constructor with five threads: at most five loads run at once and the rest
     * wait in the executor's queue.
     */
    ExecutorService executorService; 
    /**
     * Overwritten by loadAvatar(String, int) and decodeImage with the caller's default image.
     */
    int stub_id = R.drawable.empty;
    
    /**
     * Request ids written as the view tag by DisplayImage and compared in isImageViewReused.
     * ID_OVERVIEW is the default id.
     */
    public static final int ID_OVERVIEW = 1;
    public static final int ID_AVATAR = 2;
    public static final int ID_AVATAR_FB = 3;
    public static final int ID_ACTION = 10;
    public static final int ID_REWARD = 11;
    
    public static final int TYPE_OVERVIEW = 30;
    public static final int TYPE_ACTION = 31;
    public static final int TYPE_REWARD = 32;
    public static final int TYPE_SHOP = 33;
    
    public ImageLoader(Context context) {
        fileCache=new FileCache(context);
        executorService=Executors.newFixedThreadPool(5);
    }
    
    /**
     * Memory cache first, then getBitmap (file cache, then network). A non-null result is put in
     * the memory cache. A null URL gives null.
     */
    public Bitmap loadAvatar(String url, int defaultImage) {
        stub_id=defaultImage;
        Bitmap bitmap=null;
        if (url == null) return null;
        
        bitmap=memoryCache.get(url);
        if(bitmap==null) {
                    bitmap =getBitmap(url);
                    if (bitmap != null) memoryCache.put(url, bitmap);
            }
        return bitmap;
    }
    
    /**
     * Only downloads into the file cache; nothing is decoded. Gives true when there is nothing to
     * do (null URL, no cache file location, file already present). Gives false when the network
     * check fails, the status is not 200 or 202, or any exception is thrown.
     */
    public boolean loadAvatar(String url) {
        HttpURLConnection connection = null;
        if (url == null) return true;
        if (!SharedMethods.isNetOK()) return false;
        
        File f=fileCache.getFile(url);
        if (f == null) return true;

        // The exists check makes this a no-op for URLs already on disk, so PhotosLoader can call
        // it on every request.
        if(!f.exists()){               // avoid downloading the same file a second time
            boolean good = false;
            try {
            	
                URL imageUrl =  new URL(url);
                connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(23000);
                connection.setReadTimeout(23000);
                connection.setDoInput(true);
                // Redirects are handled by hand below. One hop is followed for 301, 302, 303 or
                // 307; a second redirect status counts as failure.
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                
                int response;
                
                response = connection.getResponseCode();
                if (response == 307 || response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_SEE_OTHER) {
                	//redirect to the other URL
                	String redirectUrl = connection.getHeaderField("Location");
                    connection.disconnect();
                	
                	URL redirectImageUrl = new URL(redirectUrl);
                    connection = (HttpURLConnection) redirectImageUrl.openConnection();
                    connection .setRequestMethod("GET");
                    connection.setConnectTimeout(23000);
                    connection.setReadTimeout(23000);
                    connection .setDoInput(true);
                    connection.setInstanceFollowRedirects(false); 
                	connection .connect();
                	
                	//update response
                	response = connection.getResponseCode();
                }

                if (response == HttpURLConnection.HTTP_ACCEPTED || response == HttpURLConnection.HTTP_OK) {
                    good = cacheImage(connection, url);
                }

            } catch (Exception ex) {
            } finally {
                // Disconnects whichever connection is current, the redirected one included.
                if (connection != null) connection.disconnect();
            }
            return good;
        }        

        return true;
    }
    
    /**
     * Gives true without reading the body when the file cache has no location for the URL.
     * Otherwise it gives true only when the copy completes and the rename succeeds.
     */
    private boolean cacheImage(HttpURLConnection connection, String url) {
        InputStream is = null;
        OutputStream os = null;
        
        File f = fileCache.getFile(url);
        if (f == null) return true;
        File part = null;
        try {
        	is = connection.getInputStream();
        	
        	// Copy the stream into a file of its own, and move it to the cache file only once
        	// complete: no reader sees a part-written file, and a failed copy leaves none.
            part = File.createTempFile(f.getName() + ".part", null, f.getParentFile());
            // The temp file sits in the cache file's own directory, so renameTo moves it within
            // one directory.
            os = new FileOutputStream(part);
            if (Utils.CopyStream(is, os)) {
                os.close(); os=null;
                // The output is closed before the rename so that all bytes are on disk. On success
                // the part file no longer exists and the delete in finally does nothing.
                return part.renameTo(f);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (os!=null) os.close();
                if (is!=null) is.close();
            } catch (Exception ex) {			
            }
            // Removes the partial file after a failed copy, a failed rename or an exception.
            if (part!=null) part.delete();
        }
        return false;        
    }
    
    /**
     * The shorter overloads fill in id ID_OVERVIEW, thumbnail true and no stub URL.
     */
    public void DisplayImage(String url, int loader, ImageView imageView) {
    	DisplayImage(url, loader, imageView, ID_OVERVIEW);
    }
    public void DisplayImage(String url, int loader, ImageView imageView, int id) {
    	DisplayImage(url, loader, imageView, id, true);
    }
    public void DisplayImage(String url, int loader, ImageView imageView, int id, boolean thumbnail) {
        DisplayImage(url, loader, null, imageView, id, thumbnail);
    }
    /**
     * A loader of 0 means no placeholder: the view is hidden unless stubURL is non-null, in which
     * case it is left as it is. An empty or blank URL sets only the placeholder and queues
     * nothing, so every queued request has a non-null URL.
     */
    public void DisplayImage(String url, int loader, String stubURL, ImageView imageView, int id, boolean thumbnail) {
    	
    	if (imageView == null) return;
    	
    	// The tag and URL are set first so that a queued load for this view with a different id
    	// or URL is dropped when it finishes.
    	imageView.setTag(id);
    	imageViews.put(imageView, url);
    	
    	if (Utils.isStrEmpty(url)) {
            if (loader==0) {
            	if (stubURL == null)
            		imageView.setVisibility(View.GONE);
            }
            else imageView.setImageResource(loader);
    	}
    	else {
			Bitmap bitmap=memoryCache.get(url);
	        if(bitmap!=null) {
	            imageView.setImageBitmap(bitmap);
	            // a view hidden for lack of a placeholder is shown again
	            if (loader==0)
	            	imageView.setVisibility(View.VISIBLE);
	        } else { 
	            if (loader==0) {
	            	if (stubURL == null)
	            		imageView.setVisibility(View.GONE);
	            }
	            else imageView.setImageResource(loader);
	            // Queued only on a memory miss. The worker checks the file cache before touching
	            // the network.
	            queuePhoto(url, imageView, loader, stubURL, id, thumbnail);
	        }
    	}
    }
    
    private void queuePhoto(String url, ImageView imageView, int defaultImage, String stubURL, int id, boolean thumbnail)
    {
        PhotoToLoad p=new PhotoToLoad(url, imageView, defaultImage, stubURL, id, thumbnail);
        executorService.submit(new PhotosLoader(p));
    }
    
    /**
     * Decodes at full (non-thumbnail) size. Gives null when the file cache has no location, when
     * isReachable fails, or when the status is neither 200, 202 nor a single followed 302.
     */
    public Bitmap getBitmap(String url) {
        File f=fileCache.getFile(url);
        //from SD cache
        if (f == null) return null;
        Bitmap b = decodeFile(f);
        if(b!=null) return b;
        
        HttpURLConnection connection = null;
        //from web api
        if (!SharedMethods.isReachable(null)) {
            return null;
        }
        
        try {
        	Bitmap bitmap = null;
        	
        	URL imageUrl =  new URL(url);
        	connection = (HttpURLConnection) imageUrl.openConnection();
        	connection.setRequestMethod("GET");
        	connection.setConnectTimeout(23000);
        	connection.setReadTimeout(23000);
        	connection.setDoInput(true);
        	connection.setInstanceFollowRedirects(false); 
        	connection.connect();        	
        	int response = connection.getResponseCode();

        	//redirect to the other URL
        	String redirectUrl = connection.getHeaderField("Location");

        	// Only 302 is followed here, unlike loadAvatar(String), which also follows 301, 303
        	// and 307.
        	if (response == HttpURLConnection.HTTP_MOVED_TEMP) {
        		
        		connection.disconnect();
        		
        		URL redirectImageUrl = new URL(redirectUrl);
        		connection = (HttpURLConnection) redirectImageUrl.openConnection();
        		connection .setRequestMethod("GET");
        		connection.setConnectTimeout(23000);
        		connection.setReadTimeout(23000);
        		connection .setDoInput(true);
        		connection.setInstanceFollowRedirects(false); 
        		connection .connect();
        		
        		//update response
        		response = connection.getResponseCode();
        		
        		bitmap = getStreamedImage(connection, url);            	
        	} else if (response == HttpURLConnection.HTTP_ACCEPTED || response == HttpURLConnection.HTTP_OK) {
        		
        		bitmap = getStreamedImage(connection, url);
        	}
        	return bitmap;
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
       return null;
    }
    
    
    /**
     * Gives null when the copy, the rename or the decode fails. On success the file cache keeps
     * the downloaded file.
     */
    private Bitmap getStreamedImage(HttpURLConnection connection, String url) {
		Bitmap bitmap = null;
		
    	InputStream is = null;
        OutputStream os = null;

        File f=fileCache.getFile(url);
        if (f == null) return null;
        File part = null;
        try {
        	// Copy the stream into a file of its own, move it to the cache file once complete,
        	// then decode it
        	is = connection.getInputStream();
            part = File.createTempFile(f.getName() + ".part", null, f.getParentFile());
            os = new FileOutputStream(part);
            boolean copied = Utils.CopyStream(is, os);
            // Both streams are closed before the rename so that the cache file is complete when
            // decodeFile opens it.
            os.close(); os=null;
            is.close(); is=null;
            if (copied && part.renameTo(f))
                bitmap = decodeFile(f);
        } catch (Exception ignored) {
        } finally {
            try {
                if (os!=null) os.close();
                if (is!=null) is.close();
            } catch (Exception ex) {			
            }
            if (part!=null) part.delete();
        }
        return bitmap;    	
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f) {
    	return decodeFile(f, false);
    }
    /**
     * Reads the file twice: first for the bounds only, then for the pixels with a power-of-two
     * inSampleSize. Gives null for a null or absent file, and on any exception.
     */
    private Bitmap decodeFile(File f, boolean thumbnail){
    	if (f == null) return null;
    	if (!f.exists()) return null;
    	Bitmap bitmap = null;
    	BufferedInputStream bi = null;
   		FileInputStream fi = null;
    	try {
    		
            //decode image size
   			fi = new FileInputStream(f);
    		BitmapFactory.Options o = new BitmapFactory.Options();
    		o.inJustDecodeBounds = true;
    		BitmapFactory.decodeStream(fi, null, o);

    		final int REQUIRED_SIZE_NORMAL = 1200;
    		final int REQUIRED_SIZE_NORMAL_LOW = 500;
    		final int REQUIRED_SIZE_SMALL = 400;

            // Available memory in MB from Utils.memorySize, which is 0 when no live activity is
            // found.
            int memorySize = Utils.memorySize();
            final int requiredSize;

    		// On both phone and other devices, memory below SeldaTo.FINE_MEM_LIMIT gives 400 for
    		// thumbnails and 500 otherwise; at or above it, 500 for thumbnails and 1200 otherwise.
    		if (UplayData.isPhone()) {
                if (memorySize < SeldaTo.FINE_MEM_LIMIT) {
                    requiredSize = (thumbnail) ? REQUIRED_SIZE_SMALL : REQUIRED_SIZE_NORMAL_LOW;
                } else {
                    requiredSize = (thumbnail) ? REQUIRED_SIZE_NORMAL_LOW : REQUIRED_SIZE_NORMAL;
                }
    		} else {
                if (memorySize < SeldaTo.FINE_MEM_LIMIT) {
                    requiredSize = (thumbnail) ? REQUIRED_SIZE_SMALL : REQUIRED_SIZE_NORMAL_LOW;
                } else {
                    requiredSize = (thumbnail) ? REQUIRED_SIZE_NORMAL_LOW : REQUIRED_SIZE_NORMAL;
                }
    		}

            int width_tmp=o.outWidth, height_tmp=o.outHeight;
    		int scale=1;

            // only large images are downscaled
            boolean downScale = width_tmp >= 900 || height_tmp >= 900;
            while (downScale && (width_tmp > requiredSize || height_tmp > requiredSize)) {
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            //decode with inSampleSize
    		BitmapFactory.Options o2 = new BitmapFactory.Options();
    		o2.inSampleSize=scale;
    		// The bounds pass consumed the stream, so the file is reopened for the real decode.
    		fi.close();
    		fi = new FileInputStream(f);
    		
    		bitmap = BitmapFactory.decodeStream(fi, null, o2);

    	} catch (Exception ignored) {
        } finally {
            try {
		        if (bi!=null) bi.close();
		        if (fi!=null) fi.close();
            } catch (Exception ex) {			
            }
    	}
        return bitmap;
    }
    
    /**
     * Decodes from the file cache only and never downloads. Gives null when the URL has not been
     * cached.
     */
    public Bitmap decodeImage(String url, int defaultImage) {
    	return decodeImage(url, defaultImage, true);
    }
    
    public Bitmap decodeImage(String url, int defaultImage, boolean thumbnail) {
        stub_id=defaultImage;
        if (url == null) return null;
        File f = fileCache.getFile(url);
        return decodeFile(f, thumbnail);
    }
    
    
    //Task for the queue
    private class PhotoToLoad
    {
        /**
         * bmp is written on a pool thread and read later on the UI thread by BitmapDisplayer.
         */
        public String url;
        public Bitmap bmp;
        public ImageView imageView;
        public int stubId;
        public String stubURL;
        public int imageId;
        public boolean isThumbnail;
        
        public PhotoToLoad(String u, ImageView i, int stubId, String stubURL, int imageId, boolean isThumbnail){
            url=u; 
            imageView=i;
            this.stubId = stubId;
            this.stubURL = stubURL;
            this.imageId = imageId;
            this.isThumbnail = isThumbnail;
        }
    }
    
    /**
     * Runs on a pool thread. It checks for view reuse before the download, after it and after
     * decoding, so a view given another request since is not updated.
     */
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
        	if(isImageViewReused(photoToLoad)) return;
            
        	// Never true for requests from DisplayImage, which queues only non-empty URLs.
        	if (photoToLoad.url == null) return;
        	
        	loadAvatar(photoToLoad.url);
        	if(isImageViewReused(photoToLoad)) return;
            // The file is decoded even when the download failed, since an earlier run may already
            // have cached it. A missing file gives null.
            photoToLoad.bmp = decodeFile(fileCache.getFile(photoToLoad.url), photoToLoad.isThumbnail);
            if (photoToLoad.bmp != null)
            	memoryCache.put(photoToLoad.url, photoToLoad.bmp);
            if(isImageViewReused(photoToLoad)) return; 
            Thread.yield();
            if (photoToLoad.imageView != null) {
                BitmapDisplayer bd=new BitmapDisplayer(photoToLoad);
                // The cast requires the view to have been created with an Activity context; any
                // other context throws ClassCastException here on the pool thread.
                Activity a=(Activity)photoToLoad.imageView.getContext();            
                a.runOnUiThread(bd);
            }
        }
    }
    
    /**
     * A view counts as reused when its tag is missing or holds another id, or it was given
     * another URL since. imageView must not be null.
     */
    boolean isImageViewReused(PhotoToLoad photoToLoad){
    	Integer tag = (Integer)photoToLoad.imageView.getTag();
        // url is non-null here because only non-empty URLs are queued, so equals cannot throw.
        if(tag==null || tag.intValue() != photoToLoad.imageId || !photoToLoad.url.equals(imageViews.get(photoToLoad.imageView)))
            return true;
        return false;
    }
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(PhotoToLoad p){photoToLoad=p;}
        /**
         * Runs on the UI thread and checks for reuse once more, since the view may have been
         * reassigned after the post. With no bitmap and a placeholder set, the placeholder stays;
         * with neither a placeholder nor a stub URL, the view is hidden.
         */
        public void run(){
        	if(isImageViewReused(photoToLoad)) return;
            if (fileCache == null) return;
            if (photoToLoad.imageView == null) return;
            synchronized (fileCache) {
                int defaultImage = photoToLoad.stubId;
                if(photoToLoad.bmp != null) {
                	photoToLoad.imageView.setImageBitmap(photoToLoad.bmp);
                    if (defaultImage == 0)
                    	photoToLoad.imageView.setVisibility(View.VISIBLE);
                    
                }
                else if (defaultImage != 0);
                else if (photoToLoad.stubURL == null)
                	photoToLoad.imageView.setVisibility(View.GONE);
                	
            }
        }
    }

    public void clearMemCache() {
            memoryCache.clear();
    }
    /**
     * Removes the file cache entry for one URL only; a copy already in the memory cache still
     * serves DisplayImage.
     */
    public void clearFileCache(String url) {
		fileCache.clear(url);
    }
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

}
