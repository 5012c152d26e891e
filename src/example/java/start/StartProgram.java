/*
 * The program's start (README "Start"), with Robolectric as the host: it starts the stand-in
 * server, launches the manifest's launcher activity as Android does from the home screen (the
 * engine stand-in is on java.library.path), lets the main thread run, and writes what the screen
 * shows under target/start/: screen.png (every window, drawn with Robolectric's native graphics)
 * and screen.txt (the texts shown, window by window). Not a test: run it on its own with
 *   mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.server.StandInServer;
import standin.store.PlayStoreService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class StartProgram {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The device's Play store: its billing service answers the store's bind intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayStoreService.class.getName()),
                Robolectric.setupService(PlayStoreService.class).onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        File out = new File(System.getProperty("basedir", "."), "target/start");
        out.mkdirs();
        Bitmap screen = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .getUiAutomation().takeScreenshot();
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder texts = new StringBuilder();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            texts.append("[window ").append(window.getWidth()).append('x').append(window.getHeight()).append("]\n");
            collectTexts(window, texts);
        }
        Files.write(new File(out, "screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print("Screen (" + screen.getWidth() + "x" + screen.getHeight() + ") written to " + out + "\n" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
