/*
 * Turns an incoming cloud push into a system notification and hands its payload to native game
 * code. onReceive skips send-error and deleted messages and builds the notification from the push
 * extras, falling back to the app label, icon and default sound. It posts the notification under
 * an id taken from a counter in SharedPreferences. The extras are then copied into a JSON string
 * that goes straight to the native PushNotificationCallback while the game is running, or
 * otherwise into the first free of ten preference slots. GetPushes later drains those slots in
 * order, joins their JSON, finds the push that launched the activity and cancels the posted
 * notifications.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Utils;

/**
 *
 *****************************************
 * @class MsdkGcmReceiver
 * @brief BroadcastReceiver class to handle push notifications received
 *
 *****************************************
 */
public class MsdkGcmReceiver extends BroadcastReceiver
{
    
    private static final String TAG = "MSDK Comm";
    
    /**
     * One preference file holds both the notification id counter and the queued pushes, so
     * onReceive and GetPushes must use the same name.
     */
    private static final String PREFERENCE_NAME = "msdk_gcm_push_notification";
    
    /**
     * Prefix for the queue slots GCM_PN_0 to GCM_PN_9; onReceive fills the lowest free index, and
     * GetPushes reads upward from 0 until the first gap.
     */
    private static final String PROPERTY_PN = "GCM_PN_";
    
    /**
     * Next notification id to post; onReceive increments it, and GetPushes subtracts one from it
     * to find the newest posted id.
     */
    private static final String PROPERTY_PN_ID = "GCM_PN_ID";
    
    /**
     * Extra keys read from the push payload; each missing one falls back to an app default or is
     * skipped.
     */
    public static final String MSDK_PN_TITLE = "title";
    public static final String MSDK_PN_BODY = "body";
    public static final String MSDK_PN_ICON = "icon";
    public static final String MSDK_PN_SOUND = "sound";
    public static final String MSDK_PN_TICKER = "ticker";
    public static final String MSDK_PN_VIBRATE = "vibrate";
    public static final String MSDK_PN_ACTION = "action";
    public static final String MSDK_PN_ID = "id";
    public static final String MSDK_PN_URL = "url";
    public static final String MSDK_PN_TIME = "time";
    
    /**
     * When this extra is present it is copied into the JSON as is; when it is absent the payload
     * is tagged IsLocalPn "0" instead.
     */
    public static final String MSDK_IS_LOCAL = "isLocal";
    
    /**
     * The system creates BroadcastReceivers through a public no-argument constructor, so this must
     * stay.
     */
    public MsdkGcmReceiver()
    {
    }
    
    @Override
    public void onReceive(final Context context, final Intent p_intent)
    {
        final NotificationCompat.Builder mBuilder;
        
        Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "PUSH RECEIVED");
        
