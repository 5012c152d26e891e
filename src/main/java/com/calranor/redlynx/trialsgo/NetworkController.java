/*
 * Bridges native code to Android services: it opens links and mail screens, finds and launches
 * share targets, hashes strings to MD5 hex, and runs HTTP requests in the background. init() must
 * run first, since it creates the two handler threads that getServerData and setServerData post
 * to. Each request runs under the class lock and shares m_urlConnection, responseCode and
 * m_bytecontent. The result returns to native code through loadComplete or loadError.
 * isActivitySupported also sets m_componentName and defaultSmsPackageName, which sharing then
 * reads to pick the activity that receives its intent.
 */
package com.calranor.redlynx.trialsgo;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Telephony;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

public class NetworkController {
    /**
     * The connection currently in use; each request method overwrites it, and cancel() disconnects
     * whatever it holds at that moment.
     */
    private static HttpURLConnection m_urlConnection;
    /**
     * Body of the last successful response, or null after a failed one; written under the class
     * lock just before the native callback.
     */
    public static byte[] m_bytecontent = null;
    /**
     * Used for both the connect and the read timeout, in milliseconds (60 s).
     */
    private static final int TIMEOUT = 60000;
    private static final String TAG = "NetworkCoreAndroid";
    /**
     * Both handlers stay null until init() runs, so posting a request before then throws
     * NullPointerException.
     */
    private static Handler m_getServerDataThread;
    private static Handler m_setServerDataThread;
    /**
     * Status of the latest request; reset to 0 at the start, so it stays 0 when a request fails
     * before any response, and that 0 is what loadError receives.
     */
    private static int responseCode = 0;
    private static Thread m_thread;
    /**
     * Side-channel results of isActivitySupported, consumed by sharing to choose the explicit
     * component or the package of its intent.
     */
    private static ComponentName m_componentName;
    private static String defaultSmsPackageName = null;

    /**
     * Starts two looper threads, one for reads and one for writes; each handler runs its posted
     * requests one after another in the order they were queued.
     */
    public static void init() {
        HandlerThread getServerDataHandlerThread = new HandlerThread("getServerData");
        getServerDataHandlerThread.start();
        m_getServerDataThread = new Handler(getServerDataHandlerThread.getLooper());
        HandlerThread setServerDataHandlerThread = new HandlerThread("setServerData");
        setServerDataHandlerThread.start();
        m_setServerDataThread = new Handler(setServerDataHandlerThread.getLooper());
    }

