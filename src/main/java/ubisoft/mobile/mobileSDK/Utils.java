/*
 * Holds process-wide state and helpers shared by the Java side and a native layer: the game
 * activity, a log level filter, and a running or paused flag toggled by the lifecycle hooks. Most
 * helpers dereference s_activity, so SetGameActivity must run before them. SetGameActivity also
 * serializes the activity's class to a private file, so code that holds only a Context can recover
 * it through GetGameActivityClass. Work is posted to the main thread through Handlers, both for
 * native function pointers handed back to CallCppFunction and for error popups. Other helpers
 * report device, locale, version and proxy details, build a lazily attached ad container, and copy
 * bundled assets to disk.
 */
package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils
{
    /**
     * Starts as MSDK_PAUSED. SetGameActivity and OnMsdkResume set MSDK_RUNNING, and OnMsdkPause
     * sets MSDK_PAUSED.
     */
    public enum MsdkState
    {
        MSDK_RUNNING,
        MSDK_PAUSED
    }

    public final static String      TAG                     = "MSDK";

    public final static String      MSDK_VERSION            = "1.09c";

    /**
     * Levels run from most verbose (0) to silent (5). A message prints only when its level is at
     * least MINIMAL_LOG_LEVEL, so the value 5 suppresses every level that prints.
     */
    public final static int         MSDK_LOG_DBG            = 0;
    public final static int         MSDK_LOG_VERBOSE        = 1;
    public final static int         MSDK_LOG_INFORMATION    = 2;
    public final static int         MSDK_LOG_WARNING        = 3;
    public final static int         MSDK_LOG_ERR            = 4;
    public final static int         MSDK_LOG_NO_LOG         = 5;

    public final static int         REQUEST_LEADERBOARD             = 8001;
    public final static int         REQUEST_RESOLVE                 = 8002;
    public final static int         REQUEST_UNUSED                  = 8003;
    public final static int         REQUEST_GOOGLE_PLAY_PURCHASE    = 8004;
    public final static int         REQUEST_ACHIEVEMENT             = 8005;
    public final static int         REQUEST_WALL_POST               = 8006;
    public final static int         REQUEST_FACEBOOK_SHARE_DIALOG   = 8007;

    /**
     * Defaults to NO_LOG, so nothing prints until SetGameActivity supplies a level.
     */
    public static       int         MINIMAL_LOG_LEVEL       = MSDK_LOG_NO_LOG;

    private static      Activity    s_activity              = null;
    public  static      MsdkState   msdkState               = MsdkState.MSDK_PAUSED;

    /**
     * Created on the first GetAdView call and returned unchanged afterwards.
     */
    static RelativeLayout adLayout = null;

    public final static boolean     DEBUG                   = true;
    public static void Log(int p_lvl, String p_message)
    {
        // Example with MINIMAL_LOG_LEVEL 2: a WARNING (3) goes to Log.w and a VERBOSE (1) is
        // dropped. A level of 5 or above passes this check but matches no branch, so nothing
        // prints.
        if (p_lvl >= MINIMAL_LOG_LEVEL)
        {
            if (p_lvl == MSDK_LOG_DBG)
            {
                Log.d(TAG, p_message);
            }
            else if (p_lvl == MSDK_LOG_VERBOSE)
            {
                Log.v(TAG, p_message);
            }
            else if (p_lvl == MSDK_LOG_INFORMATION)
            {
                Log.i(TAG, p_message);
            }
            else if (p_lvl == MSDK_LOG_WARNING)
            {
                Log.w(TAG, p_message);
            }
            else if (p_lvl == MSDK_LOG_ERR)
            {
                Log.e(TAG, p_message);
            }
        }
    }

    /**
     * Provides another way to log. Enables to pass a custom tag to the logger.
     */
    public static void LogT(String p_tag, int p_lvl, String p_message)
    {
        // Same filtering as Log, but messages are written under the caller's tag instead of TAG.
        if (p_lvl >= MINIMAL_LOG_LEVEL)
        {
            if (p_lvl == MSDK_LOG_DBG)
            {
                Log.d(p_tag, p_message);
            }
            else if (p_lvl == MSDK_LOG_VERBOSE)
            {
                Log.v(p_tag, p_message);
            }
            else if (p_lvl == MSDK_LOG_INFORMATION)
            {
                Log.i(p_tag, p_message);
            }
            else if (p_lvl == MSDK_LOG_WARNING)
            {
                Log.w(p_tag, p_message);
            }
            else if (p_lvl == MSDK_LOG_ERR)
            {
                Log.e(p_tag, p_message);
            }
        }
    }

    public static Activity GetGameActivity()
    {
        return s_activity;
    }

    public static String GetGameActivityJniPath()
    {
        // Stays null until SetGameActivity has stored an activity.
        String result = null;

        if (s_activity != null)
        {
            // Converts the canonical class name into slash form for a JNI class lookup. For
            // example, a.b.GameActivity becomes a/b/GameActivity.
            result = s_activity.getClass().getCanonicalName().replace('.','/');
            Utils.Log(Utils.MSDK_LOG_DBG, "GetGameActivityJniPath return: " + result);
        }

        return result;
    }

    public static void SetGameActivity(Activity p_activity, int p_minLogLevel)
    {
        // The level is stored before the version line is logged, so that line already obeys the
        // new filter.
        s_activity = p_activity;

        MINIMAL_LOG_LEVEL = p_minLogLevel;

        Log(MSDK_LOG_INFORMATION, "JAVA MSDK VERSION: " + MSDK_VERSION);

        msdkState = MsdkState.MSDK_RUNNING;

        try
        {
            // Writes into the private storage of the activity just stored. MODE_PRIVATE replaces
            // any earlier file, and write failures are only logged.
            ObjectOutputStream out = new ObjectOutputStream(s_activity.openFileOutput("GameActivity.ser", Context.MODE_PRIVATE));

            // Serializes a reference to the activity's class rather than the activity itself. This
            // is the object GetGameActivityClass reads back.
            out.writeObject(p_activity.getClass());

            out.close();
        }
        catch (FileNotFoundException e)
        {
            Log(MSDK_LOG_WARNING, "SetGameActivity FileNotFoundException: " + e.getMessage());
        }
        catch (IOException e)
        {
            Log(MSDK_LOG_WARNING, "SetGameActivity IOException: " + e.getMessage());
        }
    }

    public static Class<?> GetGameActivityClass(Context context)
    {
        // Returns null when the file is missing, unreadable, or names a class that cannot be
        // resolved. Each of these cases is only logged.
        Class<?> c = null;

        try
        {
            FileInputStream fileStream = context.openFileInput("GameActivity.ser");

            ObjectInputStream reader = new ObjectInputStream(fileStream);

            c = (Class<?>)reader.readObject();

            fileStream.close();
        }
        catch (FileNotFoundException e)
        {
            Utils.Log(Utils.MSDK_LOG_WARNING, "GetGameActivityClass FileNotFoundException: " + e.getMessage());
        }
        catch (IOException e)
        {
            Utils.Log(Utils.MSDK_LOG_WARNING, "GetGameActivityClass IOException: " + e.getMessage());
        }
        catch (ClassNotFoundException e)
        {
            Utils.Log(Utils.MSDK_LOG_WARNING, "GetGameActivityClass ClassNotFoundException: " + e.getMessage());
        }

        return c;
    }

    public static void OnMsdkPause()
    {
        Log(MSDK_LOG_DBG, "JAVA OnMsdkPause");
        msdkState = MsdkState.MSDK_PAUSED;
    }

    public static void OnMsdkResume()
    {
        Log(MSDK_LOG_DBG, "JAVA OnMsdkResume");
        msdkState = MsdkState.MSDK_RUNNING;
    }

    public static String getExternalStoragePath()
    {
        String  pathToSave = null;

        try
        {
            // Appends a trailing slash so callers can add a file name directly. The result stays
            // null if canonicalizing the path throws.
            pathToSave = s_activity.getExternalFilesDir(null).getCanonicalPath() + "/";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return pathToSave;
    }

    public static String getMCC()
    {
        // The mobile country code from the resource configuration, as a decimal string. Android
        // reports 0 when it is undefined.
        return Integer.toString(s_activity.getResources().getConfiguration().mcc);
    }

    public static void CppInUIThrd(long p_functionPointer, long p_paramPointer)
    {
        Log(MSDK_LOG_VERBOSE, "Java: CppInUIThrd(" + p_functionPointer + ", " + p_paramPointer + ")");

        // Creates a new Handler on the main looper for each call, so the native function runs on
        // the UI thread after this method returns. The two pointers are passed through as opaque
        // numbers.
        Handler myHandler = new CallCppFunctionHandler(GetGameActivity().getMainLooper(), p_functionPointer, p_paramPointer);
        myHandler.sendMessage(myHandler.obtainMessage());
    }

    /**
     * Each instance keeps its own pointer pair, so calls posted one after another each carry their
     * own arguments.
     */
    private static class CallCppFunctionHandler extends Handler
    {
        long    m_functionPointer;
        long    m_paramPointer;

        CallCppFunctionHandler(Looper p_looper, long p_functionPointer, long p_paramPointer)
        {
            super(p_looper);

            m_functionPointer = p_functionPointer;
            m_paramPointer = p_paramPointer;
        }

        public void handleMessage(Message msg)
        {
            Log(MSDK_LOG_VERBOSE, "Calling CallCppFunction(" + m_functionPointer + ", " + m_paramPointer + ")");
            CallCppFunction(m_functionPointer, m_paramPointer);
            return;
        }
    };

    public static native void CallCppFunction(long p_functionPointer, long p_paramPointer);

    public static String getMNC()
    {
        // The mobile network code from the resource configuration, as a decimal string. Android
        // reports 0 when it is undefined.
        return Integer.toString(s_activity.getResources().getConfiguration().mnc);
    }

    public static String getCountry()
    {
        String country = "";

        TelephonyManager TM = (TelephonyManager) s_activity.getSystemService(Context.TELEPHONY_SERVICE);

        country = TM.getNetworkCountryIso();

        // An empty network country, such as on a device with no carrier, falls back to the default
        // locale's country code.
        if( country.equals("") == false)
        {
            Log(MSDK_LOG_VERBOSE, "country from carrier : " + country);
        }
        else
        {
            country = Locale.getDefault().getCountry();
            Log(MSDK_LOG_VERBOSE,"country from locale : " + country);
        }

        return country;
    }

    public static String getDeviceDateTime()
    {
        Date c = Calendar.getInstance().getTime();
        // Formats local time in the default time zone, for example 2000-01-31 13:05:09.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return df.format(c);
    }

    public static String getDeviceGameVersion()
    {
        // The fallback value is returned when the package manager cannot find this package.
        String ret = "1.0.0";
        Activity act = Utils.GetGameActivity();

        try
        {
            ret = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Utils.Log(Utils.MSDK_LOG_ERR, "Can't get game version from manifest : " + e.getMessage());
        }

        return ret;
    }

    public static String getDeviceMac()
    {
        Date c = Calendar.getInstance().getTime();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return df.format(c);
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimezone()
    {
        return TimeZone.getDefault().getID();
    }

    public static void msdk_PopupError(final String p_body)
    {
        Utils.Log(Utils.MSDK_LOG_DBG, "java enter msdk_PopupError(" + p_body + ")");

        // create the handler and send a new message
        Handler myHandler = new Handler(Utils.GetGameActivity().getMainLooper())
        {
            public void handleMessage(Message msg)
            {
                Activity act = Utils.GetGameActivity();

                if (act != null)
                {
                    // set the message to display
                    AlertDialog.Builder builder = new AlertDialog.Builder(Utils.GetGameActivity());

                    builder.setMessage(p_body).setNeutralButton("Ok", new DialogInterface.OnClickListener()
                    {
                        // No action is needed here, because AlertDialog buttons dismiss the dialog
                        // themselves.
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // user clicked something
                        }
                    }).show();
                }
                else
                {
                    Utils.Log(MSDK_LOG_ERR, "java msdk_PopupError: activity is null");
                }
            }
        };

        myHandler.sendMessage(myHandler.obtainMessage());

        Utils.Log(Utils.MSDK_LOG_DBG, "java leave msdk_PopupError");
    }

    public static ViewGroup GetAdView()
    {
        ViewGroup rootView;

        Log(MSDK_LOG_VERBOSE, "Enter Java.GetAdView()");
        // The layout is built and attached only once. If no root view is found, the unattached
        // layout is still returned, and later calls do not retry because adLayout is already set.
        if(adLayout == null)
        {
            adLayout = new RelativeLayout(GetGameActivity());
            // Fills the whole root view, so ad views added to it can position themselves anywhere
            // on screen.
            RelativeLayout.LayoutParams rlp  =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            adLayout.setLayoutParams(rlp);

            ViewGroup tempRootView = (ViewGroup)GetGameActivity().getWindow().getDecorView().getRootView();
            Log(MSDK_LOG_DBG, "rootView: " + tempRootView);

            if(ViewGroup.class.isAssignableFrom(tempRootView.getClass()))
            {
                rootView = tempRootView;
                rootView.addView(adLayout);
            }
            else
            {
                Log(MSDK_LOG_WARNING, "tempRootView.getClass().isAssignableFrom(ViewGroup.class) == false class=" + tempRootView.getClass().getName());
                // Fallback root: the first child of the activity's content frame.
                View view = GetGameActivity().findViewById(android.R.id.content);
                tempRootView = (ViewGroup)((ViewGroup) view).getChildAt(0);
                if(ViewGroup.class.isAssignableFrom(tempRootView.getClass()))
                {
                    rootView = tempRootView;
                    rootView.addView(adLayout);
                }
                else
                {
                    Log(MSDK_LOG_ERR, "impossible to find a valid root view");
                }
            }
        }
        Log(MSDK_LOG_VERBOSE, "Leave Java.GetAdView: " + adLayout);
        return adLayout;
    }

    public static void PrepareFile(String p_fileName, String p_destinationFilePath)
    {
        Log(MSDK_LOG_VERBOSE, "Enter Java PrepareFile(" + p_fileName + ", " + p_destinationFilePath + ")");

        InputStream     is = null;
        OutputStream    os = null;

        String finalFileName = p_fileName;

        // Asset paths are relative, so one leading slash or backslash is removed. For example,
        // "/data/x.bin" becomes "data/x.bin".
        if (p_fileName.startsWith("/") || p_fileName.startsWith("\\"))
        {
            finalFileName = p_fileName.substring(1);
        }

        try
        {
            is = Utils.GetGameActivity().getAssets().open(finalFileName);
        }
        catch(IOException e)
        {
            Utils.Log(Utils.MSDK_LOG_ERR, "IOException: Error while opening the file: " + e.getMessage());

            is = null;
        }

        try
        {
            if (is != null)
            {
                // Creates the destination file, or truncates an existing one, before copying.
                File file = new File(p_destinationFilePath);
                os = new FileOutputStream(file);

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, and the loop also stops on 0. Data is copied
                // in chunks of up to 1024 bytes.
                while ((len = is.read(buf)) > 0)
                {
                    os.write(buf, 0, len);
                }

                os.close();
                is.close();
            }
            else
            {
                Utils.Log(Utils.MSDK_LOG_ERR, "is == null");
            }
        }
        catch(IOException e)
        {
            Utils.Log(Utils.MSDK_LOG_ERR, "IOException: Error while copying file: " + e.getMessage());
        }
    }

    /**
     *
     * @return null if no proxy.
     */
    public static String getProxyName()
    {
        // Reads the JVM system property, which is null when no HTTP proxy is configured.
        String res = System.getProperty("http.proxyHost");
        Log(MSDK_LOG_INFORMATION, "getProxyName : " + res);
        return res;
    }

    /**
     *
     * @return -1 if no proxy.
     */
    public static int getProxyPort()
    {
        int port = -1;
        String res = System.getProperty("http.proxyPort");

        if (res != null)
        {
            try
            {
                // For example, "8080" gives 8080 and "0" is treated as no proxy (-1). Non-numeric
                // text is logged and leaves -1.
                port = Integer.parseInt(res);
                if (port == 0)
                {
                    port = -1;
                }
            }
            catch (NumberFormatException e)
            {
                Log(MSDK_LOG_ERR, "getProxyPort can't parse port: " + res);
            }
        }

        return port;
    }
}
