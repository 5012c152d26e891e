/*
 * Buffers log strings and uploads them to a configured HTTP endpoint, falling back to a cache file
 * when the device is offline or an upload fails. The constructor stores the activity, endpoint and
 * credentials in static fields, so it must run before any static method, since every path reads
 * them. log() either starts a background POST or appends to the cache file. onGIStart(true) with a
 * network reads the whole file into messageToSend, deletes it and resends each line; without a
 * network it only trims the file. Failed uploads append themselves back to the same file, so
 * entries stay until a send gets a non-5xx reply.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GIHelper {
	private static final String TAG = "GIHelper";
	/**
	 * Line count at which checkLogFile trims the cache, dropping the RELEASE_LOG_NUM oldest lines.
	 */
	private static final int MAX_LOG_NUM = 10000;
	private static final int RELEASE_LOG_NUM = 2000;

	private static String site;
	private static String user;
	private static String password;
	private static Activity mActivity;
	
	/**
	 * Cache file path: the activity's cache directory plus "/GIHelper", holding one log per line
	 * separated by CRLF.
	 */
	public static String filePath;
	/**
	 * Messages loaded from the cache file and awaiting upload; readFromCach fills it and send
	 * empties it.
	 */
	public static List<String> messageToSend;

	public static GIHelper init(Activity activity, String _site, String _user, String _password) {
		return new GIHelper(activity, _site, _user, _password);
	}

	public GIHelper(Activity activity, String _site, String _user, String _password) {
		mActivity = activity;
		site = _site;
		user = _user;
		password = _password;
		filePath = mActivity.getCacheDir().getAbsolutePath() + "/" + TAG;
		messageToSend = new ArrayList<String>();
	}

	/**
	 * Acts only on login: with a network it drains and resends the cache, otherwise it only bounds
	 * the cache size.
	 */
	public static void onGIStart(boolean isLogin) {
		if (isLogin) {
			if (isNetworkAvailable()) {
				readFromCach();
				send();
			} else {
				checkLogFile();
			}
		}
	}
	
	public static void onGIStop(boolean isLogout) {
		
	}
	
	public static void log(String log) {
		if (isNetworkAvailable()) {
			new SendLogTask().execute(log);
		} else {
			writeToCach(log);
			Log.d(TAG, "without internet,Add log to messagebuffer!");
		}
	}

	/**
	 * Iterates from last to first, so the newest cached line is queued first. Each message gets
	 * its own task, and the list is cleared right after queuing, without waiting for results.
	 */
	private static void send() {
		for (int i = messageToSend.size() - 1; i >= 0; i--) {
			String message = messageToSend.get(i);
			new SendLogTask().execute(message);
		}
        messageToSend.clear();
	}
	
	private static void checkLogFile() {
		File file = new File(filePath);
		int count = 0;
		try {
		    if (file.exists()) {
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				ArrayList<String> list = new ArrayList<String>();
				String message = "";
				while((message = br.readLine()) != null) {
					list.add(message);
					count++; 
				}
				fr.close();
				br.close();
				Log.i("HSE", "log store in file  count: " + count);
				// Drop the oldest entries once the cache file grows too large
				if (count >= MAX_LOG_NUM) {
					count = 0;
					List<String> tempList = list.subList(RELEASE_LOG_NUM, list.size());
					FileWriter fw = new FileWriter(file);
					for (String mes : tempList) {
						fw.write(mes + "\r\n");
						count++;
					}
					fw.close();
					Log.i("HSE", "log store in file  count: " + count);
				}
		    } else {
		        file.createNewFile();
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
	}

	private static void readFromCach() {
		File file = new File(filePath);
			try {
				if (file.exists()) {
					FileReader fr = new FileReader(file);
					BufferedReader br = new BufferedReader(fr);
					String message = "";
					while((message = br.readLine()) != null) {
						messageToSend.add(message);
					}
					fr.close();
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "error to close, " + e.getMessage());
			} finally {
				try {
					// Deletion runs in finally even if reading fails, so lines already read exist
					// only in messageToSend. Uploads that fail re-append them to a new file.
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "error to delete, " + e.getMessage());
				}
			}
	}

	private static void writeToCach(String message) {
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Append mode keeps earlier entries, and each message becomes one line.
			FileWriter fw = new FileWriter(file, true);
			fw.write(message + "\r\n");
			fw.flush();
			fw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, hence the null check.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	private static class SendLogTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... strs) {
			try {
				// Only the first argument is sent. An IOException from URL or connection setup
				// maps to -1.
				return send(strs[0]);
			} catch (IOException e) {
				Log.d(TAG, e.toString());
				return Integer.valueOf(-1);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			return;
		}

		private Integer send(String log) throws IOException {
			Log.d(TAG, "SENDLOG:::" + log);
			int response = -1;
			String credentials = String.format("%s:%s", user, password);
			URL url = new URL(site);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// Fixed-length mode needs the exact UTF-8 byte count, which matches the writer's
				// encoding below.
				conn.setFixedLengthStreamingMode(log.getBytes("UTF-8").length);
				conn.setRequestProperty("Content-Type", "application/json");
				// The Basic auth header is Base64 of "user:password"; NO_WRAP keeps it on one
				// line.
				String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
				conn.setRequestProperty("Authorization", basicAuth);
				conn.setRequestProperty("Connection", "close");
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(log);
				writer.flush();
				writer.close();
				os.close();
				response = conn.getResponseCode();
			} catch (Exception e) {
				Log.d(TAG, e.toString());
				e.printStackTrace();
				Log.d(TAG, "response code : " + conn.getResponseCode());
			} finally {
				conn.disconnect();
				// No response or a server error: keep the log for a later retry
				if (response == -1 || Integer.toString(response).startsWith("5")) {
					Log.d(TAG, "\u9359\u6226\ufffd\u4f78\u3051\u7490\ufffd");
					Log.d(TAG, "response code : " + response);
					GIHelper.writeToCach(log);
				} else {
					Log.d(TAG, "\u9359\u6226\ufffd\u4f79\u579a\u9354\ufffd");
					Log.d(TAG, "response code : " + response);
				}
			}
			return response;
		}
	}
}
