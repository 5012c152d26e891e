package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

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

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    public void bannerShowsInAPopupOfTheGameWindowOnceLoadedHidesAndShowsAgain() {
        CustomNativeActivity activity = Robolectric.buildActivity(CustomNativeActivity.class).setup().get();

        activity.showBannerAds(true);
        assertNull(latestPopup());
        ShadowLooper.idleMainLooper();
        PopupWindow first = latestPopup();
        assertTrue(first.isShowing());
        assertEquals(List.of("Ad"), texts(first.getContentView()));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) first.getContentView().getRootView().getLayoutParams();
        assertNotNull(params.token);
        assertEquals(activity.getWindow().getDecorView().getWindowToken(), params.token);

        activity.showBannerAds(false);
        assertFalse(first.isShowing());

        activity.showBannerAds(true);
        ShadowLooper.idleMainLooper();
        assertNotSame(first, latestPopup());
        assertTrue(latestPopup().isShowing());
        assertEquals(List.of("Ad"), texts(latestPopup().getContentView()));
    }

    @Test
    public void videoAdsReportTheirEndOnlyWhenShownAndRewardedOnesGrantNothing() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), CustomNativeActivity.class),
                PackageManager.GET_META_DATA);
        info.metaData.putInt("Chinese", 0);
        shadowOf(pm).addOrUpdateActivity(info);
        ActivityController<CustomNativeActivity> controller = Robolectric.buildActivity(CustomNativeActivity.class).setup();
        CustomNativeActivity activity = controller.get();

        assertTrue(activity.videoStatus("YOUR_ADCOLONY_VIDEO_ZONE_ID"));
        assertTrue(activity.videoStatus("YOUR_ADCOLONY_REWARDED_ZONE_ID"));
        assertFalse(activity.videoStatus("other-zone"));
        activity.startVideo();
        ShadowLooper.idleMainLooper();
        activity.startRewardedVideo();
        ShadowLooper.idleMainLooper();
        controller.pause();
        activity.startVideo();
        activity.startRewardedVideo();
        ShadowLooper.idleMainLooper();

        List<String> calls = new ArrayList<>();
        for (String call : EngineLog.calls())
            if (call.startsWith("onAdColonyAdFinish"))
                calls.add(call);
        assertEquals(List.of("onAdColonyAdFinish()", "onAdColonyAdFinish()", "onAdColonyAdFinishRewarded(false, , 0)"), calls);
    }
}
