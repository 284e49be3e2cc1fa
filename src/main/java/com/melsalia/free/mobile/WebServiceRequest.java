/*
 * Sends a form-encoded request to a web service over HTTP or HTTPS with GET or POST, and returns
 * the reply either as a list of text lines or as a decoded Bitmap. The constructor fixes the URL,
 * two parameter maps, protocol, method and decrypt flag. getData rebuilds the parameter string on
 * every call, and doRequest and doImageRequest put it after "?" for GET or in the body for POST.
 * HTTPS goes through HttpsURLConnection and HTTP through the Apache DefaultHttpClient, with
 * timeouts from getHeaderParams. The empty run overloads can be overridden to receive results;
 * WebServiceRequestTask passes doRequest's lines to run(ArrayList).
 */
package com.melsalia.free.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class WebServiceRequest {
	public enum METHOD { GET, POST };
	public enum PROTOCOL { HTTP, HTTPS };
	/**
	 * Timeouts in milliseconds, 18 s for text and 30 s for images; only the HTTP branches apply
	 * them through getHeaderParams.
	 */
	final private int NORMAL_TIME = 18000;
	final private int LONG_TIME = 30000;

	private String webServiceUrl;
	/**
	 * Pairs joined and encrypted together into the single field x; null means there is no
	 * encrypted field.
	 */
	private HashMap<String, String> encryptedParameters;
	/**
	 * Pairs sent as ordinary URL-encoded fields after the encrypted one; null means none.
	 */
	private HashMap<String, String> unencryptedParameters;
	private PROTOCOL protocol;
	private METHOD method;
	/**
	 * When true, each response line goes through CryptHelper.decryptString and the result is split
	 * on newlines.
	 */
	private boolean decryptResponse;
	
	public WebServiceRequest(String webserviceUrl, HashMap<String, String> encryptedParameters, HashMap<String, String> unencryptedParameters, PROTOCOL protocol, METHOD method, boolean decryptResponse) {
		this.webServiceUrl = webserviceUrl;
		this.encryptedParameters = encryptedParameters;
		this.unencryptedParameters = unencryptedParameters;
		this.protocol = protocol;
		this.method = method;
		this.decryptResponse = decryptResponse;
	}
	
	private String getData(){		
		String data = "";
		// Tracks whether the next pair needs a leading "&"; it is set false after the encrypted
		// block so the plain pairs that follow are separated from x.
		boolean first = true;
		
		if (encryptedParameters != null) {
			//request data	
			for (Map.Entry<String, String> parameter : encryptedParameters.entrySet()) {
				if (!first) {
					data = data + "&";
				}
				else {
					first = false;
				}
				
				// Null keys or values become empty strings, so the text never contains "null".
				String key = (parameter.getKey() == null) ? "" : parameter.getKey();
				String value = (parameter.getValue() == null) ? "" : parameter.getValue();
				
				data =  data + key + "=" + value;
			}
			
			try {
				// Separators become "|" before encryption: {a=1, b=2} gives "a=1|b=2" (order
				// follows HashMap iteration), which is encrypted and URL-encoded as the value of
				// x.
				data = "x=" + URLEncoder.encode(CryptHelper.encryptString(data.replace("&", "|")), "UTF-8");
				first = false;
			}
			catch (Exception e) {				
			}
		}
		
		if (unencryptedParameters != null) {
			//request data	
			for (Map.Entry<String, String> parameter : unencryptedParameters.entrySet()) {
				try {
					if (!first) {
						data = data + "&";
					}
					else {
						first = false;
					}
					
					String key = (parameter.getKey() == null) ? "" : parameter.getKey();
					String value = (parameter.getValue() == null) ? "" : parameter.getValue();
					
					// Each key and value is encoded separately, so a value "a b&c" becomes
					// "a+b%26c" and cannot split the pair.
					data =  data + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {					
				}
			}
		} 		
		
		return data;
	}
	
	/**
	 * Returns the body line by line; with decryption one received line may expand into several
	 * entries.
	 */
	public ArrayList<String> doRequest() throws MalformedURLException, IOException {		
		ArrayList<String> response = new ArrayList<String>();
		BufferedReader bufferedReader = null;
		
		//switch depending on the requested method
		switch (method) {
		case POST: 
			//check depending on the connection protocol
			if (protocol == PROTOCOL.HTTPS) {
				//https connection
				//create connection
				HttpsURLConnection httpsUrlConnection = (HttpsURLConnection)new URL(webServiceUrl).openConnection();
				
				// Needed before getOutputStream; writing a body makes HttpURLConnection send a
				// POST.
				httpsUrlConnection.setDoOutput(true);
			
				//request data	
				OutputStreamWriter oSW = new OutputStreamWriter(httpsUrlConnection.getOutputStream());			
				try {
					oSW.write(getData());
					oSW.flush();
				
					//response data
					bufferedReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
					
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						if (decryptResponse) {
							// A decrypted line may hold embedded newlines, and each piece becomes
							// its own entry.
							for(String str : CryptHelper.decryptString(line).split("\n")) {
								response.add(str);
							}
						}
						else {
							response.add(line);
						}
					}
				} finally {
					// Runs in finally, so the writer and reader are closed even when reading
					// throws.
					oSW.close();
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				}
			}
			else {
				//http connection
				//create connection
				HttpClient httpClient = new DefaultHttpClient(getHeaderParams(NORMAL_TIME));
				HttpPost consult = new HttpPost(webServiceUrl);
				StringEntity entity = new StringEntity(getData());
				// Marks the body as form fields, matching the format getData produces.
				entity.setContentType("application/x-www-form-urlencoded");
	            consult.setEntity(entity);
	            
	            //execute consult
	            HttpResponse resp = httpClient.execute(consult);
	            
	            //response
	            bufferedReader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
	            
	            String line;
				while ((line = bufferedReader.readLine()) != null) {
					if (decryptResponse) {
						for(String str : CryptHelper.decryptString(line).split("\n")) {
							response.add(str);
						}
					}
					else {
						response.add(line);
					}
				}
			}
			break;
		case GET:
			//check depending on the connection protocol	
			if (protocol == PROTOCOL.HTTPS) {
				//https connection
				//create connection
				HttpsURLConnection httpsUrlConnection = (HttpsURLConnection)new URL(webServiceUrl + "?" + getData()).openConnection();
				
				try {
					//response data
					bufferedReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
					
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						if (decryptResponse) {
							for(String str : CryptHelper.decryptString(line).split("\n")) {
								response.add(str);
							}
						}
						else {
							response.add(line);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				//http connection
				//create connection
				HttpClient httpClient = new DefaultHttpClient(getHeaderParams(NORMAL_TIME));
				HttpGet consult = new HttpGet(webServiceUrl + "?" + getData());
	            
	            //execute consult
	            HttpResponse resp = httpClient.execute(consult);
	            
	            Log.e("Hola", webServiceUrl + "?" + getData());
	            
	            //response
				try {
					bufferedReader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
					
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						if (decryptResponse) {
							for(String str : CryptHelper.decryptString(line).split("\n")) {
								response.add(str);
							}
						}
						else {
							response.add(line);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		
		//close stream
		if (bufferedReader != null) {
			bufferedReader.close();
		}
		
		return response;
	}
	
	/**
	 * Same four branches as doRequest, but the body is decoded into a Bitmap and HTTP uses the
	 * 30-second timeouts.
	 */
	public Bitmap doImageRequest() throws MalformedURLException, IOException {
		Bitmap result = null;

		switch (method) {
		case POST: 
			//check depending on the connection protocol
			if (protocol == PROTOCOL.HTTPS) {
				//https connection
				//create connection
				HttpsURLConnection httpsUrlConnection = (HttpsURLConnection)new URL(webServiceUrl).openConnection();
				
				httpsUrlConnection.setDoOutput(true);
				httpsUrlConnection.setDoInput(true);
				
				httpsUrlConnection.connect();
			
				//request data	
				OutputStreamWriter oSW = new OutputStreamWriter(httpsUrlConnection.getOutputStream());			
				oSW.write(getData());
				oSW.flush();
			
				//response data
				result = BitmapFactory.decodeStream(httpsUrlConnection.getInputStream());
				
				oSW.close();
			}
			else {
				//http connection
				//create connection
				HttpClient httpClient = new DefaultHttpClient(getHeaderParams(LONG_TIME));
				HttpPost consult = new HttpPost(webServiceUrl);
				StringEntity entity = new StringEntity(getData());
				entity.setContentType("application/x-www-form-urlencoded");
	            consult.setEntity(entity);
	            
	            //execute consult
	            HttpResponse resp = httpClient.execute(consult);
	            
	            //response
	            result = BitmapFactory.decodeStream(resp.getEntity().getContent());
			}
			break;
		case GET:
			//check depending on the connection protocol	
			if (protocol == PROTOCOL.HTTPS) {
				//https connection
				//create connection
				HttpsURLConnection httpsUrlConnection = (HttpsURLConnection)new URL(webServiceUrl + "?" + getData()).openConnection();
				
				httpsUrlConnection.setDoInput(true);
				httpsUrlConnection.connect();
				
				//response data
				result = BitmapFactory.decodeStream(httpsUrlConnection.getInputStream());
			}
			else {
				//http connection
				//create connection
				HttpClient httpClient = new DefaultHttpClient(getHeaderParams(LONG_TIME));
				HttpGet consult = new HttpGet(webServiceUrl + "?" + getData());
	            
	            //execute consult
	            HttpResponse resp = httpClient.execute(consult);
	            
	            //response
	            result = BitmapFactory.decodeStream(resp.getEntity().getContent());
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Empty hook; WebServiceRequestTask calls it with doRequest's lines on the UI thread, so
	 * override it to consume them.
	 */
	public void run(ArrayList<String> response) {
		
	}
	
	/**
	 * Empty hook for an image result; override it to consume the bitmap.
	 */
	public void run(Bitmap bitmap) {
		
	}
	
	/**
	 * Both values are in milliseconds: CONNECTION_TIMEOUT limits setting up the connection and
	 * SO_TIMEOUT limits each wait for data.
	 */
	private HttpParams getHeaderParams(int time) {
	    HttpParams httpParams = new BasicHttpParams();

	    httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, time);
	    httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, time );
	    
	    return httpParams;
	}
}
