/*
 * Holds one local notification (id, type, fire time, title, body, sound, icon, ticker) and arms a
 * one-shot AlarmManager alarm that broadcasts to MsdkGcmReceiver when it falls due. The
 * constructor turns the given time into an absolute Date. Schedule and Cancel build matching
 * Intents and use the id as both data URI and request code, so Cancel finds the PendingIntent that
 * Schedule registered. Instances are Serializable so that LocalPnManager can save its list of them
 * to a file.
 */
package ubisoft.mobile.mobileSDK.localPN;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkGcmReceiver;

public class LocalPn implements Serializable
{
    private static final String TAG = "MSDK Pn";

    /**
     * Kept fixed so saved LocalPn data stays readable; changing it makes ObjectInputStream reject
     * lists that were already saved.
     */
    private static final long serialVersionUID = 3803130603411776414L;

	private Date m_fireDate;
	private int m_pnType;
	private int m_Id;

	private String m_Title;
	private String m_Body;
	private String m_Sound;
	private String m_Icon;
	private String m_Ticker;


	public LocalPn(int p_pnId, int p_pnType, long p_pnFireTime, String p_pnTitle, String p_pnTicker, String p_pnBody,String p_pnSound, String p_pnIcon)
	{
		this.m_Id = p_pnId;
		this.m_pnType = p_pnType;
		// MSDK_RTC (ordinal 0) means p_pnFireTime is an absolute epoch time in ms. Any other type
		// value is read as a delay from now, so type 1 with 60000 fires one minute after
		// construction.
		if (this.m_pnType == LocalPnManager.MSDK_PN_TYPE.MSDK_RTC.ordinal())
		{
			this.m_fireDate = new Date(p_pnFireTime);
		}
		else
		{
			this.m_fireDate = new Date();
			this.m_fireDate.setTime(this.m_fireDate.getTime() + p_pnFireTime);
		}

		this.m_Title = p_pnTitle;
		this.m_Ticker = p_pnTicker;
		this.m_Body = p_pnBody;
		this.m_Sound = p_pnSound;
		this.m_Icon = p_pnIcon;
	}

	/**
	 * Builds an entry with id 0, type MSDK_RTC, a fire date of now and empty strings rather than
	 * nulls; both branches below set the same date.
	 */
	public LocalPn()
	{
		this.m_Id = 0;
		this.m_pnType = 0;
		if (this.m_pnType == LocalPnManager.MSDK_PN_TYPE.MSDK_RTC.ordinal())
		{
			this.m_fireDate = new Date();
		}
		else
		{
			this.m_fireDate = new Date();
		}

		this.m_Title = "";
		this.m_Ticker = "";
		this.m_Body = "";
		this.m_Sound = "";
		this.m_Icon = "";
	}

	public void Schedule()
	{
		Context act = Utils.GetGameActivity();
		// With no game activity nothing is armed and only a warning is logged.
		if(act != null)
		{
			// Setup the alarm with the Alarm Service
			AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);

			//prepare the intent which is called when the alarm time is reached
			Intent ib = new Intent("com.intent.action.SOMEACTION.XYZ", Uri.parse(Integer.toString(m_Id)), act , MsdkGcmReceiver.class);

			// as you can see we are calling our GCM class
			ib.putExtra("isLocal", 1);
			// Null texts are left out of the extras rather than put in as null values.
			if(this.m_Title != null)
				ib.putExtra("title", this.m_Title);

			if(this.m_Body != null)
				ib.putExtra("body", this.m_Body);

			if(this.m_Sound != null)
				ib.putExtra("sound", this.m_Sound);

			if(this.m_Icon != null)
				ib.putExtra("icon",this.m_Icon);

			if(this.m_Ticker != null)
				ib.putExtra("ticker",this.m_Ticker);

			// The id doubles as data URI and request code, so each id has its own PendingIntent.
			// FLAG_UPDATE_CURRENT refreshes the extras of an existing one, so scheduling an id
			// again replaces its alarm instead of adding a second.
			ib.putExtra("id", Integer.toString(m_Id));

			// Create a PendingIntent to tell the Alarm Manager what to do when the Alarm goes off
			PendingIntent pi = PendingIntent.getBroadcast(act, m_Id, ib, PendingIntent.FLAG_UPDATE_CURRENT);
			// AlarmManager.RTC takes m_fireDate's wall-clock epoch ms and does not wake a sleeping
			// device; a time already past fires at once.
			Utils.Log(Utils.MSDK_LOG_VERBOSE, "Alarm prepared");

			// Set a single alarm at a specific time.
			am.set(AlarmManager.RTC, m_fireDate.getTime(), pi);
		}
		else
		{
			Utils.Log(Utils.MSDK_LOG_WARNING, "Can't setup local push, context is NULL !!");
		}
	}

	/**
	 * This only disarms the alarm. LocalPnManager drops the entry from its saved list.
	 */
	public void Cancel()
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "-> Cancel()");
		Context act = Utils.GetGameActivity();
		if(act != null)
		{
			Utils.Log(Utils.MSDK_LOG_DBG,"Jave Cancel " + this);

			AlarmManager am = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
			// Intent matching ignores extras, so the action, data URI, component and request code
			// m_Id are enough to find the alarm armed by Schedule.
			Intent ib = new Intent("com.intent.action.SOMEACTION.XYZ", Uri.parse(Integer.toString(m_Id)), act , MsdkGcmReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(act, m_Id ,ib, 0);
			am.cancel(pi);
		}
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- Cancel");
	}


	/**
	 * Both hooks run only the default mechanism, so all eight instance fields are written to and
	 * read from the stream as they are.
	 */
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException
	{
		// always perform the default de-serialization first
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException
	{
		// perform the default serialization for all non-transient, non-static fields
		aOutputStream.defaultWriteObject();
	}

	public Date GetFireDate()
	{
		return m_fireDate;
	}

	/**
	 * Uses the same pattern as LocalPnManager.DateToEpoch, in the device's default time zone;
	 * returns null only when no fire date is set.
	 */
	public String GetFormatedFireDate()
	{
		String formated = null;
		if(m_fireDate != null)
		{
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			formated = df.format(m_fireDate);
		}
		return formated;
	}

	public String GetBody()
	{
		return m_Body;
	}

	public String GetTitle()
	{
		return m_Title;
	}

	public String GetIcon()
	{
		return m_Icon;
	}

	public String GetSound()
	{
		return m_Sound;
	}

	/**
	 * Returns the milliseconds left until firing, negative once the date has passed, and -1 when
	 * there is no date. For example, a date 5 s ahead gives about 5000.
	 */
	public long GetFireTime()
	{
		long fireTime = -1;
		if(m_fireDate != null)
		{
			Date currentTime = new Date();
			fireTime = m_fireDate.getTime() - currentTime.getTime();
		}
		return fireTime;
	}

	public int GetId()
	{
		return m_Id;
	}

	@Override
	public String toString()
	{
		return "PN[" + this.m_Id + "] Type[" + this.m_pnType + "] Date[" + this.m_fireDate + "] Title[" + this.m_Title + "]";
	}
}
