/*
 * Sends a blocking HTTP GET or POST and returns the response body as a string, or null when
 * nothing usable comes back. A caller sets headers, the method, the body and the full-response
 * flag, then calls doInBackground, which routes to getRequest or postRequest. Both request methods
 * store their connection in the shared connection field and disconnect and clear it in their
 * finally blocks. On 200 or 202 the body is returned; other codes return the error body only when
 * the flag is enabled. Exceptions are caught inside and never reach the caller.
 */
package com.seldato.httpservices;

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

public class HttpRequestSync {
	/**
	 * Values in milliseconds, passed to setConnectTimeout and setReadTimeout, so a connect may
	 * wait up to 8 s and each read up to 15 s.
	 */
	public static final int TIMEOUT_CONNECT = 8000;
	public static final int TIMEOUT_READ = 15000;
	public static final int TIMEOUT_WEB = 60000;
	/**
	 * Upper bound on POST attempts; the loop exits on the first attempt that obtains any response
	 * code.
	 */
	static final int RETRY_TIMES = 3;

	/**
	 * Package-private and reused across calls; each request method sets it and clears it to null
	 * in its finally block.
	 */
	HttpURLConnection connection = null;
	private String mUrl;
	private String mRequestBody;
	private String mHttpMethod;
	private Map<String, String> httpHeaders;
	/**
	 * When true, non-success responses return the error-stream body instead of null.
	 */
	private boolean mUseFullResponse;

	public HttpRequestSync(String url) {
		this.mUrl = url;
		httpHeaders = new HashMap<String, String>();

		// Runs at construction so the keep-alive property is in place before any connection opens.
		disableConnectionReuseIfNecessary();
	}

	public void setHttpHeader(String key, String value) {
		// Keys are stored as given; whitespace is removed only when they are sent, so "X Key" and
		// "XKey" end up as the same request header.
		httpHeaders.put(key, value);
	}

