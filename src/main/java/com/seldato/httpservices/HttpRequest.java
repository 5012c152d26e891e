/*
 * Runs one HTTP request as an AsyncTask and hands the response text to mCallback on the UI thread.
 * The verb comes from mHttpMethod, where null means POST. Headers come from setHttpHeader and the
 * POST body from setmRequestBody. Only status codes 200 and 202 count as success; their body is
 * returned with each line followed by '\r'. Other codes give null, unless enableFullResponseFlag
 * was called and an error stream exists, in which case the error body is returned with its lines
 * joined directly. The connection field is shared by both request methods and is disconnected and
 * cleared in their finally blocks.
 */
package com.seldato.httpservices;

import android.os.AsyncTask;
import android.os.Build;

import com.seldato.tools.LogUplay;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest extends AsyncTask<String, String, String> 
{
	private Map<String,String>		httpHeaders;
	private String					mHttpMethod;
	private String					mRequestBody;
	private HttpResponse 			mCallback;
	private String					mUrl;
	private boolean 				mUseFullResponse;
	/**
	 * Holds the open connection between steps of a request; it is set back to null after each
	 * disconnect.
	 */
	HttpURLConnection connection = null;

	/**
	 * Number of attempts postRequest makes to get a response code.
	 */
	static final int 	RETRY_TIMES = 3;
	
	public static final int TIMEOUT_WEB = 80000;

	public static final int TIMEOUT_CONNECT = 8000;

	public static final int TIMEOUT_READ = 15000;

	public HttpRequest(String url) {
		mUrl = url;
		httpHeaders = new HashMap<String, String>();
		disableConnectionReuseIfNecessary();
	}

	public void setHttpHeader(String name, String value) {
		httpHeaders.put(name, value);
	}

	private void disableConnectionReuseIfNecessary() {
		// On platforms older than Froyo, this turns off HTTP keep-alive for the whole process
		// through a system property.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	public String getRequest(String myurl) throws Exception 
	{
		LogUplay.d("HttpRequest - Get ", "URL : " + myurl);
		try {
			URL url = new URL(myurl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_CONNECT);
			connection.setReadTimeout(TIMEOUT_READ);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setDoInput(true);

			// Headers must be set before connect(), because request properties cannot be changed
			// once the connection is open.
			for (Map.Entry<String, String> headerMap : httpHeaders.entrySet()) {
				// Whitespace is removed from header names only; values are sent unchanged, as in POST.
				connection.setRequestProperty(headerMap.getKey().toString().replaceAll("\\s", ""), headerMap.getValue()
						.toString());
			}

			connection.connect();

			int responseCode = connection.getResponseCode();
			InputStream is;
			StringBuffer response;
			
			// Any other status, including 201 or 204, takes the error path below.
			if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_ACCEPTED)){
				connection.getResponseMessage();
				is = connection.getInputStream();
			} else{
				InputStream error = connection.getErrorStream();
				
				// If reading the error stream fails, the exception is swallowed and the method
				// falls through to return null.
				if(mUseFullResponse && error!= null){
					try{
						BufferedReader rd = new BufferedReader(new InputStreamReader(error));
						response = new StringBuffer();
						String line;
						
						while ((line = rd.readLine()) != null) {
							response.append(line);
						}
						rd.close();
						return response.toString();
					}
					catch(Exception e){}
				}
				return null;
			}

			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			response = new StringBuffer();
			String line;
			// A body of two lines "a" and "b" is returned as "a\rb\r"; error bodies get no
			// separators.
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}
			rd.close();
			return response.toString();
			
		} 
		catch (Exception e) {
			// Every exception ends in a null result, and the stack trace is printed only when
			// logging is enabled.
			if(LogUplay.isLoggable())
				e.printStackTrace();
			return null;
		} 
		finally {
			if (connection != null) {
				try {
					connection.disconnect();
					connection = null;
				} catch (Exception e2) {
				}
			}
		}
	}

	public String postRequest(String myurl, String requestBody) throws Exception 
	{
		int responseCode = -1;
		
		connection = null;


		// An attempt ends the loop once any response code has been read, either directly or in the
		// inner catch. Only when even that read throws does the outer catch move on to the next
		// attempt. If all three attempts fail, responseCode stays at -1 and null is returned.
		for (int i = 0; i < RETRY_TIMES; i++) {
			
			responseCode = -1;
			URL url;
			
			
			try {
				try {
					
				url = new URL(myurl);
				
				// Closes the connection left by a failed earlier attempt before opening a new one.
				if (connection != null) {
					connection.disconnect();
				}
				
				
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(TIMEOUT_CONNECT);
				connection.setReadTimeout(TIMEOUT_READ);

				// On API levels above Honeycomb MR2, the server is asked to close the connection
				// after the response.
				if (android.os.Build.VERSION.SDK != null
						&& android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					connection.setRequestProperty("Connection", "close"); 
				}

				for (Map.Entry<String, String> headerMap : httpHeaders.entrySet()) {
					// As in GET, only header names are stripped of whitespace here; values are
					// sent unchanged.
					connection.setRequestProperty(headerMap.getKey().toString().replaceAll("\\s", ""), headerMap.getValue().toString());
				}

				connection.setUseCaches(false);
				connection.setDoOutput(true);

				//Here sending
				if (requestBody != null && requestBody.length()>0) {
					connection.setRequestProperty("Content-Length", "" + Integer.toString(requestBody.getBytes("UTF-8").length));
					connection.setFixedLengthStreamingMode(requestBody.getBytes("UTF-8").length);
					DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
					wr.write(requestBody.getBytes("UTF-8"));
					wr.flush();
					wr.close();
				}

				responseCode = connection.getResponseCode();
				
				} catch (Exception e) {
					// If sending fails, the server may still have answered, so its code is read
					// here; if that read throws too, the outer catch retries.
					responseCode = connection.getResponseCode();
				}
			} catch (Exception e) {
				// no response code could be read, try again
				continue;
			}
			break;
		} 

		InputStream is;
		StringBuffer response;

		try {
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_ACCEPTED) {
				is = connection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				response = new StringBuffer();
				String line;


				while ((line = rd.readLine()) != null) {
					response.append(line);
					response.append('\r');
				}
				rd.close();
				return response.toString();
			} else {
				if(mUseFullResponse){
					try{
						InputStream error = connection.getErrorStream();
						if(error!= null){
							BufferedReader rd = new BufferedReader(new InputStreamReader(error));
							response = new StringBuffer();
							String line;
										
							while ((line = rd.readLine()) != null) {
								response.append(line);
							}
							rd.close();
							return response.toString();
						}	
					}
					catch(Exception e){}
				}
				
				return null;
			}

		} 
		catch (Exception e) {
			if(LogUplay.isLoggable())
				e.printStackTrace();
			return null;
		}
		
		finally {
			if (connection != null) {
				try {
					connection.disconnect();
					connection = null;
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * Makes a single read call into a buffer of len chars. The result always has len characters,
	 * and any positions the read did not fill stay as zero characters.
	 */
	public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
		Reader reader = null;
		reader = new InputStreamReader(stream, "UTF-8");
		char[] buffer = new char[len];

		reader.read(buffer);
		return new String(buffer);
	}

	// this method is called when execute is called
	@Override
	public String doInBackground(String... args) {

		// A URL passed to execute() overrides the one given to the constructor.
		if (args != null && args.length > 0) {
			mUrl = args[0];
		}

		// Any exception from either request leaves this value null, and null is what the callback
		// receives.
		String toReturn = null;
		try {
			// Any value other than null or "POST", such as "GET", sends a GET request.
			if (mHttpMethod == null || mHttpMethod.equals("POST")) {
				LogUplay.d("post at:", mUrl + " - " + mRequestBody);
				toReturn = postRequest(mUrl, mRequestBody);
			} 
			else {
				toReturn = getRequest(mUrl);
			}
		} catch (Exception e) {
		}

		return toReturn;
	}

	// this method is called on the UI thread once doInBackground has finished
	@Override
	protected void onPostExecute(String result) {
		// mCallback must be set before execute(), since it is called here without a null check.
		mCallback.onTaskComplete(result);

		super.onPostExecute(result);
	}

	/**
	 * @return the mHttpMethod
	 */
	public String getmHttpMethod() {
		return mHttpMethod;
	}

	/**
	 * @param mHttpMethod
	 *            POST or GET
	 */
	public void setmHttpMethod(String mHttpMethod) {
		this.mHttpMethod = mHttpMethod;
	}

	/**
	 * @return the mCallback
	 */
	public HttpResponse getmCallback() {
		return mCallback;
	}

	/**
	 * @param mCallback
	 *            the mCallback to set
	 */
	public void setmCallback(HttpResponse mCallback) {
		this.mCallback = mCallback;
	}

	/**
	 * @return the mRequestBody
	 */
	public String getmRequestBody() {
		return mRequestBody;
	}

	/**
	 * @param mRequestBody
	 *            the mRequestBody to set
	 */
	public void setmRequestBody(String mRequestBody) {
		this.mRequestBody = mRequestBody;
	}
	
	public void enableFullResponseFlag()
	{
		// After this call, non-success responses return the error stream text instead of null.
		mUseFullResponse=true;
	}
}
