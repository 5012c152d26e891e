/*
 * Robolectric tests of the launcher activity. It checks the licence, follows the expansion-file
 * download service, and for a completed download verifies and extracts the file before starting
 * CustomNativeActivity. launch() starts it with a launcher intent and idles the main looper so the
 * licence answer is shown. Dialog clicks and download state changes likewise take effect only
 * after the looper is idled. writeExpansionFile places a zip, padded to a chosen size, where the
 * downloader library looks for the main file. nextScreen polls until the activity finishes.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.Helpers;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class ExpansionDownloaderActivityTest extends GameJobTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher as Android does from the home screen, and lets the licence check answer. */
    private ExpansionDownloaderActivity launch() {
        // The MAIN/LAUNCHER intent with an explicit component matches what the home screen sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, ExpansionDownloaderActivity.class));
        ExpansionDownloaderActivity activity = Robolectric.buildActivity(ExpansionDownloaderActivity.class, intent)
                .setup().get();
        // The licence answer reaches the activity through the main looper, so idling it lets the
        // dialog or dashboard appear before the test looks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Clicks a dialog button as a user does; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        // Without idling afterwards, the click's handler would not yet have run.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void refusedLicenceBlocksWithTheDialogForTheCaseAtHand() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that the second case can restore it.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Case one: no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ExpansionDownloaderActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so its buttons are the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.text_network_error), message(dialog));
        assertEquals(app.getString(R.string.text_button_exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        // The negative button opens Wi-Fi settings and finishes the launcher.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Case two: a network but no account; the negative button now opens the add-account
        // screen.
        activity = launch();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_google_validation_failed_retry), message(dialog));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // Case three: with a Google account present, the licence itself is refused.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        activity = launch();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_License_Validation_error), message(dialog));
        assertEquals(app.getString(R.string.text_button_google_store), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The positive button only finishes; no other screen is started.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadScreenFollowsTheServiceAndSendsItTheUsersRequests() throws Exception {
        // The real service is created and its binder is handed to Robolectric, so the activity's
        // bind reaches it and receives its state.
        ExpansionDownloaderService service = Robolectric.buildService(ExpansionDownloaderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExpansionDownloaderService.class),
                service.onBind(new Intent(app, ExpansionDownloaderService.class)));
        ExpansionDownloaderActivity activity = launch();
        TextView status = activity.findViewById(R.id.statusText);
        Button pause = activity.findViewById(R.id.pauseButton);
        // The running service reports its state once the launcher's stub has bound it.
        assertEquals(app.getString(R.string.state_idle), status.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        // The landscape orientation comes from the activity's manifest entry, read through the
        // package manager.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);

        // The test expects the connecting state to show this text and hide the pause button.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.text_google_validation_failed), status.getText().toString());
        assertEquals(View.GONE, pause.getVisibility());

        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        // The total is 94387300 bytes and the done count is 23596825, exactly a quarter, hence
        // "25%".
        activity.onDownloadProgress(new DownloadProgressInfo(94387300, 23596825, 1000, 1f));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.state_downloading), status.getText().toString());
        assertEquals("25%", ((TextView) activity.findViewById(R.id.progressAsPercentage)).getText().toString());
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // The bar holds sizes shifted right by 8 (divided by 256), which keeps them within int
        // range: a max of 368700 and progress of 92175.
        assertEquals(94387300 >> 8, bar.getMax());
        assertEquals(23596825 >> 8, bar.getProgress());
        assertEquals(R.drawable.button_pause, shadowOf(pause.getBackground()).getCreatedFromResId());

        // Each click is sent to the bound service and flips the button image. Pause gives "paused
        // by request" and play; the second click gives idle and pause.
        pause.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.state_paused_by_request), status.getText().toString());
        assertEquals(R.drawable.button_play, shadowOf(pause.getBackground()).getCreatedFromResId());
        pause.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.state_idle), status.getText().toString());
        assertEquals(R.drawable.button_pause, shadowOf(pause.getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        AlertDialog cellular = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_paused_cellular), message(cellular));
        // Accepting sends the cellular flag to the service and brings the dashboard back.
        click(cellular, DialogInterface.BUTTON_POSITIVE);
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, service.getDownloadFlags());
        assertEquals(app.getString(R.string.state_idle), status.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaderDashboard).getVisibility());

        // Leaving the cellular wait without an answer asks nothing more.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        // Captured before the next state is handled. Equality with the latest dialog at the end
        // shows that neither this state nor the failure opened a new dialog.
        cellular = ShadowAlertDialog.getLatestAlertDialog();
        activity.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.state_failed), status.getText().toString());
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals(cellular, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Writes the expected expansion file: a zip of the given entries, preceded by filler bytes up to
     * the expected size (zip readers skip leading bytes, as in self-extracting archives).
     */
    private File writeExpansionFile(long size, String... namesAndContents) throws IOException {
        // The zip is built in memory first, so its length is known before padding.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in name/content pairs; an odd count makes namesAndContents[i + 1]
            // throw.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Main-file name for version code 32, resolved to the library's save path.
        File file = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 32)));
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The file length becomes size minus zip length, which zero-fills the gap, and the zip
            // is written at its end. With a 300-byte zip and a size of 94387300, the zip starts at
            // offset 94387000 and the file is exactly the size asked for.
            out.setLength(size - bytes.size());
            out.seek(size - bytes.size());
            out.write(bytes.toByteArray());
        }
        return file;
    }

    /**
     * Lets the check run (a background task, then a 2 s timer) until the launcher leaves or waitMs
     * pass; returns the screen it started.
     */
    private Intent nextScreen(ExpansionDownloaderActivity activity, long waitMs) throws InterruptedException {
        // Up to waitMs / 50 rounds of 50 ms, so 20000 gives 400 rounds. Each round idles the
        // looper so the posted steps and the timer can run. The loop stops early once the launcher
        // finishes.
        for (long i = 0; i < waitMs / 50 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void completedDownloadIsCheckedAndExtractedThenTheGameStarts() throws Exception {
        // The size matches the total used by the download dashboard test, and the test expects
        // this size to pass the check.
        writeExpansionFile(94387300, "level.dat", "track data", "sound.pak", "engine sounds", "text.txt", "kept");
        File extracted = new File(Helpers.getExtractedFilePath(app));
        extracted.mkdirs();
        // An old level.dat of the same length but different content; the test expects it to be
        // overwritten.
        Files.write(new File(extracted, "level.dat").toPath(), "TRACK DATA".getBytes(StandardCharsets.UTF_8));
        File kept = new File(extracted, "text.txt");
        Files.write(kept.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // text.txt already matches its entry; the preserved timestamp checked at the end shows it
        // was left unwritten.
        kept.setLastModified(1000000000000L);
        ExpansionDownloaderActivity activity = launch();

        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.text_verifying_download),
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        // Up to 20 s for the background check and the 2 s timer that follows.
        Intent next = nextScreen(activity, 20000);
        assertEquals(CustomNativeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The progress text reaches 100% before the game starts.
        assertEquals("100%", ((TextView) activity.findViewById(R.id.progressAsPercentage)).getText().toString());
        assertEquals("track data", new String(Files.readAllBytes(new File(extracted, "level.dat").toPath()), StandardCharsets.UTF_8));
        assertEquals("engine sounds", new String(Files.readAllBytes(new File(extracted, "sound.pak").toPath()), StandardCharsets.UTF_8));
        assertEquals(1000000000000L, kept.lastModified());
    }

    @Test
    public void expansionFileOfAnotherSizeLeavesTheDashboardUp() throws Exception {
        // One byte short of the expected size.
        writeExpansionFile(94387299, "level.dat", "track data");
        ExpansionDownloaderActivity activity = launch();

        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        // The check runs as an AsyncTask, so awaitTasks waits for it and then runs what it posted.
        awaitTasks();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        // Nothing is extracted when the size does not match.
        assertFalse(new File(Helpers.getExtractedFilePath(app), "level.dat").exists());
    }

    @Test
    public void entriesInSubfoldersAreExtractedIntoTheirFolders() throws Exception {
        // A nested entry name with no folder yet under the extraction path.
        writeExpansionFile(94387300, "tracks/desert/level.dat", "dune data", "sound.pak", "engine sounds");
        ExpansionDownloaderActivity activity = launch();

        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        Intent next = nextScreen(activity, 20000);

        assertEquals(CustomNativeActivity.class.getName(), next.getComponent().getClassName());
        // The folders named in the entry are created under the extraction path.
        File extracted = new File(Helpers.getExtractedFilePath(app), "tracks/desert/level.dat");
        assertEquals("dune data", new String(Files.readAllBytes(extracted.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anUnansweredCellularPromptIsHiddenWhenTheCellularWaitEnds() {
        ExpansionDownloaderActivity activity = launch();
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        ShadowLooper.idleMainLooper();
        AlertDialog cellular = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_paused_cellular), message(cellular));
        assertTrue(cellular.isShowing());

        // Leaving the cellular wait unanswered hides the prompt without making another.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        ShadowLooper.idleMainLooper();

        assertFalse(cellular.isShowing());
        assertEquals(cellular, ShadowAlertDialog.getLatestAlertDialog());
    }
}
