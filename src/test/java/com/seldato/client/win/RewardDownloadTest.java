/*
 * Checks that a purchased downloadable reward is saved to the device gallery. The player completes
 * an action and buys R1 beforehand. The game's silent sign-in and reward fetch then store a user
 * token, and the rewards with their download URLs, in the SDK's preferences. The client opens on
 * the win tab's reward list, and tapping download and confirming must end with the access message
 * and an insert into the external images store.
 */
package com.seldato.client.win;

import static com.seldato.client.ClientTestSupport.*;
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
        configureSdk();
        Player me = signUp(unique("me"));
        complete(me, "KEY_A2");
        purchase(me, "R1"); // bought in an earlier session
        // The game signs in silently when it starts and keeps the player's rewards with their download URLs.
        remember(me);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        // After remember, autoLogin with a null argument signs the player in and stores userToken,
        // which the next line waits for.
        InGameSharedMethods.autoLogin(null);
        waitFor(() -> prefs.contains("userToken"));
        // The reward fetch runs only after userToken appears, and its result lands under
        // UplayRewardsDict.
        InGameSharedMethods.getUserRewards();
        waitFor(() -> prefs.getString("UplayRewardsDict", "").contains("wallpaper.png"));

        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        tab(client.get(), "win");
        View view = fragment(client.get(), "win").getView();
        ListView list = view.findViewById(android.R.id.list);
        // The default button shows three rows; after switching to option2 there are two.
        waitFor(() -> list.getAdapter().getCount() == 3);
        ((RadioGroup) view.findViewById(R.id.buttongroup)).check(R.id.option2);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Row 0 is the purchased Wallpaper, the row that shows a download button.
        row(list, 0).findViewById(R.id.downloadBtn).performClick();
        assertEquals(client.get().getString(R.string.mob_DownloadableRewardConfirm), dialogMessage());
        AlertDialog confirm = dialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = client.get().getString(R.string.mob_DownloadableRewardAccess);
        // The access message is awaited rather than read at once, because it arrives only when
        // saving ends.
        waitFor(() -> done.equals(dialogMessage()));
        ShadowContentResolver gallery = shadowOf(client.get().getContentResolver());
        // Any insert under the external images URI passes; the file name and columns are not
        // checked.
        assertTrue(gallery.getInsertStatements().stream()
                .anyMatch(insert -> insert.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())));
    }
}
