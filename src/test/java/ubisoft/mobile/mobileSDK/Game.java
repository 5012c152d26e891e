package ubisoft.mobile.mobileSDK;

import android.support.v4.content.LocalBroadcastManager;
import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import engine.EngineLog;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;

/** The game's side in these tests: the game activity started as Android starts it, in a new process. */
final class Game {
    private Game() {
    }

    /** Starts the game activity and waits until the engine has handed it to the SDK (initMSDK). */
    static CustomNativeActivity start() throws Exception {
        // A new process: the activity's first instance and the SDK's overlay are statics of the last one.
        Field instance = CustomNativeActivity.class.getDeclaredField("m_activityInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Utils.adLayout = null;
        EngineLog.clear();
        CustomNativeActivity activity = Robolectric.buildActivity(CustomNativeActivity.class).setup().get();
        for (long end = System.currentTimeMillis() + 15000; Utils.GetGameActivity() != activity
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
        }
        EngineLog.clear();
        return activity;
    }

    /** The process ends: its LocalBroadcastManager (the game's account receivers) goes with it. */
    static void end() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
