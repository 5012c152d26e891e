/*
 * Walks the client's action bar menu through the screens it opens on the general host activity.
 * These are units history, the settings list with about, credits, FAQ, problem report and logout,
 * and friend search from the friends tab. Menu choices go through the window's options panel as a
 * tap does, and each opened screen is built from the intent its opener started for a result.
 * Helpers find the list, web view or first text view in a host screen. Logout must clear the user
 * token, finish settings and then the client, and send one UplayDidClose local broadcast.
 */
package com.seldato.general;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.seldato.InGameSharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.UplayGeneralActivity;
import com.uplaysdklib.R;

@RunWith(RobolectricTestRunner.class)
public class GeneralHostTest {
    /**
     * Application from configureSdk, used for strings, resources, preferences and the local
     * broadcast manager.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = configureSdk();
    }

    /** Chooses an item of the client's action bar menu as a tap on it does. */
    private static void menu(UplayClientActivity client, int id) throws Exception {
        // performPanelIdentifierAction on the options panel delivers the item as a tap on it
        // would; the item id picks the screen.
        client.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        waitFor(() -> true);
    }

    private UplayGeneralActivity open(android.app.Activity from) throws Exception {
        // Builds the activity that the opener last started for a result, so each call must follow
        // the tap that started it.
        return startedForResult(from, UplayGeneralActivity.class).get();
    }

    private static ListView list(UplayGeneralActivity host) throws Exception {
        // The list is there only once the host's fragment is in place; before that findViewById
        // returns null.
        waitFor(() -> host.findViewById(android.R.id.list) != null);
        return (ListView) host.findViewById(android.R.id.list);
    }

    /**
     * Depth-first search of a view tree for its first WebView, returning null when there is none;
     * the credits and report pages nest theirs inside the fragment container.
     */
    private static WebView webView(android.view.View root) {
        if (root instanceof WebView)
            return (WebView) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                WebView found = webView(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void actionBarOpensUnitsHistorySettingsScreensFriendSearchAndCloses() throws Exception {
        // The key saved before login is the entry the units history must list.
        InGameSharedMethods.saveActionKey("KEY_A2");
        UplayClientActivity client = loggedInClient();
        List<String> broadcasts = new ArrayList<>();
        // The receiver collects the actions of UplayDidClose broadcasts; the test expects exactly
        // one after logout.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("UplayDidClose"));

        // Units history: the action key done before the login, as the server lists it.
        menu(client, R.id.unitsHistory);
        UplayGeneralActivity history = open(client);
        ListView rows = list(history);
        // The adapter may be set after the list appears, so the wait checks for null before
        // counting.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // getView with no recycled view inflates row 0, so its title can be read without laying
        // out the list.
        TextView title = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_item_title);
        assertEquals("Backflip", title.getText().toString());

        // Settings: about, credits (no text selection), FAQ and an answer, report a problem.
        menu(client, R.id.settings);
        UplayGeneralActivity settings = open(client);
        ListView items = list(settings);
        // Five entries in order: about, credits, FAQ, report a problem and logout; the indexes
        // below rely on that order.
        assertEquals(5, items.getAdapter().getCount());
        items.getAdapter().getView(0, null, items).performClick();
        // Each item tap starts a new host from settings, so open(settings) returns that new
        // screen.
        assertEquals(app.getString(R.string.ip_AboutText), textOf(open(settings)));
        items.getAdapter().getView(1, null, items).performClick();
        UplayGeneralActivity credits = open(settings);
        WebView creditsPage = webView(credits.findViewById(R.id.fragment_container));
        assertEquals(UplayData.INSTANCE.creditsUrlString, shadowOf(creditsPage).getLastLoadedUrl());
        // Long click is off on the credits page, which keeps text selection away from it.
        assertFalse(creditsPage.isLongClickable());
        items.getAdapter().getView(2, null, items).performClick();
        ListView questions = list(open(settings));
        assertEquals(app.getResources().getStringArray(R.array.faq_questions).length, questions.getAdapter().getCount());
        // Position 1 opens the second answer, which is taken from faq_answers at the same index as
        // its question.
        questions.performItemClick(questions.getAdapter().getView(1, null, questions), 1, 1);
        UplayGeneralActivity answer = open(settings);
        assertTrue(textOf(answer).endsWith(app.getResources().getStringArray(R.array.faq_answers)[1]));
        items.getAdapter().getView(3, null, items).performClick();
        String report = shadowOf(webView(open(settings).findViewById(R.id.fragment_container))).getLastLoadedUrl();
        assertTrue(report, report.startsWith(UplayData.INSTANCE.loginWebUrl + "UplaySupport.aspx?genomeId=GENOME&t="));
        assertTrue(report, report.contains("&nextUrl=http%3a%2f%2f"));

        // Friend search from the friends tab.
        ((TabHost) client.findViewById(android.R.id.tabhost)).setCurrentTabByTag("friends");
        // The search item is chosen only after the friends fragment is attached.
        waitFor(() -> client.getSupportFragmentManager().findFragmentById(R.id.tabfriends) != null);
        menu(client, R.id.searchSubMenu);
        assertEquals("LOAD_SEARCHFRIENDS", nextStarted(client, UplayGeneralActivity.class).getStringExtra("actionState"));

        // Logout after confirmation closes settings and the client.
        items.getAdapter().getView(4, null, items).performClick();
        assertEquals(app.getString(R.string.ip_ConfirmLogout), dialogMessage());
        pressOk();
        waitFor(() -> settings.isFinishing());
        assertNull(app.getSharedPreferences("UPLAY", 0).getString("userToken", null));
        // returnResult hands settings' result to the client, which then finishes too.
        returnResult(client, settings);
        assertTrue(client.isFinishing());
        waitFor(() -> broadcasts.size() == 1);
    }

    /** The text of the first text view of the host's screen. */
    private static String textOf(UplayGeneralActivity host) {
        android.view.View content = host.findViewById(R.id.fragment_container);
        while (content instanceof android.view.ViewGroup && ((android.view.ViewGroup) content).getChildCount() > 0)
            content = ((android.view.ViewGroup) content).getChildAt(0);
        return content instanceof TextView ? ((TextView) content).getText().toString() : null;
    }
}