	// WORKAROUND http HttpUrlConnection issue
	private void disableConnectionReuseIfNecessary() {
		// Work around pre-Froyo bugs in HTTP connection reuse.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			// This is a system property, so it affects every HttpURLConnection in the process, not
			// just this instance.
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Uses the url argument, not mUrl, and returns null on any failure despite the throws clause.
	 */
	public String getRequest(String url) throws Exception {
		LogUplay.d("HttpRequest - Get ", "URL : " + url);
		InputStream is = null;
		String result = null;
		try {
			URL urlRequest = new URL(url);
			connection = (HttpURLConnection) urlRequest.openConnection();
			connection.setConnectTimeout(TIMEOUT_CONNECT);
			connection.setReadTimeout(TIMEOUT_READ);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setDoInput(true);

			for (Map.Entry<String, String> headerMap : httpHeaders.entrySet()) {
				String key = headerMap.getKey().toString();
				String value = headerMap.getValue().toString();
				// Whitespace is stripped from the key only, so a header value with spaces such
				// as "Bearer abc" is sent as given.
				key = key.replaceAll("\\s", "");
				connection.setRequestProperty(key, value);
			}

			connection.connect();

			// Blocks until the status line arrives, bounded by the two timeouts.
			int response = connection.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK
					|| response == HttpURLConnection.HTTP_ACCEPTED) {
				// The returned message is discarded.
				connection.getResponseMessage();
				is = connection.getInputStream();
				// Decoded with the platform default charset, unlike readIt, which names UTF-8.
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				StringBuffer response_result = new StringBuffer();
				// readLine drops line terminators and each line gets '\r' appended, so a body
				// "a\nb\n" becomes "a\rb\r".
				while ((line = rd.readLine()) != null) {
					response_result.append(line);
					response_result.append('\r');
				}
				rd.close();
				is = null;
				result = response_result.toString();
				return result;
			} else {
				is = connection.getErrorStream();
				// Error lines are joined with no separator, so "a\nb" becomes "ab".
				if (mUseFullResponse && is != null) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					String line;
					StringBuffer response_resultError = new StringBuffer();
					try {
						while ((line = rd.readLine()) != null) {
							response_resultError.append(line);
						}
						rd.close();
						is = null;
						result = response_resultError.toString();
						return result;

					} catch (Exception ex) {

					}
				}

			}

		} catch (Exception ex) {
			// The exception is swallowed here, so the method falls through and returns null.
			if (LogUplay.isLoggable()) {
				ex.printStackTrace();
			}
		} finally {
			// Runs after either return as well, so the connection is always released.
			if (connection != null)
				try {
					connection.disconnect();
					connection = null;
				} catch (Exception ex) {
				}
		}
		return result;
	}

	public String postRequest(String myurl, String requestBody) throws Exception {

		connection = null;
		InputStream is = null;
		int response = -1;
		String result = null;
		URL url;
		// If sending throws, the inner catch asks for the response code. If that also throws, the
		// outer catch swallows it and the next pass opens a fresh connection.
		for (int i = 0; i < RETRY_TIMES; i++) {

			response = -1;
			try {
				try {

					url = new URL(myurl);
					// Releases the connection left by a failed earlier attempt.
					if (connection != null) {
						connection.disconnect();
					}
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");

					// Setup timeout
					connection.setConnectTimeout(TIMEOUT_CONNECT);
					connection.setReadTimeout(TIMEOUT_READ);

					// Asks the server to close after this exchange on API levels above 13.
					if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						connection.setRequestProperty("Connection", "close");
					}
					for (Map.Entry<String, String> headerMap : httpHeaders.entrySet()) {

						// Only header keys lose their whitespace here; values are sent as given,
						// as in getRequest.
						connection.setRequestProperty(headerMap.getKey().toString().replaceAll("\\s", ""), headerMap
								.getValue().toString());
					}

					connection.setUseCaches(false);
					connection.setDoOutput(true);

					// For a null or empty body nothing is written and no Content-Length is set;
					// getResponseCode then sends the bare request.
					if (requestBody != null && requestBody.length() > 0) {
						// The length is the UTF-8 byte count, which differs from length() for
						// non-ASCII text; it must match the bytes written below or fixed-length
						// streaming fails.
						connection.setRequestProperty("Content-Length", ""
								+ Integer.toString(requestBody.getBytes("UTF-8").length));
						// Must be set before getOutputStream; the body then streams instead of
						// being buffered.
						connection.setFixedLengthStreamingMode(requestBody.getBytes("UTF-8").length);

						// Send request
						DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
						wr.write(requestBody.getBytes("UTF-8"));
						wr.flush();
						wr.close();
						wr = null;
					}
					response = connection.getResponseCode();

				} catch (Exception ex) {
					// Recovers a status code such as a rejection after a failed write. If
					// connection is still null, the NullPointerException goes to the outer catch.
					response = connection.getResponseCode();

				}
				// Reached whenever a response code was obtained, so an error status is never
				// retried.
				break;
			} catch (Exception ex) {
				// No response code available, try again with a new connection
			}
		}

		// If all three attempts failed, response is still -1 and neither branch below returns a
		// body.
		try {

			if (response == HttpURLConnection.HTTP_OK
					|| response == HttpURLConnection.HTTP_ACCEPTED) {
				is = connection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				StringBuffer response_result = new StringBuffer();
				while ((line = rd.readLine()) != null) {
					response_result.append(line);
					response_result.append('\r');
				}
				rd.close();
				is = null;
				result = response_result.toString();

				return result;
			}
			// getErrorStream can return null when there is no error body, in which case null is
			// returned.
			if (mUseFullResponse) {
				try {
					is = connection.getErrorStream();
					if (is != null) {
						BufferedReader rd = new BufferedReader(new InputStreamReader(is));
						String line;
						StringBuffer response_result = new StringBuffer();
						while ((line = rd.readLine()) != null) {
							response_result.append(line);
						}
						rd.close();
						is = null;
						result = response_result.toString();
						return result;
					}
				} catch (Exception ex) {

				}

			}

		} catch (Exception ex) {
			if (LogUplay.isLoggable()) {
				ex.printStackTrace();
			}

		} finally {
			if (connection != null)
				try {
					connection.disconnect();
					connection = null;
				} catch (Exception ex) {
				}
		}
		return result;
	}

	/**
	 * Decodes as UTF-8 into a char array of exactly len characters with a single read call, so the
	 * returned string always has length len.
	 */
	public String readIt(InputStream stream, int len) throws IOException,
			UnsupportedEncodingException {
		Reader reader = null;
		reader = new InputStreamReader(stream, "UTF-8");
		char[] buffer = new char[len];
		reader.read(buffer);
		return new String(buffer);
	}

	/**
	 * params[0], if given, replaces mUrl for this and later calls.
	 */
	public String doInBackground(String... params) {

		if (params != null && params.length > 0) {
			mUrl = params[0];
		}

		String result = null;
		try {

			// A null method selects POST. The comparison is case-sensitive, so any other value,
			// including "post", performs a GET.
			if (mHttpMethod != null && !mHttpMethod.equals("POST")) {
				result = getRequest(mUrl);
			} else {
				LogUplay.d("post at:", mUrl + " - " + mRequestBody);
				result = postRequest(mUrl, mRequestBody);
			}
		} catch (Exception ex1) {

		}
		// Null if the request produced no body or an exception escaped.
		return result;
	}

	public String getmHttpMethod() {
		return mHttpMethod;
	}

	public void setmHttpMethod(String mHttpMethod) {
		this.mHttpMethod = mHttpMethod;
	}

	public String getmRequestBody() {
		return mRequestBody;
	}

	public void setmRequestBody(String mRequestBody) {
		this.mRequestBody = mRequestBody;
	}

	/**
	 * There is no setter to turn the flag back off.
	 */
	public void enableFullResponseFlag() {
		mUseFullResponse = true;
	}

}