        if(context != null)
        {
            final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // getMessageType classifies the intent; only messages that are neither send errors nor
            // deletions produce a notification and a payload.
            final String messageType = gcm.getMessageType(p_intent);
            
            if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
                Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR");
            }
            else
                if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
                {
                    Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "GoogleCloudMessaging.MESSAGE_TYPE_DELETED");
                }
                else
                {
                    Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Received: " + p_intent.getExtras());
                    
                    mBuilder = new NotificationCompat.Builder(context);
                    
                    final Bundle extras = p_intent.getExtras();
                    
                    if(extras != null)
                    {
                        // We check that all extras are valid, or we apply default
                        // Title
                        String storedString = extras.getString(MSDK_PN_TITLE);
                        // A missing title falls back to the app label resource, as the ticker does
                        // below.
                        if(storedString != null)
                        {
                            mBuilder.setContentTitle(storedString);
                        }
                        else
                        {
                            int stringId = context.getApplicationInfo().labelRes;
                            mBuilder.setContentTitle(context.getString(stringId));
                        }
                        
                        // Body
                        storedString = extras.getString(MSDK_PN_BODY);
                        if(storedString != null)
                        {
                            mBuilder.setContentText(storedString);
                        }
                        else
                        {
                            mBuilder.setContentText("");
                        }
                        
                        // Icon
                        storedString = extras.getString(MSDK_PN_ICON);
                        if(storedString != null)
                        {
                            // getIdentifier returns 0 when no drawable of that name exists in the
                            // app package, for example "pn_star" without a pn_star drawable; the
                            // launcher icon is used then.
                            int iconid = context.getResources().getIdentifier(storedString, "drawable", context.getPackageName());
                            if(iconid != 0)
                            {
                                mBuilder.setSmallIcon(iconid);
                            }
                            else
                            {
                                iconid = context.getApplicationInfo().icon;
                                mBuilder.setSmallIcon(iconid);
                            }
                        }
                        else
                        {
                            final int iconid = context.getApplicationInfo().icon;
                            mBuilder.setSmallIcon(iconid);
                        }
                        
                        // Sound
                        storedString = extras.getString(MSDK_PN_SOUND);
                        if(storedString != null)
                        {
                            // The sound value names a file in the app's private files directory; a
                            // missing file, or a directory of that name, falls back to the default
                            // notification sound.
                            final File file = context.getFileStreamPath(storedString);
                            if(file.exists() && file.isFile())
                            {
                                mBuilder.setSound(Uri.fromFile(file));
                            }
                            else
                            {
                                Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Invalide sound, not available in that game");
                                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            }
                        }
                        else
                        {
                            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        }
                        
                        storedString = extras.getString(MSDK_PN_TICKER);
                        if(storedString != null)
                        {
                            mBuilder.setTicker(storedString);
                        }
                        else
                        {
                            final int stringId = context.getApplicationInfo().labelRes;
                            mBuilder.setTicker(context.getString(stringId));
                        }
                        
                        // Vibration, only if the game holds the VIBRATE permission
                        storedString = extras.getString(MSDK_PN_VIBRATE);
                        if(storedString != null)
                        {
                            // Vibration is added only when the app holds VIBRATE; without the
                            // permission the value is ignored and only a warning is logged.
                            if(context.getPackageManager().checkPermission(Manifest.permission.VIBRATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
                            {
                                long vibrationLength;
                                try
                                {
                                    // The value is a length in milliseconds: "1200" gives the
                                    // pattern {0, 1200}, while a non-numeric value such as "long"
                                    // falls back to 500.
                                    vibrationLength = Long.parseLong(storedString);
                                }
                                catch(final NumberFormatException nfe)
                                {
                                    Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "The received push contain a key [" + MSDK_PN_VIBRATE + "]" + "with value: " + storedString);
                                    Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "It can't be parsed as a long !!!!");
                                    vibrationLength = 500;
                                }
                                
                                mBuilder.setVibrate(new long[] {
                                0, vibrationLength
                                }); // Start without a delay, vibrate for X millisec
                            }
                            else
                            {
                                Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Can't add vibration to the push, you miss the permission android.permission.VIBRATE if you want to enable that optional functionality.");
                            }
                        }
                        
                        storedString = extras.getString(MSDK_PN_ACTION);
                        if(storedString != null)
                        {
                            // Action LAUNCH and a push with no action both open the game activity,
                            // and URL opens a view of the given address. Any other action value
                            // sets no tap intent.
                            if(storedString.equals("LAUNCH"))
                            {
                                if(Utils.GetGameActivityClass(context) != null)
                                {
                                    final Intent launchIntent = new Intent(context, Utils.GetGameActivityClass(context));
                                    // CLEAR_TOP with SINGLE_TOP reuses a running game activity
                                    // rather than stacking a new one. The whole extras bundle and
                                    // the push id travel with it, and GetPushes reads the
                                    // .msdk_PN_id extra to find which stored push was tapped.
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    launchIntent.putExtra(context.getPackageName() + ".msdk_PN", extras);
                                    
                                    String pn_id = extras.getString(MSDK_PN_ID);
                                    if(pn_id != null)
                                    {
                                        launchIntent.putExtra(context.getPackageName() + ".msdk_PN_id", pn_id);
                                    }
                                    
                                    // Request code 0 with FLAG_UPDATE_CURRENT makes each new
                                    // launch pending intent replace the extras of an existing one
                                    // for the same activity.
                                    final PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    mBuilder.setContentIntent(pi);
                                }
                            }
                            else
                                if(storedString.equals("URL"))
                                {
                                    String urlString = extras.getString(MSDK_PN_URL);
                                    
                                    if(urlString != null)
                                    {
                                        // ACTION_VIEW lets the system pick an app for the address
                                        // when the notification is tapped.
                                        final Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlString));
                                        final PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                                        mBuilder.setContentIntent(pi);
                                    }
                                    else
                                    {
                                        // Without a url extra the game activity is opened with no
                                        // flags and no push extras attached.
                                        final Intent launchIntent = new Intent(context, Utils.GetGameActivityClass(context));
                                        final PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, 0);
                                        mBuilder.setContentIntent(pi);
                                    }
                                }
                        }
                        else
                        {
                            // Same as the LAUNCH branch: a push without an action still opens the
                            // game with its extras and id.
                            if(Utils.GetGameActivityClass(context) != null)
                            {
                                final Intent launchIntent = new Intent(context, Utils.GetGameActivityClass(context));
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                launchIntent.putExtra(context.getPackageName() + ".msdk_PN", extras);
                                
                                final String pn_id = extras.getString(MSDK_PN_ID);
                                if(pn_id != null)
                                {
                                    launchIntent.putExtra(context.getPackageName() + ".msdk_PN_id", pn_id);
                                }
                                
                                final PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(pi);
                            }
                        }
                    }
                    else
                    { // We apply default values
                      // Title
                        int stringId = context.getApplicationInfo().labelRes;
                        // A push with no extras gets only the app label as title, empty text and
                        // the default sound; no icon, ticker or tap intent is set.
                        mBuilder.setContentTitle(context.getString(stringId));
                        
                        mBuilder.setContentText("");
                        
                        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                    
                    // Tapping the notification dismisses it.
                    mBuilder.setAutoCancel(true);
                    
                    final NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Stays 0 when no game activity exists, so such notifications all share id 0
                    // and each one replaces the previous one.
                    int pnId = 0;
                    
                    if(Utils.GetGameActivity() != null)
                    {
                        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                        // Reads the counter and stores the next value: a stored 3 posts this
                        // notification as id 3 and leaves 4 for the next push.
                        pnId = prefs.getInt(PROPERTY_PN_ID, 0);
                        final SharedPreferences.Editor ed = prefs.edit();
                        ed.putInt(PROPERTY_PN_ID, pnId + 1);
                        ed.apply();
                    }
                    
                    mNotificationManager.notify(pnId, mBuilder.getNotification());
                    
                    final JSONObject jsonObj = new JSONObject();
                    // With no extras an empty key set is iterated, so the JSON then holds only
                    // IsLocalPn.
                    for(final String key : extras != null ? extras.keySet() : new Bundle().keySet())
                    {
                        try
                        {
                            // Values are put as the bundle returns them; a key whose value
                            // JSONObject rejects is logged and left out.
                            jsonObj.put(key, extras.get(key));
                        }
                        catch(final JSONException e)
                        {
                            Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't insert key-value: " + key);
                        }
                    }
                    
                    if(extras == null || extras.get(MSDK_IS_LOCAL) == null)
                    {
                        try
                        {
                            jsonObj.put("IsLocalPn", "0");
                        }
                        catch(final JSONException e)
                        {
                            Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't insert key-value: IsLocalPn");
                        }
                    }
                    
                    // While there is no game activity, or the SDK is not in the running state, the
                    // payload is queued for GetPushes instead of going to native code.
                    if((Utils.GetGameActivity() == null) || (Utils.msdkState != Utils.MsdkState.MSDK_RUNNING))
                    {
                        // Stores the JSON in the lowest free slot; with slots 0 and 1 taken it
                        // goes to GCM_PN_2, and when all ten slots are taken the push is not
                        // stored.
                        for(int i = 0; i < 10; ++i)
                        {
                            final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                            if(!prefs.contains(PROPERTY_PN + i))
                            {
                                final SharedPreferences.Editor ed = prefs.edit();
                                ed.putString(PROPERTY_PN + i, jsonObj.toString());
                                ed.apply();
                                break;
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            // The native method resolves only when the game library is loaded;
                            // otherwise the UnsatisfiedLinkError is logged, and the payload is
                            // neither delivered nor queued.
                            PushNotificationCallback(jsonObj.toString());
                        }
                        catch(final UnsatisfiedLinkError ruex)
                        {
                            Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "onReceive UnsatisfiedLinkError " + ruex.getMessage());
                            
                        }
                    }
                }
        }
        else
        {
            Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "GCM, received context is null");
        }
    }
    
    /**
     * Implemented in native code; receives the JSON string of one push.
     */
    public static native void PushNotificationCallback(final String pn);
    
    /**
     * Returns null when there is no game activity or no queued push. Otherwise it returns two
     * strings: the slot index of the push that launched the activity (or "-1"), and the queued
     * JSON objects joined by commas. Every returned slot is removed from storage.
     */
    public static String[] GetPushes()
    {
        String[] res = null;
        int pnId;
        String startPNId = null;
        
        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "-> GetPushes()");
        
        if(Utils.GetGameActivity() != null)
        {
            int nbPush = 0;
            Intent startIntent = null;
            
            SharedPreferences prefs = Utils.GetGameActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            // Newest posted notification id: a stored counter of 5 gives 4.
            pnId = prefs.getInt(PROPERTY_PN_ID, 0) - 1;
            
            // Counts slots from 0 up to the first gap only; a slot after a gap is neither counted
            // nor read below.
            for(int i = 0; i < 10; ++i)
            {
                if(prefs.contains(PROPERTY_PN + i))
                {
                    nbPush++;
                }
                else
                {
                    break;
                }
            }
            
            if(nbPush == 0)
            {
                Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- GetPushes: null");
                return res;
            }
            
            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "nb pushes: " + nbPush);
            
            // Try to get PN_id in the launch intent
            if(Utils.GetGameActivity() != null)
            {
                // The launch intent carries the .msdk_PN_id extra when the game was opened from a
                // LAUNCH or no-action notification that had an id.
                startIntent = Utils.GetGameActivity().getIntent();
            }
            
            if(startIntent != null && startIntent.getExtras() != null)
            {
                if(startIntent.getExtras().containsKey(Utils.GetGameActivity().getPackageName() + ".msdk_PN_id"))
                {
                    startPNId = startIntent.getStringExtra(Utils.GetGameActivity().getPackageName() + ".msdk_PN_id");
                }
            }
            
            res = new String[2];
            
            final SharedPreferences.Editor ed = prefs.edit();
            res[0] = "-1";
            res[1] = "";
            
            final NotificationManager mNotificationManager = (NotificationManager)Utils.GetGameActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            for(int i = 0; i < 10; ++i)
            {
                // For each queued slot in order, the JSON is appended, the slot is removed and a
                // notification is cancelled counting down from the newest id. With a counter of 5
                // and two queued pushes, slot 0 cancels id 4 and slot 1 cancels id 3.
                if(prefs.contains(PROPERTY_PN + i))
                {
                    if(i > 0)
                    {
                        // A comma goes before every slot after the first, so two pushes give
                        // JSON1,JSON2 with no surrounding brackets.
                        res[1] += ",";
                    }
                    
                    res[1] += prefs.getString(PROPERTY_PN + i, "");
                    
                    Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "push " + i + ": " + res[1]);
                    
                    // If there is start PNId, let's try to find it in stored pushes
                    if(startPNId != null && prefs.getString(PROPERTY_PN + i, "").contains(startPNId))
                    {
                        // The match is a substring test on the stored JSON text, so the id
                        // appearing anywhere in it counts, and a later match overwrites an earlier
                        // one.
                        res[0] = i + "";
                    }
                    
                    // Remove this PN from stored SharedPrefs
                    ed.remove(PROPERTY_PN + i);
                    
                    // Cancel the matching notification
                    mNotificationManager.cancel(pnId--);
                }
                else
                {
                    break;
                }
            }
            
            // All removals are committed at once after the loop.
            ed.apply();
            
            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- GetPushes");
        }
        else
        {
            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- GetPushes: null");
        }
        
        return res;
    }
}
