/*
 * Runs a WebServiceRequest's image request on a background thread and hands the Bitmap to that
 * request's run method on the UI thread. The Bitmap is null if the request threw.
 */
package com.melsalia.free.mobile;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class WebServiceImageRequestTask extends AsyncTask<WebServiceRequest, Integer, Bitmap> {
	
	 /**
	  * Set in doInBackground and read in onPostExecute. If execute received no request it stays
	  * null, and the result is not delivered.
	  */
	 WebServiceRequest webServiceRequest;
	 
	 @Override
	 protected Bitmap doInBackground(WebServiceRequest... webServiceRequest) {
		     if (webServiceRequest.length > 0) {
		         return doInBackground(webServiceRequest[0]);
		     }
		     return null;
	 }
	
     protected Bitmap doInBackground(WebServiceRequest webServiceRequest) {
    	 this.webServiceRequest = webServiceRequest;
    	 Bitmap bmp=null;
         try {
        	 bmp=webServiceRequest.doImageRequest();
         } catch (Exception e) {
             e.printStackTrace();
         }
         return bmp;
     }

     @Override
     protected void onPostExecute(final Bitmap result) {
    	 if (webServiceRequest != null) {
            webServiceRequest.run(result);
    	 }
     }
	 
 }
