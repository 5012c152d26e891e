/*
 * Exercises the player search opened from the friends tab and the Add action on its results.
 * Players are signed up with names sharing a unique tag, and me's relations to them are set up
 * first: a friend, a sent request and a stranger. The search screen in the general activity
 * rejects a badly formed name, trims the typed text, lists matches with their relation and sends a
 * request when Add is tapped. The result handed back to the client carries the added player's id,
 * and the friends tab then reloads. The second test recreates the search screen and checks a fresh
 * search and an Add tapped before the rows are redrawn.
 */
package com.seldato.client.friends;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.services.FriendsService;
import com.uplaysdklib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 5: searching players from the friends tab and adding one. */
@RunWith(RobolectricTestRunner.class)
public class FriendSearchTest {

    @Test
    public void findsPlayersWithTheirRelationAndAddsOne() throws Exception {
        configureSdk();
        // Every player name here starts with this tag, so searching the tag matches these players,
        // while the tag plus "zzz" matches none.
        String tag = unique("k");
        Player me = signUp(unique("me"));
        // pal will be a friend, sent will hold a request from me, and bob has no relation to me.
        Player pal = signUp(tag + "pal"), sent = signUp(tag + "sent"), bob = signUp(tag + "new");
        new FriendsService().requestFriendship(me.tokenBytes, pal.id);
        accept(pal, me);
        new FriendsService().requestFriendship(me.tokenBytes, sent.id);

        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        tab(client.get(), "friends");
        FriendsListFragment friendsTab = fragment(client.get(), "friends");
        View friendsView = friendsTab.getView();
        ListView friends = friendsView.findViewById(android.R.id.list);
        // The friends list holds only pal; the pending request to sent does not count as a friend.
        waitFor(() -> friends.getAdapter().getCount() == 1);
        friendsView.findViewById(R.id.searchBtn).performClick();

        ActivityController<UplayGeneralActivity> general = startedForResult(client.get(), UplayGeneralActivity.class);
        View view = shown(general.get()).getView();
        EditText field = view.findViewById(R.id.searchText);
        ListView results = view.findViewById(R.id.searchResultList);
        // "k!" fails the username format check, so a dialog joins the username label and the
        // wrong-format message with a space.
        enter(field, "k!");
        assertEquals(general.get().getString(R.string.ip_LoginUsername) + " "
                + general.get().getString(R.string.ip_UsernameWrongFormatMessage), dialogMessage());
        dialog().dismiss();

        // The spaces around the text are trimmed from the field itself, as the next assertion
        // reads the field back.
        enter(field, " " + tag + "zzz ");
        assertEquals(tag + "zzz", field.getText().toString());
        // The progress view is waited on too, so the row read is the final answer: one "No
        // results" row without an id for its text.
        waitFor(() -> results.getAdapter().getCount() == 1 && view.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
        assertEquals("No results", text(row(results, 0), View.NO_ID));

        enter(field, tag);
        // The three matches come back in the order pal, sent, new, and the row assertions depend
        // on it.
        waitFor(() -> results.getAdapter().getCount() == 3);
        View palRow = row(results, 0), sentRow = row(results, 1), newRow = row(results, 2);
        assertEquals(pal.name, text(palRow, R.id.friend_item_title));
        // A friend's row hides its request section; a sent request shows "Request sent" and no
        // button; a stranger shows an "Add" button.
        assertEquals(View.GONE, palRow.findViewById(R.id.request_section).getVisibility());
        assertEquals("Request sent", text(sentRow, R.id.friend_status));
        assertEquals(View.GONE, sentRow.findViewById(R.id.acceptBtn).getVisibility());
        assertEquals(View.VISIBLE, newRow.findViewById(R.id.acceptBtn).getVisibility());
        assertEquals("Add", text(newRow, R.id.acceptBtn));

        newRow.findViewById(R.id.acceptBtn).performClick();
        returnResult(client.get(), general.get());
        // After Add, the search screen's result code is expected to be 222.
        assertEquals(222, org.robolectric.Shadows.shadowOf(general.get()).getResultCode());
        // The server's relation for bob and me reaches 2 once the request has been stored.
        waitFor(() -> relation(bob, me) == 2);
        // The client reloads the friends tab: the new request is among the sent ones.
        waitFor(() -> friendsTab.getCurrentFriendsList().stream()
                .anyMatch(entry -> bob.id.equals(entry.get("UbiAccountIdTo")) && Integer.valueOf(1).equals(entry.get("Relation"))));
    }

    @Test
    public void aRecreatedSearchScreenSearchesTheNewTextAndAddsTheTappedPlayer() throws Exception {
        configureSdk();
        String tag = unique("r");
        Player me = signUp(unique("me")), sent = signUp(tag + "sent"), bob = signUp(tag + "new");
        new FriendsService().requestFriendship(me.tokenBytes, sent.id);
        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        tab(client.get(), "friends");
        FriendsListFragment friendsTab = fragment(client.get(), "friends");
        // The search button is pressed only after the tab's first load has filled its list.
        waitFor(() -> friendsTab.getCurrentFriendsList() != null);
        friendsTab.getView().findViewById(R.id.searchBtn).performClick();
        ActivityController<UplayGeneralActivity> general = startedForResult(client.get(), UplayGeneralActivity.class);
        enter(shown(general.get()).getView().findViewById(R.id.searchText), tag + "zzz");
        // The first search, for the tag plus "zzz", gives its one "No results" row before the
        // activity is recreated.
        waitFor(() -> ((ListView) general.get().findViewById(R.id.searchResultList)).getAdapter().getCount() == 1);

        // Rotated: a new search gives the new text's players, with their relations.
        general.recreate();
        View view = shown(general.get()).getView();
        ListView results = view.findViewById(R.id.searchResultList);
        enter(view.findViewById(R.id.searchText), tag);
        // After recreate, the new text's two players come back, with sent's row first.
        waitFor(() -> results.getAdapter().getCount() == 2);
        assertEquals("Request sent", text(row(results, 0), R.id.friend_status));

        // Add tapped, then the rows drawn again before the answer: the tapped player comes back.
        row(results, 1).findViewById(R.id.acceptBtn).performClick();
        // Drawing row 0 again after the tap must not change which player is reported: the
        // friendAdded extra still holds bob's id.
        row(results, 0);
        returnResult(client.get(), general.get());
        assertEquals(bob.id, org.robolectric.Shadows.shadowOf(general.get()).getResultIntent().getStringExtra("friendAdded"));
    }

    /**
     * The search runs on the Enter key, so the helper sets the text and dispatches a single
     * ACTION_DOWN Enter event.
     */
    private static void enter(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }
}
