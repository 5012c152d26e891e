package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.SignInActivity;

import android.support.v4.content.LocalBroadcastManager;

import engine.EngineLog;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

    @Before
    @After
    public void newProcess() throws Exception {
        // The activity keeps its first instance in a static, and the local broadcast manager its receivers,
        // as a process does; each test is a new process and leaves none of them to the next.
        Field instance = CustomNativeActivity.class.getDeclaredField("m_activityInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        EngineLog.clear();
    }

    private static List<String> engineCalls(String... names) {
        List<String> out = new ArrayList<>();
        for (String call : EngineLog.calls())
            for (String name : names)
                if (call.startsWith(name + "("))
                    out.add(call);
        return out;
    }

    @Test
    public void playGamesSignsInWhenAskedThenUnlocksAndSignsOut() {
        CustomNativeActivity activity = Robolectric.buildActivity(CustomNativeActivity.class).setup().get();

        activity.initPlayServices();
        ShadowLooper.idleMainLooper();
        activity.unlockAchievement("first_ride");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowToast.showedToast("Achievement unlocked: first_ride"));

        activity.showGameServices();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(10, resolution.requestCode);
        resolution.send();
        Intent signInIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        signIn.findViewById(android.R.id.button1).performClick();
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        shadowOf(activity).callOnActivityResult(10, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isServicesConnected());

        activity.unlockAchievement("first_ride");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Achievement unlocked: first_ride"));

        shadowOf(activity).callOnActivityResult(1000, 10001, null);
        assertFalse(activity.isServicesConnected());
        assertEquals(List.of("onserviceConnected(false)", "onserviceConnected(false)", "onserviceConnected(true)", "onGameServiceLogout()"),
                engineCalls("onserviceConnected", "onGameServiceLogout"));
    }

    @Test
    public void amazonBuildReportsAchievementsAsFullProgressThroughGameCircle() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), CustomNativeActivity.class),
                PackageManager.GET_META_DATA);
        info.metaData.putInt("Amazon", 1);
        shadowOf(pm).addOrUpdateActivity(info);
        CustomNativeActivity activity = Robolectric.buildActivity(CustomNativeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        activity.unlockAchievement("amazon_first_ride");
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowToast.showedToast("Achievement unlocked: amazon_first_ride"));
    }
}
