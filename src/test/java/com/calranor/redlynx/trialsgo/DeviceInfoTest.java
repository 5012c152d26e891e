/*
 * Checks the device and file queries that CustomNativeActivity offers the engine against values
 * set through Robolectric shadows: time zone, network type, country, language, identifier, device
 * name, model checks, Google account, paths, folders and file mode. The other tests cover
 * network-change reports, the rotation-lock observer, and the Wi-Fi and add-account screens.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceInfoTest extends GameJobTestSupport {

    /**
     * Calls a no-argument method of the activity by name, even a private one, through reflection.
     */
    private static Object callPrivate(CustomNativeActivity activity, String name) throws Exception {
        Method method = CustomNativeActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(activity);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void deviceInformationIsWhatTheDeviceAndFilesHold() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900");
        CustomNativeActivity activity = startGame().get();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30, so 5.5 × 3600 = 19800 s; the old default is restored in finally so
        // that later tests keep it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals(19800, activity.getTimeZoneInSec());
        } finally {
            TimeZone.setDefault(zone);
        }

        // The environment's default active network gives 1; with no active network, the same call
        // gives -1 further down.
        assertEquals(1, activity.getNetworkConnectionType());
        assertEquals("fr", activity.getDeviceCountry());
        // The zh-rCN config qualifier sets the locale: true gives language and country joined by
        // an underscore, false gives the language alone.
        assertEquals("zh_CN", activity.getDeviceLanguage(true));
        assertEquals("zh", activity.getDeviceLanguage(false));
        // The unique identifier is the Wi-Fi MAC address set above.
        assertEquals("0a:1b:2c:3d:4e:5f", activity.getUniqueIdentifier());
        // The manufacturer's first letter is capitalized, and a space joins it to the model.
        assertEquals("Samsung SM-G900", activity.getDeviceName());
        assertEquals("35", callPrivate(activity, "getSystemVersion"));
        assertEquals("1.0", callPrivate(activity, "getManifestVersionName"));
        // None of the model checks match the model set at the start.
        assertFalse(CustomNativeActivity.isAmazonDevice() || CustomNativeActivity.isKindleFireHD7() || CustomNativeActivity.isArchosGamepad());
        ShadowBuild.setModel("KFTT");
        assertTrue(CustomNativeActivity.isAmazonDevice() && CustomNativeActivity.isKindleFireHD7());
        // This model string matches isAmazonDevice and isKindleFireHD7 but not isKindleFire or
        // isSfxAmplifyNeeded; the next one matches the latter two.
        assertFalse(CustomNativeActivity.isKindleFire() || CustomNativeActivity.isSfxAmplifyNeeded());
        ShadowBuild.setModel("Kindle Fire");
        assertTrue(CustomNativeActivity.isKindleFire() && CustomNativeActivity.isSfxAmplifyNeeded());
        assertFalse(CustomNativeActivity.getGoogleAccountPresent());
        // Adding an account of type com.google flips the check.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("rider@example.com", "com.google"));
        assertTrue(CustomNativeActivity.getGoogleAccountPresent());
        // The extracted data path is the package's folder under Android/data on external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.calranor.redlynx.trialsgo").getPath(),
                CustomNativeActivity.getExtractedDataPath());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(-1, activity.getNetworkConnectionType());

        // true creates the folder in the cache dir; false creates it in the data dir with an app_
        // prefix.
        activity.createFolder(true, "replays");
        activity.createFolder(false, "ghosts");
        assertTrue(new File(activity.getCacheDir(), "replays").isDirectory());
        assertTrue(new File(activity.getApplicationInfo().dataDir, "app_ghosts").isDirectory());
        File save = new File(activity.getFilesDir(), "save.dat");
        // Created owner-only, so the check below shows setFileReadable adding read for others; the
        // bare name is resolved against the files dir.
        Files.createFile(save.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        CustomNativeActivity.setFileReadable("save.dat");
        assertTrue(Files.getPosixFilePermissions(save.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertSame(RuntimeEnvironment.getApplication(), CustomNativeActivity.getAppContext());
    }

    @Test
    public void networkChangesReachTheEngineOncePerConnection() {
        startGame();
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);

        // Five broadcasts give four calls: one of the two back-to-back connected broadcasts is
        // dropped, while both disconnected ones are reported.
        for (NetworkInfo info : new NetworkInfo[] {connected, connected, disconnected, disconnected, connected}) {
            Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !info.isConnected());
            RuntimeEnvironment.getApplication().sendBroadcast(change);
            // Each broadcast is run before the next is sent, so the calls keep broadcast order.
            ShadowLooper.idleMainLooper();
        }

        assertEquals(List.of("onNetworkConnectionChanged(true)", "onNetworkConnectionChanged(false)",
                "onNetworkConnectionChanged(false)", "onNetworkConnectionChanged(true)"), engineCalls("onNetworkConnectionChanged"));
    }

    @Test
    public void rotationLockSwitchesBetweenSensorAndFixedLandscapeAndArchosStaysFixed() {
        CustomNativeActivity activity = startGame().get();
        ContentResolver resolver = activity.getContentResolver();
        String rotation = Settings.System.ACCELEROMETER_ROTATION;

        Settings.System.putInt(resolver, rotation, 1);
        // The activity follows the setting through a content observer, so each change is announced
        // on the setting's URI.
        resolver.notifyChange(Settings.System.getUriFor(rotation), null);
        // Auto-rotate on gives sensor landscape; off gives fixed landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        Settings.System.putInt(resolver, rotation, 0);
        resolver.notifyChange(Settings.System.getUriFor(rotation), null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ShadowBuild.setModel("ARCHOS GAMEPAD");
        Settings.System.putInt(resolver, rotation, 1);
        resolver.notifyChange(Settings.System.getUriFor(rotation), null);
        // With the gamepad model string set, even auto-rotate on keeps fixed landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void addAccountScreenReportsANewGoogleAccountAndWifiSettingsOpen() {
        CustomNativeActivity activity = startGame().get();

        activity.connectToWifi();
        // connectToWifi opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.showAddGoogleAccount();
        ShadowActivity.IntentForResult addAccount = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.intent.getAction());
        assertArrayEquals(new String[] {"com.google"}, addAccount.intent.getStringArrayExtra("account_types"));
        // The add-account screen is filtered to com.google accounts and started for result with
        // request code 100.
        assertEquals(100, addAccount.requestCode);
        shadowOf(activity).receiveResult(addAccount.intent, Activity.RESULT_CANCELED, null);
        // A cancelled add reports nothing to the engine.
        assertEquals(List.of(), engineCalls("googleAccountAdded"));

        activity.showAddGoogleAccount();
        addAccount = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(AccountManager.get(activity)).addAccount(new Account("rider@example.com", "com.google"));
        shadowOf(activity).receiveResult(addAccount.intent, Activity.RESULT_OK, null);
        // RESULT_OK with a Google account present reports googleAccountAdded once.
        assertEquals(List.of("googleAccountAdded()"), engineCalls("googleAccountAdded"));
    }
}
