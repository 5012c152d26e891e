/*
 * Verifies how the win tab lists actions and rewards, and their states. With KEY_A1 and KEY_A2
 * done and R1 bought, the default list has three rows. The test checks their done and open
 * sections, value and icon, along with the 10-unit balance in the action bar. option2 switches to
 * the two rewards: one bought, with a download button, and one on offer, with a redeem button and
 * its price.
 */
package com.seldato.client.win;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import com.seldato.client.UplayClientActivity;
import com.uplaysdklib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 6: the client's win tab, actions and rewards. */
@RunWith(RobolectricTestRunner.class)
public class WinTabTest {

    @Test
    public void listsActionsAndRewardsWithTheirStates() throws Exception {
        configureSdk();
        Player me = signUp(unique("me"));
        complete(me, "KEY_A1", "KEY_A2");
        purchase(me, "R1");

        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        tab(client.get(), "win");
        View view = fragment(client.get(), "win").getView();
        ListView list = view.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Rows 1 and 2 are the actions Backflip, done, and Gold medal, still open; row 0 is not
        // checked.
        View done = row(list, 1), open = row(list, 2);
        assertEquals("Backflip", text(done, R.id.list_item_title));
        assertEquals(View.VISIBLE, done.findViewById(R.id.completed_section).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.noncompleted_section).getVisibility());
        assertEquals("Gold medal", text(open, R.id.list_item_title));
        assertEquals(View.VISIBLE, open.findViewById(R.id.noncompleted_section).getVisibility());
        // An open action shows its unit value, 30, and hides the redeem button.
        assertEquals("30", text(open, R.id.list_item_value));
        assertEquals(View.GONE, open.findViewById(R.id.redeemBtn).getVisibility());
        ImageView icon = open.findViewById(R.id.list_icon);
        // The wait ends once a bitmap has been set on the row icon.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        View bar = client.get().getWindow().getDecorView();
        // The bar may not be inflated yet, so the wait checks that unit_text exists before reading
        // it.
        waitFor(() -> bar.findViewById(R.id.unit_text) != null && text(bar, R.id.unit_text).equals("10"));

        ((RadioGroup) view.findViewById(R.id.buttongroup)).check(R.id.option2);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View bought = row(list, 0), offered = row(list, 1);
        assertEquals("Wallpaper", text(bought, R.id.list_item_title));
        assertEquals(View.VISIBLE, bought.findViewById(R.id.completed_section).getVisibility());
        assertEquals(View.VISIBLE, bought.findViewById(R.id.downloadBtn).getVisibility());
        assertEquals("Red bike", text(offered, R.id.list_item_title));
        assertEquals(View.VISIBLE, offered.findViewById(R.id.redeemBtn).getVisibility());
        assertEquals("40", text(offered, R.id.list_item_value));

        // Tapping the bought reward's row, rather than its button, shows the already-purchased
        // download message.
        list.performItemClick(bought, 0, 0);
        assertEquals(client.get().getString(R.string.ip_RewardAlreadyPurchasedDownloadMessageInGame), dialogMessage());
    }
}
