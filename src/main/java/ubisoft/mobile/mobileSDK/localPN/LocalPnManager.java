/*
 * Keeps the game's scheduled local notifications in a static list mirrored to the app-private file
 * "LocalPn.data" by Java serialization. Init loads that file once, the first time an activity is
 * available, and drops entries whose time has passed. SchedulePn arms a LocalPn's alarm and
 * records it through SavePN. CancelPn and CancelAllPns disarm alarms and rewrite the file, and
 * GetScheduled hands out the pruned list.
 */
package ubisoft.mobile.mobileSDK.localPN;

import android.app.NotificationManager;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import ubisoft.mobile.mobileSDK.Utils;

public class LocalPnManager
{
    private static final String TAG = "MSDK Pn";

	/**
	 * The ordinals 0 and 1 are the type values passed in; LocalPn compares only against MSDK_RTC's
	 * ordinal.
	 */
	enum MSDK_PN_TYPE {
		MSDK_RTC,
		MSDK_ELAPSED_REALTIME
	}

	public static final String MSDK_PREFERENCES_LOCAL_PN = "msdk_local_pn_preferences";
	
	/**
	 * Guards Init so the saved file is loaded at most once per process.
	 */
	private static boolean initialized = false;
	private static LinkedList<LocalPn> scheduledLocalPn = new LinkedList<LocalPn>();

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone into epoch ms. On a parse
	 * error it logs and returns 0, which as an MSDK_RTC fire time is already past.
	 */
	public static long DateToEpoch(String p_date)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		long date = 0;
		try 
		{
			Date parsed = df.parse(p_date);
			date = parsed.getTime();
		} 
		catch (ParseException e)
		{
			Utils.Log(Utils.MSDK_LOG_ERR, "DateToEpoch Can't parse date: " + p_date + "\n" + "Date format should be: yyyy-mm-dd hh:mm:ss");
		}
		return date;
	}

	private static void Init()
	{
		if(!LocalPnManager.initialized)
		{
			Context act = Utils.GetGameActivity();
			if(act != null)
			{
				// Set before reading, so a missing or unreadable file is logged once and never
				// retried; the list then keeps its earlier contents.
				LocalPnManager.initialized = true;

				// Retrieve existing PN
				try
				{
					FileInputStream fis = act.openFileInput("LocalPn.data");
					ObjectInputStream ois = new ObjectInputStream(fis);
					// Replaces the whole list; on any exception the earlier list stays.
					LocalPnManager.scheduledLocalPn = (LinkedList<LocalPn>)ois.readObject();
					fis.close();
				}
				catch (FileNotFoundException e)
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "LocalPN Init FileNotFoundException: " + e.getMessage());
				}
				catch (IOException e)
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "LocalPN Init IOException: " + e.getMessage());
				}
				catch (ClassNotFoundException e)
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "LocalPN Init ClassNotFoundException: " + e.getMessage());
				}
				if(scheduledLocalPn != null)
				{
					Utils.Log(Utils.MSDK_LOG_DBG, "LoadedPN: ");

					// Remove PN already triggered
					Date currentDate = new Date();
					Iterator<LocalPn> it = scheduledLocalPn.iterator();
					LocalPn pn;
					while (it.hasNext())
					{
						pn = it.next();
						// Entries whose date is not after now have fired and leave the list. The
						// file is not rewritten here, so it keeps them until the next save.
						if (pn.GetFireDate().compareTo(currentDate) > 0)
						{
							Utils.Log(Utils.MSDK_LOG_DBG, pn.toString());
						}
						else
						{
							it.remove();
						}
					}
				}
				else
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "scheduledLocalPn is null !");
				}
			}
		}
	}

	/**
	 * The entry is added in memory even with no context, but then it is not saved. Adding an id
	 * again replaces its earlier entry, as its alarm is replaced.
	 */
	private static void SavePN(LocalPn p_pn)
	{
		// Dropping any entry with the same id keeps ids unique, which CancelPn relies on when it
		// stops at the first match.
		for (Iterator<LocalPn> it = scheduledLocalPn.iterator(); it.hasNext(); )
			if (it.next().GetId() == p_pn.GetId())
				it.remove();
		scheduledLocalPn.add(p_pn);
		
		Context act = Utils.GetGameActivity();
		if(act != null)
		{
			// Save the PN
			SaveList(act);
		}
	}

	/**
	 * Rewrites the whole file from the whole list; an IOException is only logged, leaving the file
	 * and the list out of step.
	 */
	private static void SaveList(Context act)
	{
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(act.openFileOutput("LocalPn.data", Context.MODE_PRIVATE));
			oos.writeObject(LocalPnManager.scheduledLocalPn);
			oos.close();
		}
		catch (IOException e)
		{
			Utils.Log(Utils.MSDK_LOG_WARNING, "SaveList IOException: " + e.getMessage());
		}
	}

	public static void SchedulePn(int p_pnId, int p_pnType, long p_pnFireTime, String p_pnTitle, String p_pnTicker, String p_pnBody, String p_pnSound, String p_pnIcon)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "SchedulePn:" + p_pnId 
				+ "\n    type: " + p_pnType
				+ "\n    fireTime: " + p_pnFireTime
				+ "\n    title: " + p_pnTitle
				+ "\n    ticker: " + p_pnTicker
				+ "\n    body: " + p_pnBody);
		// Init must run before SavePN adds the entry, since a first load replaces the list and
		// would drop the new entry.
		Init();

		LocalPn pn = new LocalPn(p_pnId, p_pnType, p_pnFireTime, p_pnTitle, p_pnTicker, p_pnBody, p_pnSound, p_pnIcon);
		// Schedule arms the alarm only when an activity exists, yet SavePN records the entry
		// either way.
		pn.Schedule();
		SavePN(pn);
	}

	public static void SchedulePn(LocalPn p_pn)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "SchedulePn:" + p_pn + "\n");
		
		Init();
		p_pn.Schedule();
		SavePN(p_pn);
	}

	/**
	 * Returns the live list, not a copy, after removing entries whose date is strictly before now;
	 * those removals are not saved to the file.
	 */
	public static LinkedList<LocalPn> GetScheduled()
	{
		Context act = Utils.GetGameActivity();
		if(act != null)
			Init();

		// Remove PN already triggered
		Date currentDate = new Date();
		Iterator<LocalPn> it = scheduledLocalPn.iterator();
		LocalPn pn;
		while (it.hasNext())
		{
			pn = it.next();
			if (pn.GetFireDate().compareTo(currentDate) < 0)
			{
				it.remove();
			}
		}

		Utils.Log(Utils.MSDK_LOG_DBG, "Number of Local PN scheduled: " + scheduledLocalPn.size());
		return scheduledLocalPn;
	}

	/**
	 * Returns true only when an activity exists and the id is in the list; an alarm whose id is
	 * absent from the list is left armed.
	 */
	public static boolean CancelPn(int p_pnId)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "-> CancelPn(" + p_pnId + ")");
		boolean result = false;

		Context act = Utils.GetGameActivity();
		if(act != null)
		{
			Init();
			Iterator<LocalPn> it = scheduledLocalPn.iterator();
			LocalPn pn;
			while (it.hasNext()) 
			{
				pn = it.next();
				if (pn.GetId() == p_pnId)
				{
					// Ids are unique in the list; the entry leaves the list and the file too.
					pn.Cancel();
					it.remove();
					SaveList(act);
					result = true;
					break;
				}
			}
		}
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- CancelPn:" + result);
		return result;
	}

	public static void CancelAllPns()
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "-> CancelAllPns()");

		Context act = Utils.GetGameActivity();
		if(act != null)
		{
			Init();
			// Each listed alarm is disarmed before the list is emptied and the empty list is
			// saved.
			for (LocalPn pn : scheduledLocalPn)
			{
				pn.Cancel();
			}
			scheduledLocalPn.clear();
			SaveList(act);
		}
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- CancelAllPns");
	}

	/**
	 * Clears the notifications the app has already shown when the game resumes; pending alarms and
	 * the list are untouched.
	 */
	public static void OnResume()
	{
		Utils.Log(Utils.MSDK_LOG_DBG,"Java LocalPnManager OnResume");
		Context act = Utils.GetGameActivity();
		if(act != null)
		{
			NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
	}
}
