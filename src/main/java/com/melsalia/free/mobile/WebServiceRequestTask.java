/*
 * Runs a WebServiceRequest's doRequest off the UI thread and hands the lines back to that
 * request's run method afterwards.
 */
package com.melsalia.free.mobile;

import android.os.AsyncTask;

import java.util.ArrayList;

public class WebServiceRequestTask extends AsyncTask<WebServiceRequest, Integer, ArrayList<String>> {
	/**
	 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
	 */
	WebServiceRequest webServiceRequest;
	
	protected ArrayList<String> doInBackground(WebServiceRequest webServiceRequest) {
		this.webServiceRequest = webServiceRequest;
		ArrayList<String> response;
		
		try {
			 response = webServiceRequest.doRequest();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields an empty list, so run is still called.
			response = new ArrayList<String>();
		}
		 
		return response; 
	}

	protected ArrayList<String> doInBackground(WebServiceRequest... webServiceRequests) {
		// Only the first request is used; with none, the field stays null and run is skipped.
		return (webServiceRequests.length > 0) ? doInBackground(webServiceRequests[0]) : new ArrayList<String>();
	}

	protected void onPostExecute(ArrayList<String> response) {
		if (webServiceRequest != null) {
			webServiceRequest.run(response);
		}
	}
}
