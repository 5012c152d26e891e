/*
 * Robolectric tests of the account-creation form, opened from the login chooser as a screen that
 * returns a result. The first test takes one form through its whole flow: per-field errors, the
 * legal line and its terms dialog, a username already taken by an account made beforehand with
 * signUp, a pick from the suggested names, and a final submit. It checks the 666 result code and
 * the stored preferences, then passes the result back through the chooser. The second test checks
 * the form's styling, and that the email field's back listener runs once for one back press and
 * release.
 */
package com.seldato.client.createAccount;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.seldato.client.UplayGeneralActivity;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.general.tos.TOSorPPHelper;
import com.seldato.ui.EditTextView;
import com.uplaysdklib.R;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
    Application app;
    UplayGeneralActivity form;

    @Before
    public void setUp() throws Exception {
        app = configureSdk();
    }

    /**
     * Focus moves here before the text is set because the form checks a field only after focus
     * leaves it. The email and age errors are read only after o_username takes focus.
     */
    private void type(int field, String text) {
        EditText edit = (EditText) form.findViewById(field);
        edit.requestFocus();
        edit.setText(text);
    }

    /**
     * Returns null while the error view is hidden, so text left in a hidden view never counts as a
     * shown error.
     */
    private String error(int id) {
        TextView error = (TextView) form.findViewById(id);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void createAccountChecksFieldsShowsLegalTextsAndServerErrorsThenStoresTheAccount() throws Exception {
        UplayLoginActivity chooser = loginChooser().get();
        waitFor(() -> chooser.findViewById(R.id.createAccountBtn) != null);
        chooser.findViewById(R.id.createAccountBtn).performClick();
        form = startedForResult(chooser, UplayGeneralActivity.class).get();

        // Per-field checks as each field loses focus.
        type(R.id.o_email, "not-an-email");
        type(R.id.o_age, "old");
        // An empty username is typed only to pull focus off the age field, so the age check runs;
        // its own error is not asserted.
        type(R.id.o_username, "");
        assertEquals(app.getString(R.string.mob_ProfileEmailLabel) + " " + app.getString(R.string.ip_EmailWrongFormatMessage),
                error(R.id.o_err_email));
        assertEquals(app.getString(R.string.WelcomeToUplay_Age) + " " + app.getString(R.string.ip_AgeWrongFormatMessage),
                error(R.id.o_err_age));

        // The legal line and the dialog of its terms link, once the texts have come.
        TextView legal = (TextView) form.findViewById(R.id.o_chk_tos_and_policy);
        // The legal line shows the terms label upper-cased.
        assertTrue(legal.getText().toString().contains(app.getString(R.string.mob_Terms_of_Services).toUpperCase()));
        // The clickable spans are read only after the legal opt-ins have loaded, hence the wait
        // first.
        waitFor(() -> TOSorPPHelper.getLegalOptIns() != null);
        TOSorPPHelper.TouchableSpan[] links = ((Spanned) legal.getText()).getSpans(0, legal.length(), TOSorPPHelper.TouchableSpan.class);
        // The first span is marked as the terms link before the click, and the dialog that opens
        // must then carry the terms label as its title.
        links[0].SetIsTermsOfServicesClicked(true);
        links[0].onClick(legal);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.mob_Terms_of_Services).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A taken username: the server's error on the username field with three suggestions to pick.
        String taken = unique("taken");
        // The username is taken through the service before the form submits, so the form's request
        // hits a name already in use.
        signUp(unique("first") + "@mail.example", taken, "secret123");
        String email = unique("new") + "@mail.example";
        type(R.id.o_username, taken);
        type(R.id.o_email, email);
        type(R.id.o_password, "secret123");
        type(R.id.o_confirm_password, "secret123");
        type(R.id.o_age, "25");
        form.findViewById(R.id.o_submit).performClick();
        // The third suggestion button becoming visible shows that the server's reply has arrived.
        // The message is expected to list the taken name followed by 1, 2 and 3.
        waitFor(() -> form.findViewById(R.id.o_username_option3).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.ip_LoginUsername) + " " + app.getString(R.string.ip_UsernameNotAvailableMessage,
                taken + "1", taken + "2", taken + "3"), error(R.id.o_err_username));
        Button option = (Button) form.findViewById(R.id.o_username_option2);
        // Picking the second suggestion must copy its name, the taken name plus "2", into the
        // username field.
        option.performClick();
        assertEquals(taken + "2", ((EditText) form.findViewById(R.id.o_username)).getText().toString());

        // Accepted: the account is stored and the form returns 666 through the chooser.
        form.findViewById(R.id.o_submit).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals(666, shadowOf(form).getResultCode());
        assertEquals(email, app.getSharedPreferences("UPLAY", 0).getString("userEmail", null));
        assertEquals(taken + "2", app.getSharedPreferences("UPLAY", 0).getString("userName", null));
        assertFalse(app.getSharedPreferences("UPLAY", 0).getString("userToken", "").isEmpty());
        // Waits for the form to finish, then delivers its result code and intent to the chooser,
        // which must end with 666 as its own result.
        returnResult(chooser, form);
        assertEquals(666, shadowOf(chooser).getResultCode());
    }

    @Test
    public void formWidgetsTakeTheThemeStylesAndOneBackPressRunsTheListenerOnce() throws Exception {
        UplayLoginActivity chooser = loginChooser().get();
        waitFor(() -> chooser.findViewById(R.id.createAccountBtn) != null);
        chooser.findViewById(R.id.createAccountBtn).performClick();
        form = startedForResult(chooser, UplayGeneralActivity.class).get();

        TextView label = (TextView) form.findViewById(R.id.o_email_lbl);
        // The label must match the text size of a plain TextView built on the form's context,
        // which holds the theme's default.
        assertEquals(new TextView(form).getTextSize(), label.getTextSize(), 0.01f);
        assertNotNull(form.findViewById(R.id.o_username_option1).getBackground());

        // A one-element array lets the lambda count the calls.
        int[] backs = {0};
        EditTextView email = (EditTextView) form.findViewById(R.id.o_email);
        email.setOnBackListener(() -> backs[0]++);
        // Both the key-down and the key-up go through the pre-IME path, yet the listener must run
        // only once.
        email.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        email.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, backs[0]);
    }
}
