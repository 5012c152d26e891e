/*
 * Checks the intents that NetworkController starts when the engine asks it to share by mail or
 * message, open a link or mail support. It also checks that sharing with feature 5 copies a
 * screenshot into the public Pictures folder and announces it to the media scanner. Each test
 * starts the game and writes a small image into the cache directory. Started intents are taken one
 * at a time, in order, from the application shadow.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import standin.server.Png;

public class ShareIntentsTest extends GameJobTestSupport {
    private CustomNativeActivity activity;
    private File picture;

    @Before
    public void start() throws Exception {
        activity = startGame().get();
        picture = new File(activity.getCacheDir(), "shot.jpg");
        // These bytes are written under a .jpg name, and the second test compares the copy with
        // them byte for byte.
        Files.write(picture.toPath(), Png.solid(16, 16, 0x40a040));
    }

    @Test
    public void shareByMailOrMessageLinksAndSupportMailOpenTheIntentsTheEngineAsksFor() throws Exception {
        ComponentName mail = new ComponentName("com.android.email", "com.android.email.activity.MessageCompose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        // The mail composer is registered with an ACTION_SEND text/plain filter, and the share
        // intent is expected to name this component explicitly.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, send);
        ShadowApplication app = shadowOf(activity.getApplication());

        // Feature 4 reports as available here, while feature 5 in the other test reports as
        // unavailable yet still saves the picture.
        assertTrue(NetworkController.isFeatureAvailable(4));
        NetworkController.sharing(4, "My record", "1:02 on Canyon", picture.getPath());
        Intent shared = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(mail, shared.getComponent());
        // Although the component was matched through a text/plain filter, the intent itself
        // carries the picture's image/jpeg type and a file URI to it as EXTRA_STREAM.
        assertEquals("image/jpeg", shared.getType());
        assertEquals("My record", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("1:02 on Canyon", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + picture.getPath()), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        NetworkController.openURL("https://game-data.example/news");
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://game-data.example/news"), view.getData());

        // maitToSupport builds a VIEW intent on the given mailto URI and carries the subject and
        // body as extras, rather than building a SEND intent.
        NetworkController.maitToSupport("Help", "My save is gone", "mailto:support@game-data.example");
        Intent support = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(Uri.parse("mailto:support@game-data.example"), support.getData());
        assertEquals("Help", support.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My save is gone", support.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savingAScreenshotCopiesItToPicturesAndTellsTheMediaScanner() throws Exception {
        assertFalse(NetworkController.isFeatureAvailable(5));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The test creates the Pictures folder itself; sharing is expected to add a Trials
        // subfolder with exactly one file in it.
        pictures.mkdirs();

        NetworkController.sharing(5, "", "", picture.getPath());

        File[] saved = new File(pictures, "Trials").listFiles();
        assertEquals(1, saved.length);
        // The file name is screenshot_, then eight digits, a dash, six digits and .jpg.
        assertTrue(saved[0].getName().matches("screenshot_\\d{8}-\\d{6}\\.jpg"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved[0].toPath()));
        // findFirst().get() fails the test if no media-scanner broadcast was sent, and the
        // broadcast it finds must point at the copied file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }
}
