/*
 * Downloads an image from a URL on a background thread and decodes it into a Bitmap. Back on the
 * main thread, it can save the image to the device gallery and then notify a callback. The
 * callback must be set before the task finishes, or no notification is sent.
 */
package com.seldato.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpResponse;

import java.io.InputStream;

public class BitmapLoader extends AsyncTask<Void, Void, Bitmap> {
	private String URL;
	private InputStream in;
	private Context context;
	private int type;
	private HttpResponse mCallback;
	public void setmCallback(HttpResponse callback) {
		mCallback=callback;
	}	

    public BitmapLoader(Context context,String Url,int Type) {
        this.URL = Url;
        this.type=Type;
        this.context=context;
    }
    protected Bitmap doInBackground(Void... arg0) {
    	Bitmap mIcon11 = null;
        try {
			// Any failure here, such as a bad URL, a network error or data that cannot be decoded,
			// leaves the result null instead of throwing.
			InputStream in = new java.net.URL(URL).openStream();
			mIcon11 = BitmapFactory.decodeStream(in);
		} catch (Exception e) {

		}
        return mIcon11;
    }

        protected void onPostExecute(Bitmap result) {
        	 UplayData uplayData = UplayData.INSTANCE;
        	// type 1: save the loaded image to the device gallery
        	if(type==1&&result!=null){
              MediaStore.Images.Media
        .insertImage(uplayData.getContext().getContentResolver(), result, "uplay", "Reward");
        	}
        	if(mCallback!=null){
        		// The callback gets "OK" when a bitmap was decoded and null otherwise, so it can
        		// tell success from failure but never receives the image.
        		mCallback.onTaskComplete(result!=null?"OK":null);
        	}
        }

}
