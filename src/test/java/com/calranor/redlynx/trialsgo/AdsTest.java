/*
 * Checks through Robolectric that the banner appears in a popup bound to the game window once the
 * main looper runs. It also checks that hiding and showing again builds a fresh popup, and that
 * video plays report their end to the engine only while the activity is shown.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class AdsTest extends GameJobTestSupport {

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Collects the text of every TextView under the view, depth first in child order, so a popup's
     * whole content reads as one list.
     */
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
        CustomNativeActivity activity = startGame().get();

        activity.showBannerAds(true);
        // Nothing is shown until the main looper runs, so the popup is created in a posted task.
        assertNull(latestPopup());
        ShadowLooper.idleMainLooper();
        PopupWindow first = latestPopup();
        assertTrue(first.isShowing());
        assertEquals(List.of("Ad"), texts(first.getContentView()));
        // The popup's window must carry the activity's decor window token, which ties it to the
        // game window.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) first.getContentView().getRootView().getLayoutParams();
        assertNotNull(params.token);
        assertEquals(activity.getWindow().getDecorView().getWindowToken(), params.token);

        activity.showBannerAds(false);
        assertFalse(first.isShowing());

        activity.showBannerAds(true);
        ShadowLooper.idleMainLooper();
        // Showing the banner again builds a new popup rather than reusing the dismissed one.
        assertNotSame(first, latestPopup());
        assertTrue(latestPopup().isShowing());
        assertEquals(List.of("Ad"), texts(latestPopup().getContentView()));
    }

    @Test
    public void videoAdsReportTheirEndOnlyWhenShownAndRewardedOnesGrantNothing() throws Exception {
        buildMetaData("Chinese", 0);
        ActivityController<CustomNativeActivity> controller = startGame();
        CustomNativeActivity activity = controller.get();

        assertTrue(activity.videoStatus("YOUR_ADCOLONY_VIDEO_ZONE_ID"));
        assertTrue(activity.videoStatus("YOUR_ADCOLONY_REWARDED_ZONE_ID"));
        // Only the two configured zone ids report true.
        assertFalse(activity.videoStatus("other-zone"));
        activity.startVideo();
        ShadowLooper.idleMainLooper();
        activity.startRewardedVideo();
        ShadowLooper.idleMainLooper();
        // The two plays requested after pause arrive while the activity is not shown.
        controller.pause();
        activity.startVideo();
        activity.startRewardedVideo();
        ShadowLooper.idleMainLooper();

        // Exactly these three calls, in this order, must be recorded across all four play
        // requests. The rewarded report carries false, an empty string and 0, so nothing is
        // granted.
        assertEquals(List.of("onAdColonyAdFinish()", "onAdColonyAdFinish()", "onAdColonyAdFinishRewarded(false, , 0)"),
                engineCalls("onAdColonyAdFinish", "onAdColonyAdFinishRewarded"));
    }

    @Test
    public void aSecondBannerShowWithoutAHideMovesTheAdToANewPopup() {
        CustomNativeActivity activity = startGame().get();
        activity.showBannerAds(true);
        ShadowLooper.idleMainLooper();
        PopupWindow first = latestPopup();

        activity.showBannerAds(true);
        ShadowLooper.idleMainLooper();

        assertNotSame(first, latestPopup());
        // The second show dismisses the first popup before a new one appears, so only one banner
        // is visible.
        assertFalse(first.isShowing());
        assertTrue(latestPopup().isShowing());
        assertEquals(List.of("Ad"), texts(latestPopup().getContentView()));
    }
}
