/*
 * Robolectric tests of the client activity as the game opens it through startUplay, with setUp
 * calling configureSdk to start the local servers and configure the SDK before each test. The
 * first test walks three launches in order: with no active network, with a network but no stored
 * credentials, and with stored credentials. The second checks that the selected tab survives
 * recreation. Replies from background HTTP work land on the main looper, so checks go through
 * waitFor, which runs that looper until the condition holds.
 */
package com.seldato.client;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TabHost;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.seldato.InGameSharedMethods;
import com.seldato.client.login.UplayLoginActivity;
import com.uplaysdklib.R;

@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = configureSdk();
    }

    @Test
    public void openClientOfflineWithoutAndWithStoredCredentials() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so it can be restored once the offline launch is done, because the later launches
        // need a network.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is what makes the client show the network error dialog instead of
        // going on.
        shadowOf(cm).setActiveNetworkInfo(null);
        UplayClientActivity offline = Robolectric.buildActivity(UplayClientActivity.class, startUplay()).setup().get();
        assertEquals(app.getString(R.string.ip_NetworkErrorMessage), dialogMessage());
        pressOk();
        // The OK click finishes the activity, and waitFor runs the main looper until that has
        // happened.
        waitFor(() -> offline.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(online);

        // No stored credentials: the login chooser.
        UplayClientActivity loggedOut = Robolectric.buildActivity(UplayClientActivity.class, startUplay()).setup().get();
        assertEquals(UplayLoginActivity.class.getName(),
                shadowOf(loggedOut).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Stored credentials: auto-login, the tabs, and the units the server counts (an action done offline earlier).
        remember(signUp(unique("host")));
        // Saved before the client opens; the final wait expects the unit text to read "10" once
        // the server has counted it.
        InGameSharedMethods.saveActionKey("KEY_A1");
        UplayClientActivity client = signedInClient();
        TabHost tabs = (TabHost) client.findViewById(android.R.id.tabhost);
        for (String tab : new String[] {"main", "friends", "win", "shop"})
            assertNotNull(tab, shadowOf(tabs).getSpecByTag(tab));
        // The unit_text view is looked for under the window's decor view rather than the content,
        // after asking for the options menu to be rebuilt.
        client.supportInvalidateOptionsMenu();
        waitFor(() -> {
            TextView units = (TextView) client.getWindow().getDecorView().findViewById(R.id.unit_text);
            return units != null && "10".equals(units.getText().toString());
        });
    }

    @Test
    public void aRecreatedClientWithoutTheWinTabShowsTheShopTabAgain() throws Exception {
        // openClient stores the player's credentials and sets the "uplayModule" extra to this
        // module name.
        org.robolectric.android.controller.ActivityController<UplayClientActivity> client =
                openClient(signUp(unique("tabs")), "UplayModulesAllWithoutWin");
        tab(client.get(), "shop");
        // recreate runs the destroy-and-create cycle of a configuration change, and the tab host
        // must exist again before its current tag is read.
        client.recreate();
        waitFor(() -> client.get().findViewById(android.R.id.tabhost) != null);
        assertEquals("shop", ((TabHost) client.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }
}
