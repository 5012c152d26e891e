package com.seldato.client.win;

import static com.seldato.client.SocialRun.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import com.seldato.InGameSharedMethods;
import org.robolectric.RuntimeEnvironment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import com.seldato.client.SocialRun;
import com.seldato.client.SocialRun.Player;
import com.seldato.client.UplayClientActivity;
import com.uplaysdklib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/** Job 8: downloading a purchased downloadable reward from the win tab to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class RewardDownloadTest {

    @Test
    public void savesThePurchasedImageToTheGallery() throws Exception {
        SocialRun.setUp();
        Player me = SocialRun.signUp(SocialRun.unique("me"));
        SocialRun.complete(me, "KEY_A2");
        SocialRun.purchase(me, "R1"); // bought in an earlier session
        // The game signs in silently when it starts and keeps the player's rewards with their download URLs.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        prefs.edit().putString("userEmail", me.email).putString("password", SocialRun.PASSWORD).commit();
        InGameSharedMethods.autoLogin(null);
        SocialRun.waitFor(() -> prefs.contains("userToken"));
        InGameSharedMethods.getUserRewards();
        SocialRun.waitFor(() -> prefs.getString("UplayRewardsDict", "").contains("wallpaper.png"));

        ActivityController<UplayClientActivity> client = SocialRun.openClient(me, "UplayModulesAll");
        SocialRun.tab(client.get(), "win");
        View view = SocialRun.fragment(client.get(), "win").getView();
        ListView list = view.findViewById(android.R.id.list);
        SocialRun.waitFor(() -> list.getAdapter().getCount() == 3);
        ((RadioGroup) view.findViewById(R.id.buttongroup)).check(R.id.option2);
        SocialRun.waitFor(() -> list.getAdapter().getCount() == 2);

        row(list, 0).findViewById(R.id.downloadBtn).performClick();
        assertEquals(client.get().getString(R.string.mob_DownloadableRewardConfirm), SocialRun.dialogMessage());
        AlertDialog confirm = SocialRun.dialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = client.get().getString(R.string.mob_DownloadableRewardAccess);
        SocialRun.waitFor(() -> done.equals(SocialRun.dialogMessage()));
        ShadowContentResolver gallery = shadowOf(client.get().getContentResolver());
        assertTrue(gallery.getInsertStatements().stream()
                .anyMatch(insert -> insert.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())));
    }
}
