package com.seldato.client.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.seldato.client.SocialRun;
import com.seldato.client.SocialRun.Player;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.client.friends.profile.FriendProfileFragment;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequestSync;
import com.uplaysdklib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: a friend's profile opened from the friends tab, and removing that friend. */
@RunWith(RobolectricTestRunner.class)
public class FriendProfileTest {

    @Test
    public void showsTheFriendAndRemovesThemAfterConfirmation() throws Exception {
        SocialRun.setUp();
        Player me = SocialRun.signUp(SocialRun.unique("me")), amy = SocialRun.signUp(SocialRun.unique("amy"));
        new com.seldato.services.FriendsService().requestFriendship(me.tokenBytes, amy.id);
        SocialRun.accept(amy, me);
        SocialRun.complete(amy, "KEY_A1", "KEY_A2");
        SocialRun.purchase(amy, "R1");
        saveQuote(amy, "Jump%21");

        ActivityController<UplayClientActivity> client = SocialRun.openClient(me, "UplayModulesAll");
        SocialRun.tab(client.get(), "friends");
        View friendsView = SocialRun.fragment(client.get(), "friends").getView();
        ListView list = friendsView.findViewById(android.R.id.list);
        SocialRun.waitFor(() -> list.getAdapter().getCount() == 1 && UplayData.INSTANCE.games != null);
        list.performItemClick(SocialRun.row(list, 0), 0, 0);

        ActivityController<UplayGeneralActivity> general = SocialRun.startedForResult(client.get(), UplayGeneralActivity.class);
        View view = SocialRun.<FriendProfileFragment>shown(general.get()).getView();
        SocialRun.waitFor(() -> text(view, R.id.rewTitleLbl).equals("Wallpaper"));
        assertEquals(amy.name, text(view, R.id.usernameLbl));
        assertEquals("Jump!", text(view, R.id.quoteLbl));
        assertEquals("2", text(view, R.id.actLbl));
        assertEquals("1", text(view, R.id.rewLbl));
        assertEquals("1", text(view, R.id.gameLbl));
        assertEquals("Trials Frontier", text(view, R.id.gameTitleLbl));
        assertTrue(text(view, R.id.gameDescLbl).endsWith(" ago"));
        assertEquals("Backflip", text(view, R.id.actTitleLbl));
        assertEquals("Trials Frontier", text(view, R.id.rewDescLbl));

        view.findViewById(R.id.removeFriendBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(general.get().getString(R.string.ip_Unfriend), String.valueOf(org.robolectric.Shadows.shadowOf(confirm).getMessage()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SocialRun.returnResult(client.get(), general.get());
        SocialRun.waitFor(() -> list.getAdapter().getCount() == 0 && SocialRun.relation(amy, me) == 0);
        assertEquals(View.VISIBLE, friendsView.findViewById(R.id.internalFrame).getVisibility());
    }

    /** The friend's own client saves a quote (URL-encoded, as the profile screen sends it). */
    private static void saveQuote(Player player, String encoded) {
        HttpRequestSync request = new HttpRequestSync(UplayData.INSTANCE.generalServiceUrl + player.id + "/Profile");
        request.setmHttpMethod("POST");
        request.setHttpHeader("Content-Type", "text/xml");
        request.setHttpHeader("Token", player.token);
        request.setmRequestBody("<ArrayOfUserProfileData><UserProfileData><Field>Quote</Field><Value>" + encoded
                + "</Value></UserProfileData></ArrayOfUserProfileData>");
        request.doInBackground();
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
