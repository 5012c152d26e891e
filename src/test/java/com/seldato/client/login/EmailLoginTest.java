/*
 * Tests the email login screen reached from the login chooser. The login helper fills both fields,
 * presses login and returns the dialog message shown, or null when the screen finishes instead.
 * The test goes through an empty field, bad formats and a wrong password before a good sign-in,
 * and between them opens the forgot-password page in the general activity and checks the URL its
 * web view loaded. A good login finishes the screen with 311 and stores the email, and passing
 * that result back finishes the chooser with the same code.
 */
package com.seldato.client.login;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.seldato.client.UplayGeneralActivity;
import com.uplaysdklib.R;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = configureSdk();
    }

    /**
     * Pressing OK on a message clears the dialog, so the next call starts with none showing.
     */
    private String login(UplayLoginScreenActivity screen, String email, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.usernameTxt)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordTxt)).setText(password);
        screen.findViewById(R.id.loginBtn).performClick();
        if (dialogMessage() == null) // a valid form waits for the server behind the loading background
            assertEquals(android.view.View.INVISIBLE, screen.findViewById(R.id.loginFrm).getVisibility());
        // Waits for either outcome: a message dialog or the screen finishing.
        waitFor(() -> dialogMessage() != null || screen.isFinishing());
        String message = dialogMessage();
        if (message != null)
            pressOk();
        return message;
    }

    @Test
    public void emailLoginChecksFieldsAndCredentialsThenReturnsToTheClient() throws Exception {
        UplayLoginActivity chooser = loginChooser().get();
        waitFor(() -> chooser.findViewById(R.id.fbLoginBtn) != null);
        // The email option has no id in use here and is found by its text in the chooser's
        // fragment container.
        withText(chooser.findViewById(R.id.fragment_container), app.getString(R.string.ip_LoginEmail)).performClick();
        UplayLoginScreenActivity screen = startedForResult(chooser, UplayLoginScreenActivity.class).get();

        String email = unique("mail") + "@mail.example";
        signUp(email, unique("mail"), "secret123");
        String empty = app.getString(R.string.ip_LoginEmail) + " " + app.getString(R.string.ip_FieldIsEmptyMessage);
        // Each badly formed input is caught on the form, giving the field's label, a space and the
        // matching message.
        assertEquals(empty, login(screen, "", "secret123"));
        assertEquals(app.getString(R.string.ip_LoginPassword) + " " + app.getString(R.string.ip_PasswordWrongFormatMessage),
                login(screen, email, "abc"));
        assertEquals(app.getString(R.string.ip_LoginEmail) + " " + app.getString(R.string.ip_EmailWrongFormatMessage),
                login(screen, "not-an-email", "secret123"));
        // A well-formed but wrong password gets the credentials message, and the form shows again
        // afterwards.
        assertEquals(app.getString(R.string.ip_WrongCredentialsErrorMessage), login(screen, email, "wrong-one"));
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.loginFrm).getVisibility());

        // Forgot password: the web page in the general host.
        withText(screen.findViewById(R.id.fragment_container), app.getString(R.string.ip_ForgotPassword)).performClick();
        Intent forgot = nextStarted(screen, UplayGeneralActivity.class);
        UplayGeneralActivity page = Robolectric.buildActivity(UplayGeneralActivity.class, forgot).setup().get();
        WebView web = firstWebView(page.findViewById(R.id.fragment_container));
        // The page's web view must have loaded the forgot-password URL, checked by its prefix up
        // to the genomeId parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://secure.example/register/Mobile/ForgotPassword.aspx?genomeId=GENOME"));

        // null means no dialog appeared, so the screen finished as signed in.
        assertNull(login(screen, email, "secret123"));
        assertEquals(311, shadowOf(screen).getResultCode());
        assertEquals(email, app.getSharedPreferences("UPLAY", 0).getString("userEmail", null));
        // Once the screen's result reaches the chooser, the chooser finishes with the same 311.
        returnResult(chooser, screen);
        assertTrue(chooser.isFinishing());
        assertEquals(311, shadowOf(chooser).getResultCode());
    }

    /**
     * Depth-first: returns the first WebView met in child order, or null when the tree has none.
     */
    static WebView firstWebView(android.view.View root) {
        if (root instanceof WebView)
            return (WebView) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                WebView found = firstWebView(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
