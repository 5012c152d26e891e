/*
 * Drives a friend's profile end to end under Robolectric. Two fresh players are made friends, and
 * the friend is given completed steps, a purchase and a quote on the server before the client
 * opens. Tapping the friend's row in the friends tab starts the general activity for a result, and
 * that activity shows the profile. The first test checks the profile's labels, removes the friend
 * through the confirmation dialog and hands the result back to the client so its list empties. The
 * second recreates the profile screen before it has loaded and checks what the restored screen
 * shows.
 */
package com.seldato.client.friends;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.UplayGeneralActivity;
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
        configureSdk();
        Player me = signUp(unique("me")), amy = signUp(unique("amy"));
        // me asks amy and amy accepts, so both sides hold the friendship before any screen opens.
        new com.seldato.services.FriendsService().requestFriendship(me.tokenBytes, amy.id);
        accept(amy, me);
        // Two completed keys and one purchase are what the test expects to read back as "2" steps
        // and "1" reward on the profile.
        complete(amy, "KEY_A1", "KEY_A2");
        purchase(amy, "R1");
        // The quote is stored URL-encoded, so the profile passes only if it shows it decoded as
        // "Jump!".
        saveQuote(amy, "Jump%21");

        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        tab(client.get(), "friends");
        View friendsView = fragment(client.get(), "friends").getView();
        ListView list = friendsView.findViewById(android.R.id.list);
        // The row is tapped only once the single friend row and the shared games data on UplayData
        // are both present.
        waitFor(() -> list.getAdapter().getCount() == 1 && UplayData.INSTANCE.games != null);
        list.performItemClick(row(list, 0), 0, 0);

        // startedForResult picks up the general activity the client launched for a result, so that
        // returnResult can later deliver its result back to the client.
        ActivityController<UplayGeneralActivity> general = startedForResult(client.get(), UplayGeneralActivity.class);
        View view = shown(general.get()).getView();
        // The reward title is the label waited on; once it reads "Wallpaper", the other labels are
        // asserted without waiting.
        waitFor(() -> text(view, R.id.rewTitleLbl).equals("Wallpaper"));
        assertEquals(amy.name, text(view, R.id.usernameLbl));
        assertEquals("Jump!", text(view, R.id.quoteLbl));
        assertEquals("2", text(view, R.id.actLbl));
        assertEquals("1", text(view, R.id.rewLbl));
        assertEquals("1", text(view, R.id.gameLbl));
        assertEquals("Bike Game", text(view, R.id.gameTitleLbl));
        // The game's time is relative to now, so only its " ago" suffix is fixed.
        assertTrue(text(view, R.id.gameDescLbl).endsWith(" ago"));
        assertEquals("Backflip", text(view, R.id.actTitleLbl));
        assertEquals("Bike Game", text(view, R.id.rewDescLbl));

        view.findViewById(R.id.removeFriendBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text must be the ip_Unfriend string, read through the dialog's shadow.
        assertEquals(general.get().getString(R.string.ip_Unfriend), String.valueOf(org.robolectric.Shadows.shadowOf(confirm).getMessage()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen closes without waiting for the removal's answer: the list reloads once the server has it.
        waitFor(() -> relation(amy, me) == 0);
        // Once the general activity's result reaches the client, its list must drop to zero rows
        // and the internalFrame view must be shown in its place.
        returnResult(client.get(), general.get());
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, friendsView.findViewById(R.id.internalFrame).getVisibility());
    }

    @Test
    public void aRecreatedProfileScreenKeepsOneFragmentAndTheFriendsLastGame() throws Exception {
        configureSdk();
        Player me = signUp(unique("me")), amy = signUp(unique("amy"));
        new com.seldato.services.FriendsService().requestFriendship(me.tokenBytes, amy.id);
        accept(amy, me);
        // With only one completed key, the last step the profile can show is "First jump".
        complete(amy, "KEY_A1");
        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        tab(client.get(), "friends");
        ListView list = fragment(client.get(), "friends").getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1 && UplayData.INSTANCE.games != null);
        list.performItemClick(row(list, 0), 0, 0);

        // Rotated before the last step has loaded: the restored screen alone, and the last game from the friend's profile.
        ActivityController<UplayGeneralActivity> general = startedForResult(client.get(), UplayGeneralActivity.class);
        // The activity is recreated at once, before the profile's requests have answered.
        general.recreate();
        View view = shown(general.get()).getView();
        waitFor(() -> text(view, R.id.actTitleLbl).equals("First jump"));
        assertEquals("Bike Game", text(view, R.id.gameTitleLbl));
        // Exactly one child in fragment_container: a second fragment added on restore would make
        // this count 2.
        assertEquals(1, ((android.view.ViewGroup) general.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    /** The friend's own client saves a quote (URL-encoded, as the profile screen sends it). */
    private static void saveQuote(Player player, String encoded) {
        // The request targets generalServiceUrl followed by the player's id and "/Profile", sent
        // as the friend with the friend's own token.
        HttpRequestSync request = new HttpRequestSync(UplayData.INSTANCE.generalServiceUrl + player.id + "/Profile");
        request.setmHttpMethod("POST");
        request.setHttpHeader("Content-Type", "text/xml");
        request.setHttpHeader("Token", player.token);
        // The body is an XML array holding a single Quote field; the value is put in exactly as
        // passed, so callers pass it already encoded.
        request.setmRequestBody("<ArrayOfUserProfileData><UserProfileData><Field>Quote</Field><Value>" + encoded
                + "</Value></UserProfileData></ArrayOfUserProfileData>");
        // doInBackground runs on the test thread, so the quote is stored before the method returns
        // and before the client opens.
        request.doInBackground();
    }
}
