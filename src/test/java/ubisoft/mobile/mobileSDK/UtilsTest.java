/*
 * Checks, on one started game activity, the static Utils helpers the engine calls. These cover the
 * game activity and its class, the pause and resume state, and device and locale facts. They also
 * cover proxy settings, a popup and a native call run on the UI thread, the ad overlay view, and
 * copying an asset to a file.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import engine.EngineLog;
import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @After
    public void endProcess() throws Exception {
        GameActivityStart.endProcess();
    }

    @Test
    @Config(qualifiers = "mcc208-mnc1")
    public void startAndDeviceHelpersAnswerTheEngine() throws Exception {
        Activity activity = GameActivityStart.start();
        assertSame(activity, Utils.GetGameActivity());
        assertEquals(CustomNativeActivity.class, Utils.GetGameActivityClass(activity.getApplicationContext()));
        Utils.OnMsdkPause();
        assertEquals(Utils.MsdkState.MSDK_PAUSED, Utils.msdkState);
        Utils.OnMsdkResume();
        assertEquals(Utils.MsdkState.MSDK_RUNNING, Utils.msdkState);

        assertTrue(new File(Utils.getExternalStoragePath()).isDirectory());
        assertEquals("208", Utils.getMCC());
        assertEquals("1", Utils.getMNC());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        assertEquals("fr", Utils.getCountry());
        // The local time is expected as a four-digit year, then month and day, a space, then
        // hours, minutes and seconds, each of two digits.
        assertTrue(Utils.getDeviceDateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("1.0", Utils.getDeviceGameVersion());
        assertEquals(Locale.getDefault().getLanguage(), Utils.getLanguage());
        assertEquals(TimeZone.getDefault().getID(), Utils.getTimezone());
        System.setProperty("http.proxyHost", "proxy.example");
        System.setProperty("http.proxyPort", "0");
        assertEquals("proxy.example", Utils.getProxyName());
        // A proxy port of 0 is reported as -1.
        assertEquals(-1, Utils.getProxyPort());
        // The proxy properties are cleared because system properties stay set for the rest of the
        // JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");

        Utils.msdk_PopupError("Connection lost");
        Utils.CppInUIThrd(7, 9);
        // Idling the main looper runs both the popup and the native call posted by the two lines
        // above.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection lost", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("[7, 9]", java.util.Arrays.toString(EngineLog.await("CallCppFunction", 0).args));

        ViewGroup overlay = Utils.GetAdView();
        // The overlay is added to the window's decor view, and a later call returns that same
        // view.
        assertSame(activity.getWindow().getDecorView(), overlay.getParent());
        assertSame(overlay, Utils.GetAdView());

        File copy = new File(activity.getFilesDir(), "copy");
        // The source path carries a leading slash while the asset is opened without one; only the
        // sizes are compared.
        Utils.PrepareFile("/images/clock_font.png", copy.getPath());
        assertEquals(activity.getAssets().open("images/clock_font.png").readAllBytes().length, copy.length());
        Utils.PrepareFile("/missing.bin", new File(activity.getFilesDir(), "none").getPath());
        // A missing asset leaves no output file behind.
        assertFalse(new File(activity.getFilesDir(), "none").exists());
    }
}
