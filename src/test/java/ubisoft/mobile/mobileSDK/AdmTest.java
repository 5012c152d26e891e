/*
 * Tests ADM registration for push messages in the game's native activity. MsdkAdm.Init starts the
 * handler service through its receiver, the test runs that service, and the registration id
 * reaches the engine log under CallbackRegistration. After the static adm field is cleared and the
 * game restarted, a second Init hands on the kept id without starting the service again. After
 * each test the process begun by GameActivityStart is ended.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calranor.redlynx.trialsgo.CustomNativeActivity;

import engine.EngineLog;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkAdm;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkAmzHandler;

@RunWith(RobolectricTestRunner.class)
public class AdmTest {
    @After
    public void endProcess() throws Exception {
        GameActivityStart.endProcess();
    }

    @Test
    public void initRegistersOnceAndHandsTheRegistrationIdToTheEngine() throws Exception {
        CustomNativeActivity activity = GameActivityStart.start();

        MsdkAdm.Init();
        // Idling the main looper delivers the broadcast Init caused, so the started service can be
        // checked.
        ShadowLooper.idleMainLooper();
        // ADM's broadcast reached the handler's receiver, which starts the handler service; the host runs it.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MsdkAmzHandler.class.getName(), started.getComponent().getClassName());
        // Robolectric doesn't run started services on its own, so the service is built from the
        // started intent and given one start command.
        Robolectric.buildService(MsdkAmzHandler.class, started).create().startCommand(0, 1);
        // The id reaches the engine asynchronously; await allows up to 30000 ms.
        EngineLog.Call registered = EngineLog.await("CallbackRegistration", 30000);
        assertNotNull(registered);
        String id = (String) registered.args[0];
        assertTrue(id.startsWith("amzn1.adm-registration."));

        // The next start of the game (a new process) finds the kept id and hands it on at once.
        Field adm = MsdkAdm.class.getDeclaredField("adm");
        adm.setAccessible(true);
        adm.set(null, null);
        GameActivityStart.start();
        MsdkAdm.Init();
        // The kept id is handed on again, and the null next-started service shows that no
        // registration service ran this time.
        assertEquals(1, EngineLog.calls("CallbackRegistration").size());
        assertEquals(id, EngineLog.calls("CallbackRegistration").get(0).args[0]);
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
    }
}
