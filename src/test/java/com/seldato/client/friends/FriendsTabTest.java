/*
 * Checks the client's friends tab against live server state. Each test signs up a fresh "me" and
 * opens the client with all modules; other players then become friends, send requests or receive
 * them through FriendsService. The first test sees the empty state, uses a pause and resume to
 * make the tab fetch again, and checks both the Friends and the Requests views. The second
 * accepts, declines and cancels from the Requests view and waits on the server's relation after
 * each. Buttons in the Requests view are found by ids built from 10000 or 20000 plus the row's
 * position.
 */
package com.seldato.client.friends;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import com.seldato.client.UplayClientActivity;
import com.seldato.services.FriendsService;
import com.seldato.services.WinService;
import com.uplaysdklib.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 and 3: the client's friends tab, its requests and the answers to them. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {
    /**
     * me is signed up anew before each test, so no relation carries over between tests.
     */
    Player me;

    @Before
    public void setUp() throws Exception {
        configureSdk();
        me = signUp(unique("me"));
    }

    @Test
    public void listsFriendsAndRequestsAndPollsForChanges() throws Exception {
        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        tab(client.get(), "friends");
        FriendsListFragment friends = fragment(client.get(), "friends");
        View view = friends.getView();
        // With no friends yet, the internalFrame view shows and the list stays hidden.
        waitFor(() -> view.findViewById(R.id.internalFrame).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(android.R.id.list).getVisibility());

        // Others answer and ask while the tab is up: a friend who plays a game, a received and a sent request.
        Player amy = signUp(unique("amy")), ann = signUp(unique("ann"));
        Player bob = signUp(unique("bob"));
        new FriendsService().requestFriendship(me.tokenBytes, amy.id);
        accept(amy, me);
        // After this call made as amy, her row is expected to show "Bike Game" and a visit time in
        // minutes.
        new WinService("ANDROID", "TFR").getWinData("Actions", amy.id, amy.token, true, false);
        new FriendsService().requestFriendship(ann.tokenBytes, me.id);
        new FriendsService().requestFriendship(me.tokenBytes, bob.id);

        // Coming back to the tab polls the server again.
        client.pause().resume();
        ListView list = view.findViewById(android.R.id.list);
        // The Friends view lists only amy; ann's and bob's requests do not show there.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        View amyRow = row(list, 0);
        assertEquals(amy.name, text(amyRow, R.id.friend_item_title));
        assertEquals("Bike Game", text(amyRow, R.id.list_item_description));
        // The visit time may read "1 minute ago" or any number of minutes, since the test's run
        // time varies.
        assertTrue(text(amyRow, R.id.list_item_visit).matches("1 minute ago|\\d+ minutes ago"));
        assertEquals(View.GONE, amyRow.findViewById(R.id.request_section).getVisibility());
        // The Requests label counts only received requests: ann's gives "Requests (1)" though
        // bob's sent request is pending too.
        waitFor(() -> text(view, R.id.option2).equals("Requests (1)"));

        ((RadioGroup) view.findViewById(R.id.buttongroup)).check(R.id.option2);
        // Four rows: a "Requests received" header, ann, a "Request sent" header, then bob.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Requests received", text(row(list, 0), android.view.View.NO_ID));
        View annRow = row(list, 1), bobRow = row(list, 3);
        assertEquals(ann.name, text(annRow, R.id.friend_item_title));
        // Position 1 gives the accept button id 10001 and the second button id 10000 more, 20001.
        assertEquals(View.VISIBLE, annRow.findViewById(10000 + 1).getVisibility()); // accept, its id tells the row
        assertEquals("Decline", text(annRow, 20000 + 1));
        assertEquals("Request sent", text(row(list, 2), android.view.View.NO_ID));
        assertEquals(bob.name, text(bobRow, R.id.friend_item_title));
        // For bob's sent request at position 3, the accept button 10003 is hidden and button 20003
        // reads "Cancel".
        assertEquals(View.GONE, bobRow.findViewById(10000 + 3).getVisibility());
        assertEquals("Cancel", text(bobRow, 20000 + 3));
    }

    @Test
    public void acceptsDeclinesAndCancelsRequests() throws Exception {
        Player ann = signUp(unique("ann")), cid = signUp(unique("cid"));
        Player bob = signUp(unique("bob"));
        new FriendsService().requestFriendship(ann.tokenBytes, me.id);
        new FriendsService().requestFriendship(cid.tokenBytes, me.id);
        new FriendsService().requestFriendship(me.tokenBytes, bob.id);
        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        tab(client.get(), "friends");
        View view = fragment(client.get(), "friends").getView();
        ListView list = view.findViewById(android.R.id.list);
        // Two received requests, from ann and cid, give "Requests (2)"; bob's sent one is not
        // counted.
        waitFor(() -> text(view, R.id.option2).equals("Requests (2)"));
        ((RadioGroup) view.findViewById(R.id.buttongroup)).check(R.id.option2);

        // ann is at position 1, so her accept button has id 10001; the server's relation then
        // reaches 3.
        row(list, 1).findViewById(10000 + 1).performClick(); // accept ann's request
        waitFor(() -> relation(ann, me) == 3);
        waitFor(() -> text(view, R.id.option2).equals("Requests (1)"));
        // With ann accepted, cid's request now sits at position 1, so 20001 declines it.
        row(list, 1).findViewById(20000 + 1).performClick(); // decline cid's
        waitFor(() -> relation(cid, me) == 0);
        row(list, 3).findViewById(20000 + 3).performClick(); // cancel the one sent to bob
        waitFor(() -> relation(bob, me) == 0);

        // With no request left, the view still has four rows, and the entries at positions 1 and 3
        // are null.
        waitFor(() -> list.getAdapter().getCount() == 4 && list.getAdapter().getItem(1) == null
                && list.getAdapter().getItem(3) == null);
        // The label loses its count once no received request remains.
        assertEquals("Requests", text(view, R.id.option2));
        ((RadioGroup) view.findViewById(R.id.buttongroup)).check(R.id.option1);
        // The Friends view now holds ann, the one accepted request.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(ann.name, text(row(list, 0), R.id.friend_item_title));
    }
}
