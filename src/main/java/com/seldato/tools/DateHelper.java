/*
 * Tracks the offset between the device clock and server UTC time, and uses it to turn server
 * timestamps into short "time ago" texts. requestUtcDate fetches the server time once, and its
 * reply sets the two static start times. Until then, getSystemTimeMillisUtc returns plain device
 * time, and getDaysPassedString uses it to compute elapsed seconds.
 */
package com.seldato.tools;

import android.content.Context;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.uplaysdklib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

	public static long mStartTimeMillisDevice = System.currentTimeMillis();
	/**
	 * Zero means the server time has not been received yet; both requestUtcDate and
	 * getSystemTimeMillisUtc test for it.
	 */
	public static long mStartTimeMillisUTC = 0;
	
    /**
     * Durations in seconds; MONTH and YEAR are fixed approximations (30 and 360 days).
     */
    public static final int MIN = 60;
    public static final int HOUR = 60 * 60;
    public static final int DAY = 24 * HOUR;
    public static final int WEEK = 7 * DAY;
    public static final int MONTH = 30 * DAY;
    public static final int YEAR = 360 * DAY;
	
	public static long getSystemTimeMillisUtc(){
		long currentTime = System.currentTimeMillis();
		// shift device time by the offset to server UTC time once it is known
		if(mStartTimeMillisUTC != 0){
			// Example: the device started at 1,000 ms, the server said 5,000 ms, and the device
			// now reads 2,000 ms, so the result is 2,000 + 4,000 = 6,000 ms.
			currentTime += (mStartTimeMillisUTC - mStartTimeMillisDevice); 
		}
		
		return currentTime;
	}
	
	public static void requestUtcDate(String token){
		
		// Sends the request only while no server time is known; the reply arrives asynchronously.
		if(mStartTimeMillisUTC == 0){
			UplayData uplayData = UplayData.INSTANCE;
			uplayData.setLocale();
		
			String GET_SERVICE_URL = uplayData.externalServiceUrl + "GetUtcDateTime/";
		    
			HttpRequest httpRequest = new HttpRequest(GET_SERVICE_URL);
			
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", token);
			
			httpRequest.setmCallback(new HttpResponse() {

				@Override
				public void onTaskComplete(String result) {
					if(result != null && !result.startsWith("Error") && !result.startsWith("<FaultContract><FaultNum>22")){
						try {
							// Strips the XML wrapper so only the date text is left for parsing.
							result = result.replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
							result = result.replace("</string>", "");
							
							// Twelve-hour clock with an AM/PM marker, read as UTC.
							SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
							dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							
							Date firstAccessDate = dayFormat.parse(result);
		
							if(firstAccessDate != null){
								// Both start times are taken at the moment of the reply, so their
								// difference is the clock offset. If parsing fails, they stay
								// unset and a later call will retry.
								mStartTimeMillisDevice = System.currentTimeMillis();
								mStartTimeMillisUTC = firstAccessDate.getTime();
							}
						} catch (Exception e) {
						}
					}
				}

			});
			
			httpRequest.execute();
		    
		}
	}
	
	public static long milliSeconds (String Result)
	{
		long timestamp = 0;
		if(Result!=null && !Result.equals(""))
		{
			// get number between "(" and "+"
			try{
				String firstBrace = "(";
				String lastBrace = "+";
				int firstIndex = Result.indexOf(firstBrace);
				int lastIndex = Result.indexOf(lastBrace);
				// Expects text like "/Date(1400000000000+0000)/" and takes the digits between the
				// brackets; without both markers in that order the text gives zero.
				String timestampstr = Result.substring(firstIndex+1, lastIndex);
				timestamp = Long.parseLong(timestampstr);
			}catch(NumberFormatException nfe){
			}catch(IndexOutOfBoundsException ioobe){}   

		}
		// Zero means the text was empty, not a number or not in that form.
		return timestamp;
	}
	
	public static String getDaysPassedString(String Result,Context context){
		long milliSecondsStart = milliSeconds(Result);
		String text="";
		if (milliSecondsStart <= 0) //if the format of date is not correct return empty
		{
			return "";
		}
		long mSystemTimeMillis = getSystemTimeMillisUtc();
		// Elapsed time in seconds. A start in the future gives a negative value, which falls into
		// the first branch.
		long diff=((mSystemTimeMillis-milliSecondsStart)/1000);
		// Examples: 90 s gives the single-minute text; 600 s gives minutes with 10; 5,400 s gives
		// hours with 1; 90,000 s gives the single-day text; 200,000 s gives days with 2.
		if(diff<2*MIN){
			text=context.getString(R.string.ip_time_x_minute_ago);
		}else if(diff<HOUR){
			text=context.getString(R.string.ip_time_x_minutes_ago, diff/MIN);
		}else if(diff<2*HOUR){
			text=context.getString(R.string.ip_time_x_hours_ago, diff/HOUR);
		}else if(diff<DAY){
			text=context.getString(R.string.ip_time_x_hours_ago, diff/HOUR);
		}else if(diff<2*DAY){
			text=context.getString(R.string.ip_time_x_day_ago);
		}else{
			text=context.getString(R.string.ip_time_x_days_ago, diff/DAY);
		}
		return text;
	}
}
