/*
 * Collects device, profile and session state in static fields, formats it into hand-built JSON
 * records and passes each record to GIHelper.log for sending. init must run first: it stores the
 * Activity that the other methods read, starts GIHelper, loads counters from the "TrialsGo"
 * preferences and builds the hardware, software, profile and traffic-source fragments.
 * sessionStart, sessionEnd, transaction and registration each set the shared timestamp and level,
 * then join addCommonField with a section for their own record type. A stored "isLastTimeCrashed"
 * flag is set true at start and false at a normal end. When a run never closes, the next login
 * uses that flag to replay a session end from the saved "crashTime" and "crashStartTime".
 */
package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class GITracker {

	private static String TAG = "GITracker";
	/**
	 * The endpoint and credentials are read only by init, which hands them to GIHelper.
	 */
	private static String site = "https://gi-tracking.example/TrackingWeb/services/tracking/track";
	private static String user = "tf";
	private static String password = "YOUR_TRACKING_PASSWORD";
	/**
	 * Set by init. The preference, system service and resource lookups go through it, so calls
	 * that reach it before init throw NullPointerException unless they catch it.
	 */
	private static Activity m_activity;
	/**
	 * Guards registration only within this process. The once-per-install gate is the stored
	 * "isFirstIn" preference.
	 */
	private static boolean isRegistrated = false;
	/**
	 * Once setStartType has seen "pause", it accepts later "resume" values.
	 */
	private static boolean isPaused = false;
	/**
	 * When true, sessionStart neither advances the stored session id nor sends, and it clears this
	 * flag. sessionEnd sends only for a "logout" start type and leaves the flag as it is.
	 */
	private static boolean isCarrierInterface = false;
	/**
	 * Loaded in init. It is true when the stored flag was left set by a run that did not reach
	 * sessionEnd.
	 */
	private static boolean isLastTimeCrashed = false;
	/**
	 * These hold the previous run's last stored timestamp and session start. They are loaded only
	 * when that run left the crash flag set, and sessionEndCrash sends them.
	 */
	private static String crash_time = "";
	private static String crash_start_time = "";
	
	/**
	 * Appended to the package version name, so version name 1.2 gives build_version
	 * "1.2_TestChannel".
	 */
	private static String channel = "TestChannel";

	/** Start GI, non resetable */
	private static String server = "";
	private static String platform = "Android";
	/**
	 * Stays "0" until init replaces it.
	 */
	private static String build_version = "0";
	
	/** Start GI, need always reset */
	private static String subtype = "";
	/**
	 * Shared "tm" value for every record. Each entry point overwrites it before building, and
	 * sessionEndCrash swaps it temporarily.
	 */
	private static String current_time;	/* format: 2014-05-01T16:30:00+0800 */
	private static String uplay_user_id = "";
	private static String sns_user_id = "";
	/**
	 * init replaces this with the stable id from getDeviceId.
	 */
	private static String user_id = "uknown";
	/**
	 * The entry points store the caller's level plus one. setUserInfo stores its argument as
	 * given. A negative value drops "ul" from the record.
	 */
	private static int user_level = 0;
	/**
	 * A negative value leaves "cl" out of every record.
	 */
	private static int customized_level = -1;
	/**
	 * Kept as text, but sessionEndCrash parses it as a long.
	 */
	private static String session_id = "0"; // increase each sessionStart
	/**
	 * Loaded from "runTimes" in init and advanced only by addContext1.
	 */
	private static String context_1 = "0"; // game start count
	private static String context_2 = "";
	/**
	 * Inserted without quotes, so when it is not empty it must already be a JSON value.
	 */
	private static String data = "";
	
	/** Session GI */
	private static String start_type = "";
	private static String start_time = "";
	private static String end_time = "";
	private static String game_language = "Simplified Chinese";
	private static String traffic_source = "";
	private static String referrer_uplay_user_id = "";
	private static String referrer_sns_user_id = "";
	private static String referrer_user_id = "";
	private static String request_id = "";
	/**
	 * These hold JSON object text, or "" when no field was set, and are embedded unquoted in
	 * records.
	 */
	private static String hardware_info = "";
	private static String user_profile_info = "";
	private static String software_info = "";
	/** Transaction GI */
	private static String transaction_id = "uknown";
	private static String transaction_type = "buy_item";
	private static String shop_type = "";
	private static String item_type = "uknown";
	private static String item_name = "uknown";
	private static String item_id = "uknown";
	private static int item_amount = 1;
	private static String currency = "CNY";
	private static double original_price = 0;
	private static double original_total_price = 0;
	private static double discounted_total_price = 0;
	private static int premium_credit = 0;
	private static String payment_method = "";
	private static double exchange_rate = 1;
	private static int is_test = 2; /* 2 is the default; once set to 1 it stays 1 */
	/** User profile data GI */
	private static String user_name = "";
	/**
	 * -1 means unknown, and negative values are left out of profile and install records.
	 */
	private static int gender = -1;
	private static String date_of_birth = "";
	private static int age = -1;
	private static String country = "";
	private static String state = "";
	private static String city = "";
	private static String language = "";
	private static String email = "";
	private static String game_platform = "";
	/**
	 * JSON object text built by addTrafficSourceInfo and embedded unquoted in the install record.
	 */
	private static String traffic_source_info = "";
	/** Hardware info */
	private static String cpu = "";
	private static String ram = "";
	private static String rom = "";
	private static String gpu = "";
	private static String brand = "";
	private static String screen_size = "";
	private static String screen_resolution = "";
	private static String mac = "";
	/** Software info */
	private static String os = "";
	private static String os_version = "";
	private static String browser = "";
	private static String os_language = "";
	private static String os_country = "";
	private static String ip = "";
	private static String network_type = "";
	private static String is_jailbreak = "";
	
	// Premium credit per item, indexed in the order used by setTransactionInfo
	public static int[] itemCredits = { 15000, 40000, 90000, 200000, 420000, 1200000,
		30, 90, 200, 450, 1000, 2800,
		50100,
		30040,
		10010,
	};	

	/** Functions */
	public static void init(Activity activity)
	{
		// Must be stored before GIHelper.init and the preference reads below, which all use it.
		m_activity = activity;
		GIHelper.init(m_activity, site, user, password);
		build_version = getVersion() + "_" + channel; // version name, channel
		SharedPreferences sp = m_activity.getSharedPreferences("TrialsGo", Context.MODE_PRIVATE);
		// This counter is only read here, so context_1 shows the stored count at launch until
		// addContext1 advances it.
		Long ct1 = sp.getLong("runTimes", 0);
		context_1 = Long.toString(ct1); // game start times
		isLastTimeCrashed = sp.getBoolean("isLastTimeCrashed", false);
		// A flag left true means the previous run never reached sessionEnd, so its saved times are
		// kept for sessionEndCrash. Otherwise the flag is set now, so a crash later in this run is
		// seen on the next launch.
		if(isLastTimeCrashed)
		{
			// SessionTracking for crash
			crash_time = sp.getString("crashTime", "unknown");
			crash_start_time = sp.getString("crashStartTime", "unknown");
		}
		else
		{
			sp.edit().putBoolean("isLastTimeCrashed", true).commit();
		}
		// getDeviceInfo must run before addSoftwareInfo and addHardwareInfo, because they read the
		// fields it fills. addUserProfileInfo here sees only defaults plus anything set earlier.
		getDeviceInfo();
		addUserProfileInfo();
		addSoftwareInfo();
		addHardwareInfo();
		addTrafficSourceInfo();
	}
	
	/** Returns the package version name, or the exception text on failure */
	public static String getVersion()
    {
		try {
			PackageManager manager = m_activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(m_activity.getPackageName(), 0);
			String version = info.versionName;
			return version;
		} catch (Exception e) {
			e.printStackTrace();
			// The exception text becomes the version, so build_version then carries it in place of
			// a version name.
			return e.toString();
		}
    }
	
	public static void onGIStart(boolean isLogin)
	{
		// The flag argument is not forwarded; GIHelper always receives true.
		GIHelper.onGIStart(true);
	}
	
	public static void onGIStop(boolean isLogout)
	{
		GIHelper.onGIStop(true);
	}
	
	public static void sendLog(String log)
	{
		GIHelper.log(log);
	}
	
	/**
	 * 
	 * @param str_uplay_user_id
	 *            Unused
	 * @param str_country
	 *            User's country
	 * @param time
	 *            Passed on to getTimefromString
	 * @param level
	 *            Character level
	 */
	public static void sessionStart(String str_uplay_user_id, String str_country, String time, int level)
	{
		Log.d(TAG, "sessionStart");
		// The stored subtype only controls whether addCommonField writes "sbt". The value written
		// is the argument passed to addCommonField.
		subtype = "start";
		addUserProfileInfo();
		SharedPreferences sp = m_activity.getSharedPreferences("TrialsGo", Context.MODE_PRIVATE);
		// Session ids come from a stored counter. With "sessionId" at 4, sid becomes 5. A normal
		// start stores and reports 5, while a carrier-interface start leaves both the stored value
		// and session_id unchanged.
		Long sid = sp.getLong("sessionId", 0);
		sid++;
		if (!isCarrierInterface)
		{
			session_id = Long.toString(sid);
			sp.edit().putLong("sessionId", sid).commit();
		}
		// A start that follows a sessionEnd-set "pause" is reported as "resume".
		if(start_type.equals("pause"))
			start_type = "resume";
		country = str_country;
		current_time = getTimefromString(time);
		// Kept so that a carrier-interface start can roll start_time back after building its
		// record.
		String old_start_time = start_time;
		start_time = current_time;
		end_time = "";
		// The level is reported one higher, so a caller level of 0 becomes "ul":1.
		user_level = level + 1;
		
		// The record is complete before any crash replay. sessionEndCrash restores the fields it
		// borrows, so this text is unaffected.
		String log = "{\"GiSession\":[{";
		log += addCommonField("start");
		log += addSessionField();
		
		// Only a "login" start replays the previous run's missing end. The replay is sent before
		// this start record.
		if(start_type.equals("login") && isLastTimeCrashed)
		{
			sessionEndCrash();
		}
		Log.d(TAG, "log is " + log);
		// Marks this run as open in the stored flag; sessionEnd resets it to false when the player
		// quits normally. The previous run's end has been handled, so a later login in this process
		// replays nothing.
		isLastTimeCrashed = false;
		// Clearing the in-memory flag keeps a second login in this process from replaying again.
		// The stored flag is set true again, marking this run as open until sessionEnd clears it.
		sp.edit().putBoolean("isLastTimeCrashed", true).commit();
		// A carrier-interface start builds its record but never sends it, and it consumes the
		// one-shot flag.
		if(isCarrierInterface)
		{
			isCarrierInterface = false;
			start_time = old_start_time;
		}
		else
		{
			// The saved times below let a crash replay report this start as the last known
			// activity.
			GIHelper.log(log);
			// sessionStart success, save additional info for sessionEnd update
			sp.edit().putString("crashTime", current_time).commit();
			sp.edit().putString("crashStartTime", start_time).commit();
			// send the registration on the first start
			boolean is_first_in = false;
			// The stored flag defaults to true, so the first normal start on an install also sends
			// registration, and the flag is then stored as false.
			is_first_in = sp.getBoolean("isFirstIn", true);
			if (is_first_in)
			{
				registration(time, level);
				sp.edit().putBoolean("isFirstIn", false).commit();
			}
		}
	}
	
	/** Send sessionEnd when crashed */
	public static void sessionEndCrash()
	{
		// Need use previous run's info
		String old_time = current_time;
		String old_start_time = start_time;
		String old_session_id = session_id;
		String old_start_type = start_type;
		String old_subtype = subtype;
		current_time = crash_time;
		start_time = crash_start_time;
		// Assumes session_id already holds this run's number, one more than the crashed run's, so
		// "5" is reported as "4". Text that is not a number throws NumberFormatException.
		Long sid = Long.parseLong(session_id);
		session_id =Long.toString(sid-1);
		// The replay is labelled "logout" with subtype "end", so it has the same form as a normal
		// exit.
		start_type = "logout";
		subtype = "end";
		
		// The end time equals the last timestamp saved by the crashed run.
		end_time = current_time;
		String log = "{\"GiSession\":[{";
		log += addCommonField("end");
		log += addSessionField();
		
		Log.d(TAG, "log is " + log);
		GIHelper.log(log);
		
		// Restore current run's info
		current_time = old_time;
		// end_time is not restored and keeps the replayed value.
		start_time = old_start_time;
		session_id = old_session_id;
		start_type = old_start_type;
		subtype = old_subtype;
	}
	
	/** Sends sessionEnd again with the last recorded time and level */
	public static void sessionEndEX()
	{
		// Passes user_level - 1 because sessionEnd adds one back, so the reported level is
		// unchanged. The time argument is ignored by getTimefromString, so the current time is
		// used.
		sessionEnd(current_time, user_level - 1);
	}
	/**
	 * Update last played time, this will be the place where player quit game
	 * 
	 * @param time
	 *            Passed on to getTimefromString
	 * @param level
	 *            Character level
	 */
	public static void sessionEnd(String time, int level)
	{
		Log.d(TAG, "sessionEnd");
		subtype = "end";
		SharedPreferences sp = m_activity.getSharedPreferences("TrialsGo", Context.MODE_PRIVATE);
		
		// An explicit "logout" is kept. Any other start type becomes "pause", so the next
		// sessionStart reports "resume".
		if(start_type.equals("logout"))
			;
		else
			start_type = "pause";
			
		// The open-run flag is cleared before sending, even when the carrier-interface branch
		// below skips the send.
		sp.edit().putBoolean("isLastTimeCrashed", false).commit();
		
		// Rebuilds user_profile_info from the current profile fields.
		addUserProfileInfo();
		current_time = getTimefromString(time);
		end_time = current_time;
		user_level = level + 1;

		String log = "{\"GiSession\":[{";
		log += addCommonField("end");
		log += addSessionField();

		Log.d(TAG, "log is " + log);
		// A carrier-interface end sends nothing unless it is a "logout", and it does not clear the
		// carrier flag.
		if(isCarrierInterface && !start_type.equals("logout"))
			;
		else
		{
			GIHelper.log(log);
			
			sp.edit().putString("crashTime", current_time).commit();	// update the end time in registered value to the right one.
			sp.edit().putString("crashStartTime", start_time).commit();
		}
	}

	/**
	 * User acquire virtual goods such as coin, item and so on
	 * 
	 * @param time
	 *            Passed on to getTimefromString
	 * @param level
	 *            Character level
	 */
	public static void transaction(String time, int level)
	{
		Log.d(TAG, "transaction");
		// This value only enables the "sbt" key in addCommonField. The text written is the
		// "recharge" argument.
		subtype = "recharge";
		
		// is_test becomes 0 only when it is not already 1 and no active network is available.
		// Otherwise its current value is kept.
		if(is_test == 1 || isNetworkConnected())
			;
		else
		{
			is_test = 0;//test is failed
		}
		
		current_time = getTimefromString(time);
		user_level = level + 1;

		String log = "{\"GiTransaction\":[{";
		log += addCommonField("recharge");
		// Text fields are left out when empty and numeric fields when negative. Every key except
		// "ist" ends with a comma.
		log += ("".equals(transaction_id) ? "" : "\"tid\":\"" + transaction_id + "\",");
		log += ("".equals(transaction_type) ? "" : "\"tt\":\"" + transaction_type + "\",");
		log += ("".equals(shop_type) ? "" : "\"sht\":\"" + shop_type + "\",");
		log += ("".equals(item_type) ? "" : "\"itt\":\"" + item_type + "\",");
		log += ("".equals(item_name) ? "" : "\"itn\":\"" + item_name + "\",");
		log += ("".equals(item_id) ? "" : "\"itid\":\"" + item_id + "\",");
		log += ((item_amount < 0 ? "" : "\"ita\":" + Integer.toString(item_amount) + ","));
		log += ("".equals(currency) ? "" : "\"cur\":\"" + currency + "\",");
		log += ((original_price < 0 ? "" : "\"op\":" + Double.toString(original_price) + ","));
		log += ((original_total_price < 0 ? "" : "\"otp\":" + Double.toString(original_total_price) + ","));
		log += ((discounted_total_price < 0 ? "" : "\"dtp\":" + Double.toString(discounted_total_price) + ","));
		log += ((premium_credit < 0 ? "" : "\"pc\":" + Integer.toString(premium_credit) + ","));
		log += ("".equals(payment_method) ? "" : "\"pm\":\"" + payment_method + "\",");
		log += ((exchange_rate < 0 ? "" : "\"er\":" + Double.toString(exchange_rate) + ","));
		log += (is_test < 0 ? "" : "\"ist\":" + Integer.toString(is_test));
		

		// Needed when "ist" is left out for a negative is_test, which would leave the previous
		// field's comma last.
		if(log.endsWith(","))
		log = log.substring(0, log.length()-1);
		
		// Closes the object and array opened with "GiTransaction".
		log += "}]}";
		
		Log.d(TAG, "log is " + log);
		GIHelper.log(log);
		
		// After sending, any value other than 1 returns to 2. So a status of 0 for one purchase
		// becomes 2 for the next unless it is set again.
		if(is_test!=1)
			is_test = 2;//then next transaction will be initialized to 2.
		
		//触发了一次充值后需要更新session末尾的时间信息
		SharedPreferences sp = m_activity.getSharedPreferences("TrialsGo", Context.MODE_PRIVATE);
		sp.edit().putString("crashTime", current_time).commit();	// update the end time in registered value to the right one.
		sp.edit().putString("crashStartTime", start_time).commit();
		
	}
	
	/** Function to register on the first start, not manual-called */
	public static void registration(String time, int level)
	{
		// Once sent, later calls in this process return without sending or touching the stored
		// times.
		if(isRegistrated)
		{
			return;
		}
		Log.d(TAG, "registration");
		subtype = "registration";
		addUserProfileInfo();
		current_time = getTimefromString(time);
		user_level = level + 1;
	
		// The install record repeats the profile fields. Its country comes from the sessionStart
		// that triggered it.
		String log = "{\"GiInstall\":[{";
		log += addCommonField("registration");
		log += addInstallField();
		
		Log.d(TAG, "log is " + log);
		GIHelper.log(log);
		
		isRegistrated = true;

		SharedPreferences sp = m_activity.getSharedPreferences("TrialsGo", Context.MODE_PRIVATE);
		sp.edit().putString("crashTime", current_time).commit();	// update the end time in registered value to the right one.
		sp.edit().putString("crashStartTime", start_time).commit();
	}

	/**
	 * Set user's real name
	 * 
	 * @param name
	 *            Real name of the user
	 */
	public static void setUserName(String name)
	{
		Log.d(TAG, "setUserName");
		// Read by addUserProfileInfo and addInstallField.
		user_name = name;
	}

	/**
	 * Set user's game user id/age/gender/level
	 * 
	 * @param strUplayUserId
	 *            Uplay user id in game
	 * @param strRoleName
	 *            Unused
	 */
	public static void setUserInfo(String strUplayUserId, int iAge, int iGender, int iLevel, String strRoleName)
	{
		Log.d(TAG, "setUserInfo");
		uplay_user_id = strUplayUserId;
		age = iAge;
		gender = iGender;
		// Unlike the entry points, this stores the level without adding one.
		user_level = iLevel;
	}

	/**
	 * Called when user pay for virtual goods
	 * 
	 * @param szItem
	 *            Store item id
	 * @param price
	 *            Item price
	 * @param discountedPrice
	 *            Discounted total price
	 * @param payment
	 *            Payment method
	 */
	public static void setTransactionInfo(String szTransactionID, String szItem, int price, int discountedPrice,
											String payment, int eventid)
	{
		Log.d(TAG, "setTransactionInfo");
		// An unrecognized item id leaves item_type, item_name and premium_credit from the previous
		// call, or from their defaults. The fields after the chain are overwritten in every case.
		transaction_id = szTransactionID;
		transaction_type = "buy_item";
		if (szItem.equals("com.calranor.redlynx.trialsfrontier.caps1"))
		{
			item_type = "coins";
			item_name = "just_coins";
			// Each branch reads a fixed position in itemCredits, so the table order must match
			// this chain.
			premium_credit = itemCredits[0];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.caps2"))
		{
			item_type = "coins";
			item_name = "bag_of_coins";
			premium_credit = itemCredits[1];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.caps3"))
		{
			item_type = "coins";
			item_name = "mouthful_of_coins";
			premium_credit = itemCredits[2];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.caps4"))
		{
			item_type = "coins";
			item_name = "pile_of_coins";
			premium_credit = itemCredits[3];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.caps5"))
		{
			item_type = "coins";
			item_name = "chest_of_coins";
			premium_credit = itemCredits[4];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.caps6"))
		{
			item_type = "coins";
			item_name = "throne_of_coins";
			premium_credit = itemCredits[5];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.diamonds1"))
		{
			item_type = "gems";
			item_name = "several_gems";
			premium_credit = itemCredits[6];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.diamonds2"))
		{
			item_type = "gems";
			item_name = "handful_of_gems";
			premium_credit = itemCredits[7];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.diamonds3"))
		{
			item_type = "gems";
			item_name = "knapsack_of_gems";
			premium_credit = itemCredits[8];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.diamonds4"))
		{
			item_type = "gems";
			item_name = "cartload_of_gems";
			premium_credit = itemCredits[9];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.diamonds5"))
		{
			item_type = "gems";
			item_name = "pile_of_gems";
			premium_credit = itemCredits[10];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.diamonds6"))
		{
			item_type = "gems";
			item_name = "castle_of_gems";
			premium_credit = itemCredits[11];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.bundle3b"))
		{
			item_type = "pack";
			item_name = "fuel_fananatic_pack";
			premium_credit = itemCredits[12];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.bundle4"))
		{
			item_type = "pack";
			item_name = "special_starter_pack";
			premium_credit = itemCredits[13];
		}
		else if (szItem.equals("com.calranor.redlynx.trialsfrontier.bundle2b"))
		{
			item_type = "pack";
			item_name = "rising_star_pack";
			premium_credit = itemCredits[14];
		}
		// The item id reported is the readable name, not the store id.
		item_id = item_name;
		item_amount = 1;
		currency = "CNY";
		// Widened to double. Original price and total are equal because the amount is fixed at 1,
		// so a price of 6 gives "op":6.0 and "otp":6.0.
		original_price = price * 1.0;
		original_total_price = price * 1.0;
		discounted_total_price = discountedPrice * 1.0;
		payment_method = payment;
		exchange_rate = 1.0;
	}

	/**
	 * The argument is ignored; the current time is used.
	 * @param timestr
	 * @return String like "2014-05-01T16:30:00+0800"
	 */
	public static String getTimefromString(String timestr)
	{
		Log.d(TAG, "getTimefromString");
		// Both formatters use the device default zone and locale. The "+0800" suffix is appended
		// as fixed text.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		String str_date = dateFormat.format(date) + "T" + timeFormat.format(date) + "+0800";
		return str_date;
	}

	public static String addCommonField(String sbt)
	{
		// Each present field ends with a comma, and empty or negative values are skipped. The
		// result is an open list that addSessionField, addInstallField or transaction finishes and
		// closes.
		String log = "";
		log += ("".equals(server) ? "" : "\"srv\":\"" + server + "\",");
		log += ("".equals(platform) ? "" : "\"pf\":\"" + platform + "\",");
		log += ("".equals(build_version) ? "" : "\"bv\":\"" + build_version + "\",");
		// Presence depends on the stored subtype, but the value written is the sbt argument. Each
		// caller sets subtype to the same text it passes.
		log += ("".equals(subtype) ? "" : "\"sbt\":\"" + sbt + "\",");
		log += ("".equals(current_time) ? "" : "\"tm\":\"" + current_time + "\",");
		log += ("".equals(uplay_user_id) ? "" : "\"uuid\":\"" + uplay_user_id + "\",");
		log += ("".equals(sns_user_id) ? "" : "\"suid\":\"" + sns_user_id + "\",");
		log += ("".equals(user_id) ? "" : "\"uid\":\"" + user_id + "\",");
		log += ((user_level < 0 ? "" : "\"ul\":" + Integer.toString(user_level) + ","));
		log += ((customized_level < 0 ? "" : "\"cl\":" + Integer.toString(customized_level) + ","));
		log += ("".equals(session_id) ? "" : "\"sid\":\"" + session_id + "\",");
		log += ("".equals(context_1) ? "" : "\"ct1\":\"" + context_1 + "\",");
		log += ("".equals(context_2) ? "" : "\"ct2\":\"" + context_2 + "\",");
		// Written unquoted, unlike the other text fields.
		log += ("".equals(data) ? "" : "\"dt\":" + data + ",");
		return log;
	}

	public static String addSessionField()
	{
		String log = "";
		log += ("".equals(start_type) ? "" : "\"stp\":\"" + start_type + "\",");
		log += ("".equals(start_time) ? "" : "\"stm\":\"" + start_time + "\",");
		log += ("".equals(end_time) ? "" : "\"et\":\"" + end_time + "\",");
		log += ("".equals(game_language) ? "" : "\"gl\":\"" + game_language + "\",");
		log += ("".equals(traffic_source) ? "" : "\"ts\":\"" + traffic_source + "\",");
		log += ("".equals(referrer_uplay_user_id) ? "" : "\"ruuid\":\"" + referrer_uplay_user_id + "\",");
		log += ("".equals(referrer_sns_user_id) ? "" : "\"rsu\":\"" + referrer_sns_user_id + "\",");
		log += ("".equals(referrer_user_id) ? "" : "\"ru\":\"" + referrer_user_id + "\",");
		log += ("".equals(request_id) ? "" : "\"rqid\":\"" + request_id + "\",");
		log += ("".equals(hardware_info) ? "" : "\"hi\":" + hardware_info + ",");
		// "si" has no trailing comma, so the strip below only matters when software_info is empty.
		// The closing "}]}" matches the caller's opening "{\"GiSession\":[{".
		log += ("".equals(software_info) ? "" : "\"si\":" + software_info);
		if(log.endsWith(","))
			log = log.substring(0, log.length() - 1);
		log += "}]}";
		return log;
	}

	public static String addInstallField()
	{
		String log = "";
		log += ("".equals(user_name) ? "" : "\"un\":\"" + user_name + "\",");
		log += ((gender < 0 ? "" : "\"gd\":" + Integer.toString(gender) + ","));
		log += ("".equals(date_of_birth) ? "" : "\"bd\":\"" + date_of_birth + "\",");
		log += ((age < 0 ? "" : "\"ag\":" + Integer.toString(age) + ","));
		log += ("".equals(country) ? "" : "\"cy\":\"" + country + "\",");
		log += ("".equals(state) ? "" : "\"st\":\"" + state + "\",");
		log += ("".equals(city) ? "" : "\"ct\":\"" + city + "\",");
		log += ("".equals(language) ? "" : "\"lg\":\"" + language + "\",");
		log += ("".equals(email) ? "" : "\"em\":\"" + email + "\",");
		log += ("".equals(game_platform) ? "" : "\"gp\":\"" + game_platform + "\",");
		// The info fragments are already JSON objects and are inserted unquoted.
		log += ("".equals(traffic_source_info) ? "" : "\"tsi\":" + traffic_source_info + ",");
		log += ("".equals(hardware_info) ? "" : "\"hi\":" + hardware_info + ",");
		log += ("".equals(software_info) ? "" : "\"si\":" + software_info);
		// Removes the comma left when software_info is empty. The closing "}]}" matches the
		// "GiInstall" opening.
		if(log.endsWith(","))
			log = log.substring(0, log.length()-1);
		log += "}]}";
		return log;
	}

	public static void addTrafficSourceInfo()
	{
		String log = "{";
		log += ("".equals(traffic_source) ? "" : "\"ts\":\"" + traffic_source + "\",");
		log += ("".equals(referrer_uplay_user_id) ? "" : "\"ruuid\":\"" + referrer_uplay_user_id + "\",");
		log += ("".equals(referrer_sns_user_id) ? "" : "\"rsu\":\"" + referrer_sns_user_id + "\",");
		log += ("".equals(referrer_user_id) ? "" : "\"ru\":\"" + referrer_user_id + "\",");
		log += ("".equals(request_id) ? "" : "\"rqid\":\"" + request_id + "\"");
		if(log.endsWith(","))
			log = log.substring(0, log.length() - 1);
		log += "}";
		// An object with no fields becomes "", so records that embed it leave out the key. With
		// only traffic_source set to "x", the result is {"ts":"x"}.
		if(log.equals("{}"))
			log = "";
		traffic_source_info = log;
	}
	
	public static void addHardwareInfo()
	{
		String log = "{";
		log += ("".equals(cpu) ? "" : "\"cpu\":\"" + cpu + "\",");
		log += ("".equals(ram) ? "" : "\"ram\":\"" + ram + "\",");
		log += ("".equals(rom) ? "" : "\"rom\":\"" + rom + "\",");
		log += ("".equals(gpu) ? "" : "\"gpu\":\"" + gpu + "\",");
		log += ("".equals(brand) ? "" : "\"brd\":\"" + brand + "\",");
		log += ("".equals(screen_size) ? "" : "\"scs\":\"" + screen_size + "\",");
		log += ("".equals(screen_resolution) ? "" : "\"scr\":\"" + screen_resolution + "\",");
		log += ("".equals(mac) ? "" : "\"mac\":\"" + mac + "\"");
		if(log.endsWith(","))
			log = log.substring(0, log.length() - 1);
		log += "}";
		// With no hardware fields set this becomes "", and the "hi" key is then left out of
		// records.
		if(log.equals("{}"))
			log = "";
		hardware_info = log;
	}
	
	public static void addSoftwareInfo()
	{
		String log = "{";
		log += ("".equals(os) ? "" : "\"os\":\"" + os + "\",");
		log += ("".equals(os_version) ? "" : "\"osv\":\"" + os_version + "\",");
		log += ("".equals(browser) ? "" : "\"br\":\"" + browser + "\",");
		log += ("".equals(os_language) ? "" : "\"osl\":\"" + os_language + "\",");
		log += ("".equals(os_country) ? "" : "\"osc\":\"" + os_country + "\",");
		log += ("".equals(ip) ? "" : "\"ip\":\"" + ip + "\",");
		log += ("".equals(network_type) ? "" : "\"net\":\"" + network_type + "\",");
		log += ("".equals(is_jailbreak) ? "" : "\"ij\":\"" + is_jailbreak + "\"");
		if(log.endsWith(","))
			log = log.substring(0, log.length() - 1);
		log += "}";
		if(log.equals("{}"))
			log = "";
		// With no software fields set this becomes "", and the "si" key is then left out of
		// records.
		software_info = log;
	}
	
	public static void addUserProfileInfo()
	{
		String log = "{";
		log += ("".equals(user_name) ? "" : "\"un\":\"" + user_name + "\",");
		log += ((gender < 0 ? "" : "\"gd\":" + Integer.toString(gender) + ","));
		log += ("".equals(date_of_birth) ? "" : "\"bd\":\"" + date_of_birth + "\",");
		log += ((age < 0 ? "" : "\"ag\":" + Integer.toString(age) + ","));
		log += ("".equals(country) ? "" : "\"cy\":\"" + country + "\",");
		log += ("".equals(state) ? "" : "\"st\":\"" + state + "\",");
		log += ("".equals(city) ? "" : "\"ct\":\"" + city + "\",");
		log += ("".equals(language) ? "" : "\"lg\":\"" + language + "\",");
		log += ("".equals(email) ? "" : "\"em\":\"" + email + "\"");
		if(log.endsWith(","))
			log = log.substring(0, log.length() - 1);
		log += "}";
		if (log.equals("{}"))
			log = "";
		// The same "" rule applies when no profile field is set.
		user_profile_info = log;
	}
	
	public static void getDeviceInfo()
	{
		cpu = Build.CPU_ABI;
		ram = getTotalMemory();
		rom = "";
		gpu = "";
		// Brand and model are joined with a comma, as in "brand,model".
		brand = Build.BRAND + "," + Build.MODEL;
		screen_size = "";
		screen_resolution = getScreenSize();
		mac = getLocalMacAddress();
		// Also fixes the "uid" value sent in every record.
		user_id = getDeviceId();
		os = "android";
		os_version = Build.VERSION.RELEASE;
		browser = "";
		os_language = Locale.getDefault().getLanguage();
		os_country = Locale.getDefault().getCountry();
		ip = getLocalIpAddress();
		network_type = getNetworkType();
		is_jailbreak = "";
	}
	
	/** Get total memory */
	public static String getTotalMemory()
	{
		String memInfoPath = "/proc/meminfo";
		String firstLine = "0";
		long initial_memory = 0;
		String[] arrOfStr;
		try
		{
			FileReader fileReader = new FileReader(memInfoPath);
			BufferedReader bufferedReader = new BufferedReader(
					fileReader, 8192);
			firstLine = bufferedReader.readLine();
			// A first line such as "MemTotal: 2048000 kB" splits on whitespace into ["MemTotal:",
			// "2048000", "kB"], so index 1 is the size in kB.
			arrOfStr = firstLine.split("\\s+");
			for (String num : arrOfStr)
			{
				Log.i(firstLine, num + "\t");
			}
			// Multiplying by 1024L turns kB into bytes in long arithmetic. Only IOException is
			// caught, so a read failure leaves 0.
			initial_memory = Integer.valueOf(arrOfStr[1]).intValue() * 1024L;
			bufferedReader.close();
		}
		catch (IOException e)
		{
		}

		// Renders the byte count as a short human-readable size. A failed read gives the text for
		// 0 bytes.
		return Formatter.formatFileSize(m_activity.getBaseContext(),
				initial_memory);
	}
	
	/**
	 * get internal total memory size
	 * @return long
	 */
	public static long getTotalInternalMemorySize() {
	long size = 0;
	try {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		// Total size in bytes is block count times block size. Any exception leaves 0.
		size = totalBlocks * blockSize;
	} catch (Exception e) {
	}
	return size;
	}
	
	/**
	 * get screen size
	 * @return String
	 */
	public static String getScreenSize() {
		try {
			DisplayMetrics dm = m_activity.getResources().getDisplayMetrics();
			int w_screen = dm.widthPixels;
			int h_screen = dm.heightPixels;
			// Width and height in pixels joined by "*", as in "1080*1920". Any failure gives "".
			return Integer.toString(w_screen) + "*" + Integer.toString(h_screen);
		} catch (Exception e){

		}
		return "";
	}
	
	/**
	 * get mac address
	 * @return String
	 */
	public static String getLocalMacAddress(){
		String macAddress = "";
		try
		{
		    WifiManager wifi = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo info = wifi.getConnectionInfo();
		    macAddress = info.getMacAddress();
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
		// A null address from WifiInfo, or a failed lookup, becomes "".
		if(macAddress == null)
			macAddress = "";
		return macAddress;
	}

	/**
	 * get ip address
	 * @return String
	 */
	public static String getLocalIpAddress()
	{
		try
        {
            List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nilist)
            {
                List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                for (InetAddress address : ialist)
                {
                    // Returns the first non-loopback address in enumeration order that is IPv4
                    // text. IPv6 addresses are skipped, and "" is returned when none qualifies.
                    if (!address.isLoopbackAddress())
                    {
                    	String ipv4 = address.getHostAddress();
                    	if(InetAddressUtils.isIPv4Address(ipv4))
                    	{
                    		return ipv4;
                    	}
                        
                    }
                }

            }
        }
        catch (SocketException ex)
        {
        	Log.e(TAG, ex.toString());
        }
        return "";
	}

	/**
	 * get network type
	 * @return String
	 */
	public static String getNetworkType(){
		try {
				ConnectivityManager connectivity = (ConnectivityManager) m_activity.getBaseContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
				if (connectivity != null) {
					NetworkInfo info = connectivity.getActiveNetworkInfo();
					if (info != null && info.isConnected())
					{
						// Returns the active network's type name, such as "WIFI" or "MOBILE". It
						// returns "" when there is no connected network or on error.
						if (info.getState() == NetworkInfo.State.CONNECTED)
						{
							String name = info.getTypeName();
							return name;
						}
					}
				}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return "";
	}
	
	/**
	 * get ID
	 * @return String
	 */
	public static String getDeviceId() {
		String DEVICE_ID = "unknown";
		SharedPreferences sp = m_activity.getSharedPreferences("TrialsGo", Context.MODE_PRIVATE);
		// A stored id is reused, so the value stays the same across runs once the first lookup has
		// stored it.
		String prev_id = sp.getString("DeviceID", null);
		if(prev_id != null)
		{
			DEVICE_ID = prev_id;
		}
		else
		{
			try {
				TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE); 
				// Falls back to a UUID made from ANDROID_ID when the phone id is null or may not be
				// read, and to a random UUID when that fails.
				String imei = null;
				try {
					// Only SecurityException is caught here, so a missing permission falls through
					// to the ANDROID_ID path.
					imei = tm.getDeviceId();
				} catch (SecurityException e) {
					Log.d(TAG, e.toString());
				}
				if (imei != null) {
					DEVICE_ID = imei;
				} else {
					String android_id = Settings.Secure.getString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
					// A null ANDROID_ID makes getBytes throw, and the catch below turns that into
					// a random UUID.
					try {
						// this ANDROID_ID value is shared by many devices, so it is not used
						if (!"9774d56d682e549c".equals(android_id))
						DEVICE_ID = UUID.nameUUIDFromBytes(android_id.getBytes("utf8")).toString();
						else
							DEVICE_ID = UUID.randomUUID().toString();
						} catch (Exception e) {
							Log.d(TAG, e.toString());
							DEVICE_ID = UUID.randomUUID().toString();
							}
				}
				
				// Random UUIDs are stored too, so the fallback is also stable afterwards. If an
				// exception escapes before this, "unknown" is returned and the lookup repeats next
				// call.
				sp.edit().putString("DeviceID", DEVICE_ID).commit();
				
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());
		 	}
		}
		return DEVICE_ID;
	}

	/** Sets the start type; "resume" is only accepted after a "pause" */
	public static void setStartType(String str_type)
	{
		// A "resume" before any "pause" is ignored. "pause" sets isPaused, which nothing here
		// clears.
		if(str_type.equals("resume") && !isPaused)
			;
		else
		{
			if(str_type.equals("pause"))
				isPaused = true;
			start_type = str_type;
			Log.i(TAG, "stp="+start_type);
		}
	}
	
	public static void addContext1()
	{
		SharedPreferences sp = m_activity.getSharedPreferences("TrialsGo", Context.MODE_PRIVATE);
		// Adds one to the stored run count and publishes it, so a stored 3 becomes context_1 "4".
		Long ct1 = sp.getLong("runTimes", 0);
		ct1++;
		context_1 = Long.toString(ct1);
		sp.edit().putLong("runTimes", ct1).commit();
	}

	public static void setTransactionId(String str_transaction_id)
	{
		transaction_id = str_transaction_id;
	}
	
	public static void setTransactionStatus(int ist)
	{
			// Once the status is 1, later calls cannot change it, and transaction also keeps 1.
			if(is_test == 1)// then can not be changed
			{
			}
			else
			{
				is_test = ist;
			}
	}
	
	/**
	 *  Marks the next session start/end as coming from the carrier interface
	 */
	public static void setCarrierInterfaceStatus(boolean isCarrier)
	{
		// sessionStart reads and clears this flag. sessionEnd reads it without clearing it.
		isCarrierInterface = isCarrier;
	}
	
	public static boolean isNetworkConnected()
	{

        Context context = m_activity.getBaseContext();
        if (context != null)
        {
           
            try
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null)
                {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null)
                    {
                        // Reports isAvailable of the active network, which is a looser test than
                        // getNetworkType's connected check. Returns false when there is no active
                        // network, no context or an exception occurs.
                        return networkInfo.isAvailable();
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, ex.toString());
            }
        }
        return false;

	}
}
