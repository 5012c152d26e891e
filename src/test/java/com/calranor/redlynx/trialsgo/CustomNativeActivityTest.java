package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import engine.EngineLog;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomNativeActivityTest {

    @Before
    public void newProcess() throws Exception {
        // The activity keeps its first instance in a static, as a process does; each test is a new process.
        Field instance = CustomNativeActivity.class.getDeclaredField("m_activityInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        EngineLog.clear();
    }

    @Test
    public void startHandsTheActivityToTheEngineOnceAndHidesTheSplash() throws Exception {
        ActivityController<CustomNativeActivity> controller = Robolectric.buildActivity(CustomNativeActivity.class).setup();
        CustomNativeActivity activity = controller.get();

        assertEquals(1, EngineLog.calls("initActiviy").size());
        assertSame(activity, EngineLog.calls("initActiviy").get(0).args[0]);
        assertNotNull(EngineLog.await("initMSDK", 5000));
        assertSame(activity, CustomNativeActivity.getNativeActivity());

        View splash = activity.findViewById(R.id.splashscreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, splash.getVisibility());
    }
}
