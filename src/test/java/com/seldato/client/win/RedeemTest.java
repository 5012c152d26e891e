/*
 * Covers spending units on a reward from the win tab. A new player completes two actions for 50
 * units, opens the client and switches the win tab's button group to the reward list. The test
 * redeems Red bike for 40 and checks the balance, the unit bar and the row state. It then finds
 * that the 10 units left can't buy the other reward, and that the profile tab reloads with the new
 * counts.
 */
package com.seldato.client.win;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import com.seldato.client.UplayClientActivity;
import com.seldato.general.UplayData;
import com.uplaysdklib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 7: redeeming a reward with units in the win tab, and the profile reloaded after it. */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

    @Test
    public void redeemsARewardAndLowersTheBalance() throws Exception {
        configureSdk();
        Player me = signUp(unique("me"));
        // KEY_A2 and KEY_A3 give 20 + 30 = 50 units, the count checked below.
        complete(me, "KEY_A2", "KEY_A3");

        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        View profile = fragment(client.get(), "main").getView();
        waitFor(() -> text(profile, R.id.actTitleLbl).equals("Gold medal"));
        assertEquals("50", text(profile, R.id.countLbl));
        tab(client.get(), "win");
        View view = fragment(client.get(), "win").getView();
        ListView list = view.findViewById(android.R.id.list);
        // The default button shows three rows; option2 switches the list to the two rewards.
        waitFor(() -> list.getAdapter().getCount() == 3);
        ((RadioGroup) view.findViewById(R.id.buttongroup)).check(R.id.option2);
        waitFor(() -> list.getAdapter().getCount() == 2);

        row(list, 1).findViewById(R.id.redeemBtn).performClick();
        // The confirmation names the price and the balance, 40 of 50, which leaves 10.
        assertEquals("Redeem Red bike?\nIt costs 40 units; you have 50.", dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The balance is held as a string in the shared UplayData instance, so the wait compares
        // text.
        waitFor(() -> "10".equals(UplayData.INSTANCE.accountBalance));
        assertEquals(client.get().getString(R.string.ip_RewardAlreadyPurchasedUnlockMessageInGame), dialogMessage());
        dialog().dismiss();
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.completed_section).getVisibility());
        // mIsProfileChanged marks the profile for reloading, which the return to the main tab
        // below bears out.
        assertTrue(UplayData.INSTANCE.mIsProfileChanged);
        View bar = client.get().getWindow().getDecorView();
        // The unit bar belongs to the window's decor view, outside the win fragment.
        assertEquals("10", text(bar, R.id.unit_text));

        // Not enough units left for the other one.
        row(list, 0).findViewById(R.id.redeemBtn).performClick();
        // Row 0 costs more than the 10 units left, so a not-enough-units dialog with its own title
        // appears instead of a confirmation.
        assertEquals(client.get().getString(R.string.Reward_Notenoughunits), dialogMessage());
        assertEquals(client.get().getString(R.string.ip_NotEnoughUnitsTitle), String.valueOf(shadowOf(dialog()).getTitle()));
        dialog().dismiss();

        // Back on the profile tab, the profile is loaded again.
        tab(client.get(), "main");
        // Once the reload finishes, rewTitleLbl shows the redeemed reward and rewLbl goes from 0/4
        // to 1/4.
        waitFor(() -> text(profile, R.id.rewTitleLbl).equals("Red bike"));
        assertEquals("10", text(profile, R.id.countLbl));
        assertEquals("1/4", text(profile, R.id.rewLbl));
    }
}