    /**
     * The string goes to whichever app handles ACTION_VIEW for its scheme; if none exists,
     * startActivity throws ActivityNotFoundException, which this method does not catch.
     */
    public static void openURL(String URL_) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_));
        CustomNativeActivity.getNativeActivity().startActivity(intent);

    }

    public static void maitToSupport(String title, String content, String address) {
        // The address is parsed as a URI (for example a mailto: link); subject and body go in as
        // standard extras, and the receiving app decides whether to use them.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        CustomNativeActivity.getNativeActivity().startActivity(intent);
    }

    /**
     * Lists every activity that accepts a plain-text ACTION_SEND and scans them in order. Mode 0
     * matches the first entry, modes 2 and 3 match a fixed list of messaging compose screens, mode
     * 4 matches two email compose screens, and any other mode never matches. m_componentName is
     * overwritten on each pass, so it ends on the matching activity, or on the last one listed
     * when nothing matched.
     */
    private static boolean isActivitySupported(final int mode) {
        try {
            // Cleared first so a default SMS package found by an earlier call cannot carry into
            // this result.
            defaultSmsPackageName = null;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "test");
            share.putExtra(Intent.EXTRA_TEXT, "test");
            final List<ResolveInfo> activityList = CustomNativeActivity.getNativeActivity().getPackageManager().queryIntentActivities(share, 0);

            final int len = activityList.size();
            for (int i = 0; i < len; i++) {
                final ResolveInfo app = activityList.get(i);
                ActivityInfo activity = app.activityInfo;
                // Example: an activity named com.android.email.activity.MessageCompose in package
                // com.android.email yields the component
                // com.android.email/com.android.email.activity.MessageCompose.
                m_componentName = new ComponentName(activity.applicationInfo.packageName, activity.name);

                //mode 0 social i.e twitter
                if ((mode == 0)
                //mode 3 mms
                        || ((mode == 3 || mode == 2) && ("com.android.mms.ui.ConversationComposer".equals(app.activityInfo.name) || "com.android.mms.ui.ComposeMessageActivity".equals(app.activityInfo.name) || "com.sonyericsson.conversations.ui.ConversationListActivity".equals(app.activityInfo.name) || //sony
                                "com.jb.gosms.ui.ComposeMessageActivity".equals(app.activityInfo.name) ||
                                "com.motorola.messaging.activity.ComposeMessageActivity".equals(app.activityInfo.name)))
                                //motorola
                        //mode 4 email
                        || (mode == 4 && ("com.google.android.gm.ComposeActivityGmail".equals(app.activityInfo.name) || "com.android.email.activity.MessageCompose".equals(app.activityInfo.name)))) {
                    return true;
                }

            }

            //if there is no feature exist
            // check and set the default mms feature for kitkat devices
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT  && (mode == 3 || mode == 2)) {
                defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(CustomNativeActivity.getNativeActivity());
                return true;
            }


        } catch (ActivityNotFoundException anf) {
            return false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when nothing matched and the fallback did not apply, or after a general
        // exception.
        return false;
    }

    public static boolean isFeatureAvailable(final int mode) {
        return isActivitySupported(mode);
    }

    /**
     * Mode 0 hands the text and picture to the native activity's social login call. Modes 2 to 4
     * send an image/jpeg ACTION_SEND. Mode 5 copies the picture into a public Pictures/Trials
     * folder and asks the media scanner to index the copy. Other modes do nothing.
     */
    public static void sharing(final int mode, final String title, final String content, final String picturePath) {
        switch (mode) {
            //social - twitter
            case 0:
                CustomNativeActivity.getNativeActivity().loginToTwitter(content, picturePath);
                break;
            //sms and email
            case 2:
            case 3:
            case 4:
                try {
                    // Called only for its side effects: it refreshes m_componentName and
                    // defaultSmsPackageName, which choose the target below; its boolean result is
                    // ignored.
                    isActivitySupported(mode);
                    Intent mms = new Intent(Intent.ACTION_SEND);
                    mms.setType("image/jpeg");
                    mms.putExtra(Intent.EXTRA_SUBJECT, title);
                    mms.putExtra(Intent.EXTRA_TEXT, content);
                    // The same text goes under EXTRA_TEXT and under the sms_body key, so a
                    // receiver reading either one finds it.
                    mms.putExtra("sms_body", content);
                    // The literal text "null" means no attachment; a Java null here throws
                    // NullPointerException, which the generic catch swallows, and nothing is
                    // launched.
                    if (!picturePath.equals("null")) {
                        Uri myUri = Uri.parse("file://" + picturePath);
                        mms.putExtra(Intent.EXTRA_STREAM, myUri);
                    }
                    // target the default SMS app when one was found, otherwise the last matched activity
                    if (defaultSmsPackageName == null) {
                        mms.setComponent(m_componentName);
                    } else {
                        // With only a package set, the system resolves which activity in that
                        // package accepts this ACTION_SEND.
                        mms.setPackage(defaultSmsPackageName);
                    }
                    CustomNativeActivity.getNativeActivity().startActivity(mms);
                } catch (ActivityNotFoundException anf) {

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                // The target is the public Pictures directory plus "/Trials"; mkdir creates only
                // that last level and its result is not checked.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Trials";
                File fileInput = new File(picturePath);
                File folder = new File(path);
                if (!folder.exists()) {
                    File wallpaperDirectory = new File(path);
                    wallpaperDirectory.mkdir();
                }
                // A Date is an instant with no zone, and SimpleDateFormat formats it in the
                // device's default zone, so the name carries local time; for example, 14:05:09
                // renders as 140509 after the dash.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                Date currentLocalTime = cal.getTime();
                DateFormat date = new SimpleDateFormat("yyyMMdd-HHmmss");
                String localTime = date.format(currentLocalTime);
                String imageName = "/screenshot_" + localTime + ".jpg";
                // A File's string form is its path, so outPath is path + "/screenshot_<time>.jpg".
                String outPath = folder + imageName;
                File fileOutput = new File(outPath);

                // Copies in 1 KB chunks until read returns -1; a failed copy is only logged, and
                // the scan broadcast below is still sent.
                try {
                    InputStream in = new FileInputStream(fileInput);
                    OutputStream out = new FileOutputStream(fileOutput);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The scan broadcast asks the system to index the new file so that gallery apps
                // list it.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(fileOutput);
                mediaScanIntent.setData(contentUri);
                CustomNativeActivity.getNativeActivity().sendBroadcast(mediaScanIntent);
                break;


        }
    }

    // Return the MD5 hash code of the String
    public static String getmd5Code(final String password) {
        // Hashes the string's bytes in the platform default charset and writes each of the 16
        // digest bytes as two lowercase hex digits, giving 32 characters.
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            byte[] bytes = password.getBytes();
            digest.update(bytes, 0, bytes.length);
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // 0xFF & turns a negative byte such as -1 into 255 before conversion; the loop
                // below pads single digits, so 0x0A becomes "0a" and not "a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returned only when the MD5 algorithm is unavailable.
        return "";
    }

    /**
     * Queues the request on the read thread and returns at once. The result arrives later through
     * loadComplete, with the body and its length, or through loadError, with the last status.
     * keys_ and values_ are read by the same index, so values_ must be at least as long as keys_.
     */
    public static void getServerData(final String url_, final String[] keys_, final String[] values_, final String requestMethod_) {
        Runnable getServerDataThread = new Runnable() {
            @Override
            public void run() {
                // get and set share the connection, status code and result: one runs at a time
                synchronized (NetworkController.class) {
                    // Level 0 starts the retry count used by requestDataFromServer.
                    m_bytecontent = requestDataFromServer(url_, keys_, values_, requestMethod_, 0);
                    if (m_bytecontent == null) {
                        NetworkController.loadError(responseCode);
                    } else {
                        NetworkController.loadComplete(m_bytecontent, m_bytecontent.length);
                    }
                }
            }
        };
        m_getServerDataThread.post(getServerDataThread);
    }

    /**
     * Same flow as getServerData, but data_ is sent as the request body on the write thread.
     * Because both runnables lock on the class, a read and a write never overlap even though they
     * run on different threads.
     */
    public static void setServerData(final String url_, final byte[] data_, final String[] keys_, final String[] values_, final String requestMethod_) {
        Runnable setServerDataThread = new Runnable() {
            @Override
            public void run() {
                synchronized (NetworkController.class) {
                    m_bytecontent = sendDataToServer(url_, data_, keys_, values_, requestMethod_, 0);
                    if (m_bytecontent == null) {
                        NetworkController.loadError(responseCode);
                    } else {
                        NetworkController.loadComplete(m_bytecontent, m_bytecontent.length);
                    }
                }
            }
        };
        m_setServerDataThread.post(setServerDataThread);
    }

    /**
     * Redirects are off; one 301, 302 or 303 is followed by hand to its Location URL. That second
     * request repeats the method but not the custom headers. Status 200 to 203 counts as success
     * and the whole body is read; anything else gives null. On a 408 the method calls itself with
     * level + 1.
     */
    private static byte[] requestDataFromServer(String myurl, String[] keys, String[] values, String requestMethod, int callstacklevel) {
        boolean connSuccess = false;
        boolean retry = false;
        byte[] result = null;

        try {
            responseCode = 0;
            URL url = new URL(myurl);
            m_urlConnection = (HttpURLConnection) url.openConnection();
            m_urlConnection.setInstanceFollowRedirects(false);
            m_urlConnection.setReadTimeout(TIMEOUT);
            m_urlConnection.setConnectTimeout(TIMEOUT);
            m_urlConnection.setRequestMethod(requestMethod);
            m_urlConnection.setDoInput(true);
            for (int i = 0; i < keys.length; ++i) {
                m_urlConnection.setRequestProperty(keys[i], values[i]);
            }
            // getResponseCode sends the request and waits for the status line.
            responseCode = m_urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // If Location is absent, getHeaderField returns null, new URL(null) throws
                // MalformedURLException, and the catch below leaves the result null.
                URL redirectURL = new URL(m_urlConnection.getHeaderField("Location"));
                if (m_urlConnection != null) {
                    m_urlConnection.disconnect();
                }
                m_urlConnection = (HttpURLConnection) redirectURL.openConnection();
                m_urlConnection.setInstanceFollowRedirects(false);
                m_urlConnection.setReadTimeout(TIMEOUT);
                m_urlConnection.setConnectTimeout(TIMEOUT);
                m_urlConnection.setRequestMethod(requestMethod);
                m_urlConnection.setDoInput(true);
                responseCode = m_urlConnection.getResponseCode();
            }

            // Levels 0, 1 and 2 may retry and level 3 never does, so a call started at 0 makes at
            // most four attempts in all.
            if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT && callstacklevel < 3) {
                retry = true;
            }

            // Statuses from 204 on, such as 204 No Content, leave connSuccess false, so the caller
            // reports loadError.
            if (responseCode >= 200 && responseCode <= 203) {
                connSuccess = true;
            }

            if (connSuccess) {
                InputStream is = m_urlConnection.getInputStream();
                result = readBinary(is);
                is.close();
            }

        } catch (Exception e) {
            // Any failure, including I/O errors or a disconnect made by cancel(), ends here with
            // result still null.
            Log.d(TAG, "==== INSIDE EXCEPTION <<" + e.toString());
        } finally {
            // The connection is released here, before any retry below opens a new one.
            if (m_urlConnection != null) {
                m_urlConnection.disconnect();
            }
        }

        if (retry == true) {
            Log.d(TAG, "Retrying the previous timed out call ");
            // The retry's result replaces this attempt's result, including a null one.
            result = requestDataFromServer(myurl, keys, values, requestMethod, callstacklevel + 1);
        }

        return result;
    }

    /**
     * Logs the body decoded as UTF-8, applies headers, writes the whole array as the request body
     * and then reads the status. The redirect setting is left at its default and there is no
     * manual redirect step. A null data array throws at the first log call, and the catch turns
     * that into a null result.
     */
    public static byte[] sendDataToServer(String url_, byte[] data, String[] keys, String[] values, String requestMethod, int callstacklevel) {
        boolean retry = false;
        boolean connSuccess = false;
        byte[] result = null;

        try {
            Log.d(TAG, "sendDataToServer data : " + new String(data, "UTF-8"));
            responseCode = 0;
            URL url = new URL(url_);
            m_urlConnection = (HttpURLConnection) url.openConnection();
            m_urlConnection.setReadTimeout(TIMEOUT);
            m_urlConnection.setConnectTimeout(TIMEOUT);
            m_urlConnection.setRequestMethod(requestMethod);
            m_urlConnection.setDoInput(true);
            m_urlConnection.setDoOutput(true);
            for (int i = 0; i < keys.length; ++i) {
                Log.d(TAG, "KEY : " + keys[i]);
                m_urlConnection.setRequestProperty(keys[i], values[i]);
            }

            // getOutputStream opens the connection, so every header must be set before this line.
            OutputStream os = m_urlConnection.getOutputStream();
            os.write(data);
            os.flush();
            os.close();

            responseCode = m_urlConnection.getResponseCode();
            Log.d(TAG, "The response code is: " + responseCode);

            // Retry and success rules are the same as in requestDataFromServer: a 408 is retried
            // up to three more times, and only 200 to 203 is read.
            if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT && callstacklevel < 3) {
                retry = true;
            }

            if (responseCode >= 200 && responseCode <= 203) {
                connSuccess = true;
                Log.d(TAG, "The response is OK : " + m_urlConnection.getResponseMessage());
            } else {
                Log.d(TAG, "The response message: " + m_urlConnection.getResponseMessage());
            }

            if (connSuccess) {
                InputStream is = m_urlConnection.getInputStream();
                result = readBinary(is);
                is.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "==== INSIDE EXCEPTION >>" + e.toString());
        } finally {
            if (m_urlConnection != null) {
                m_urlConnection.disconnect();
            }
        }

        if (retry == true) {
            Log.d(TAG, "Retrying the previous timed out call ");
            result = sendDataToServer(url_, data, keys, values, requestMethod, callstacklevel + 1);
        }

        return result;
    }

    /**
     * Disconnects whatever connection is current at the moment, then reports loadError with the
     * current responseCode on the calling thread, outside the class lock.
     */
    public static void cancel() {
        Log.d(TAG, "canceling network requests");
        if (m_urlConnection != null) {
            m_urlConnection.disconnect();
        }

        loadError(responseCode);
    }

    /**
     * Reads in 2 KB chunks; on each pass it allocates a buffer sized to the running total and
     * copies the old content and the new chunk into it. For example, reads of 2048 and then 500
     * bytes give buffers of 2048 and then 2548.
     */
    private static byte[] readBinary(InputStream stream) throws IOException, UnsupportedEncodingException {
        ByteArrayBuffer byteBuffer = null;

        byte[] streamData = new byte[2048];

        int readBytes = 0;
        int totalLength = 0;

        while ((readBytes = stream.read(streamData)) != -1) {
            totalLength += readBytes;

            final ByteArrayBuffer tempbyteBuffer = byteBuffer;
            byteBuffer = new ByteArrayBuffer(totalLength);

            if (tempbyteBuffer != null) {
                byteBuffer.append(tempbyteBuffer.toByteArray(), 0, tempbyteBuffer.length());
            }

            byteBuffer.append(streamData, 0, readBytes);
        }

        final byte[] bytes;

        // With an empty stream no buffer is ever made, so a zero-length array is returned; an
        // empty 200 response therefore still goes to loadComplete, with length 0.
        if (byteBuffer == null) {
            bytes = "".getBytes();
        } else {
            bytes = byteBuffer.toByteArray();
        }

        return bytes;
    }

    /**
     * JNI callback functions.
     */
    public static native void loadComplete(final byte[] data, final int length);

    /**
     * Receives the HTTP status, or 0 when no response was received.
     */
    public static native void loadError(final int errorCode);
}
