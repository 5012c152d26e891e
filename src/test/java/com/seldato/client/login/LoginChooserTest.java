/*
 * Drives the login chooser screen under Robolectric. It checks the labels of the Facebook and
 * create-account buttons, and the intents that each tap starts on the general host activity,
 * including the create-and-link page after a Facebook login of a user who has no account yet. A
 * second case runs with the zh-rCN qualifier, where the Facebook button carries and acts as create
 * account. setUp configures the SDK first and keeps the Application used for preferences and
 * expected strings.
 */
package com.seldato.client.login;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.seldato.client.UplayGeneralActivity;
import com.seldato.client.linkFB.LinkData;
import com.uplaysdklib.R;

@RunWith(RobolectricTestRunner.class)
public class LoginChooserTest {
    /**
     * Application returned by configureSdk; the tests read the SDK's preferences and their
     * expected strings through it.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = configureSdk();
    }

    @Test
    public void chooserOffersFacebookLoginCreateAccountAndInfo() throws Exception {
        UplayLoginActivity chooser = loginChooser().get();
        // findViewById returns null until the layout holding the buttons is in place, so the
        // lookups below wait for it first.
        waitFor(() -> chooser.findViewById(R.id.fbLoginBtn) != null);
        Button fb = (Button) chooser.findViewById(R.id.fbLoginBtn);
        Button create = (Button) chooser.findViewById(R.id.createAccountBtn);
        // The country codes kept under fbswaps, here CN alone, match the locale of the second
        // test, where the buttons swap.
        assertEquals(",CN,", app.getSharedPreferences("UPLAY", 0).getString("fbswaps", null));
        assertEquals(app.getString(R.string.ip_LoginWithFbBtn), fb.getText().toString());
        assertEquals(app.getString(R.string.ip_CreateAccountTitle), create.getText().toString());

        create.performClick();
        // Each tap is checked through the actionState extra of the next activity started on the
        // given class.
        assertEquals("LOAD_CREATE_ACCOUNT", nextStarted(chooser, UplayGeneralActivity.class).getStringExtra("actionState"));

        withText(chooser.findViewById(R.id.fragment_container), app.getString(R.string.ip_InfoTitle)).performClick();
        Intent info = nextStarted(chooser, UplayGeneralActivity.class);
        assertEquals("LOAD_SETTINGS", info.getStringExtra("actionState"));
        // args0 passes loggedOut as the settings screen's first argument.
        assertEquals("loggedOut", info.getStringExtra("args0"));

        // Facebook login of a user with no account yet: the SDK's session is opened from a token (behind
        // Facebook's own login screen), the button runs the rest, and the create-and-link page follows.
        facebookUser("Ana Lopez", unique("ana") + "@mail.example", "05/20/1990");
        fb.performClick();
        Intent link = nextStarted(chooser, UplayGeneralActivity.class);
        assertEquals("LOAD_LINKANDCREATE", link.getStringExtra("actionState"));
        assertEquals("Ana", ((LinkData) link.getSerializableExtra("fbObject")).first_name);
        // The Facebook login leaves an external user token stored in the SDK's preferences.
        assertNotNull(app.getSharedPreferences("UPLAY", 0).getString("externalUserTokenByte", null));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void inACountryWithoutFacebookTheButtonsSwap() throws Exception {
        UplayLoginActivity chooser = loginChooser().get();
        waitFor(() -> chooser.findViewById(R.id.fbLoginBtn) != null);
        Button fb = (Button) chooser.findViewById(R.id.fbLoginBtn);
        // Under zh-rCN the fbLoginBtn view carries the create-account title, and tapping it starts
        // the create-account screen instead of a Facebook login.
        assertEquals(app.getString(R.string.ip_CreateAccountTitle), fb.getText().toString());
        fb.performClick();
        assertEquals("LOAD_CREATE_ACCOUNT", nextStarted(chooser, UplayGeneralActivity.class).getStringExtra("actionState"));
    }
}
