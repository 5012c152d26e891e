package ubisoft.mobile.mobileSDK;

import android.content.Intent;

import com.calranor.redlynx.trialsgo.CustomNativeActivity;

import engine.EngineLog;
import java.lang.reflect.Field;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import standin.server.StandInServer;

/** What the mobile-SDK job tests share: the game activity started as Android starts it, engine waits. */
final class GameActivityStart {
    private GameActivityStart() {
    }

    /** A new process: starts the game activity; its engine's initMSDK hands it to the SDK layer. */
    static CustomNativeActivity start() throws Exception {
        return start(null);
    }

    /** The same, with the intent that launches the activity (null: the launcher's). */
    static CustomNativeActivity start(Intent intent) throws Exception {
        Field instance = CustomNativeActivity.class.getDeclaredField("m_activityInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        EngineLog.clear();
        StandInServer.start();
        CustomNativeActivity activity = Robolectric.buildActivity(CustomNativeActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (Utils.GetGameActivity() != activity && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return activity;
    }

    /** Runs the main looper until the engine has had count calls of name, and returns the last one. */
    static EngineLog.Call awaitEngine(String name, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (EngineLog.calls(name).size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        List<EngineLog.Call> calls = EngineLog.calls(name);
        return calls.size() < count ? null : calls.get(calls.size() - 1);
    }
}
