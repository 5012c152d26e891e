/*
 * Runs Facebook sign-in from the login chooser and checks where it branches. A Facebook user whose
 * email belongs to an account reaches the link page (LOAD_LINKACCOUNT); a new email with a
 * birthday creates and links at once (LOAD_LINKANDCREATE); the sign-up form (LOAD_LINKNEW) takes
 * its email and name from the Facebook data. Each screen is a general activity chosen by its
 * actionState extra; on success it finishes with a result code and stores the user in the "UPLAY"
 * shared preferences, which prefs reads back. Several tests recreate the activity mid-flow, and
 * account() fetches the stored account to check what was sent.
 */
package com.seldato.client.linkFB;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.seldato.client.UplayGeneralActivity;
import com.seldato.client.login.UplayLoginActivity;
import com.uplaysdklib.R;

@RunWith(RobolectricTestRunner.class)
public class FacebookLinkTest {
    /**
     * Set in setUp from configureSdk and used for strings and shared preferences.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = configureSdk();
    }

    /** Facebook login from the login chooser (the session opened behind Facebook's own screen). */
    private Intent facebookLogin(UplayLoginActivity chooser) throws Exception {
        // The click happens only once the Facebook button exists; the intent returned is the next
        // general activity the chooser starts, and its actionState tells the branch.
        waitFor(() -> chooser.findViewById(R.id.fbLoginBtn) != null);
        chooser.findViewById(R.id.fbLoginBtn).performClick();
        return nextStarted(chooser, UplayGeneralActivity.class);
    }

    private String prefs(String key) {
        // Mode 0 is private; a missing key gives null, which the tests use both to assert on and
        // to wait for a token.
        return app.getSharedPreferences("UPLAY", 0).getString(key, null);
    }

    @Test
    public void linkToAnExistingAccountThenFacebookLoginSignsIn() throws Exception {
        // The account is signed up with this email first, so the Facebook user with the same email
        // is sent to the link page.
        String email = unique("bea") + "@mail.example";
        String username = unique("bea");
        signUp(email, username, "secret123");
        String facebookId = facebookUser("Bea Link", email, "01/02/1991");
        UplayLoginActivity chooser = loginChooser().get();
        Intent intent = facebookLogin(chooser);
        assertEquals("LOAD_LINKACCOUNT", intent.getStringExtra("actionState"));
        UplayGeneralActivity page = Robolectric.buildActivity(UplayGeneralActivity.class, intent).setup().get();
        // The link page is ready once its description shows; its title welcomes the existing
        // account's username.
        waitFor(() -> app.getString(R.string.ip_LinkExistingDesc).equals(((TextView) page.findViewById(R.id.link_desc)).getText().toString()));
        assertEquals(app.getString(R.string.ip_Welcome) + " " + username, ((TextView) page.findViewById(R.id.link_title)).getText().toString());
        ((EditText) page.findViewById(R.id.link_password)).setText("secret123");
        page.findViewById(R.id.link_go).performClick();
        waitFor(() -> page.isFinishing());
        // Linking with the right password finishes with 311 and stores the account's email.
        assertEquals(311, shadowOf(page).getResultCode());
        assertEquals(email, prefs("userEmail"));

        // Linked now: the next Facebook login, with a new token, signs straight in.
        app.getSharedPreferences("UPLAY", 0).edit().clear().commit();
        // Preferences were cleared, so only the link stored on the server can let the new Facebook
        // token sign in.
        facebookSignInAgain(facebookId);
        UplayLoginActivity again = loginChooser().get();
        waitFor(() -> again.findViewById(R.id.fbLoginBtn) != null);
        again.findViewById(R.id.fbLoginBtn).performClick();
        waitFor(() -> again.isFinishing());
        // This time the chooser finishes itself with 126 and a non-empty user token, without
        // starting a link page.
        assertEquals(126, shadowOf(again).getResultCode());
        assertFalse(prefs("userToken").isEmpty());

        // And the client, with only the Facebook token stored, signs in by it and shows its tabs.
        String token = prefs("fbAccessToken");
        // Everything is cleared except fbAccessToken, so signedInClient must obtain a user token
        // from the Facebook token alone.
        app.getSharedPreferences("UPLAY", 0).edit().clear().putString("fbAccessToken", token).commit();
        signedInClient();
        assertFalse(prefs("userToken").isEmpty());
    }

    /** The signed-in account as the profile service gives it. */
    private String account() {
        // A GET to generalServiceUrl plus the stored userGUID, sent with the stored token; the
        // reply comes back as text, which the tests search.
        com.seldato.httpservices.HttpRequestSync request = new com.seldato.httpservices.HttpRequestSync(
                com.seldato.general.UplayData.INSTANCE.generalServiceUrl + prefs("userGUID"));
        request.setmHttpMethod("GET");
        request.setHttpHeader("Token", prefs("userToken"));
        return request.doInBackground();
    }

    @Test
    public void recreatedLinkScreensKeepTheFacebookDataAndAnEmptyBirthdayIsTheFirstOfJanuary() throws Exception {
        String email = unique("eli") + "@mail.example", username = unique("eli");
        signUp(email, username, "secret123");
        facebookUser("Eli Link", email, "01/02/1991");
        org.robolectric.android.controller.ActivityController<UplayGeneralActivity> link =
                Robolectric.buildActivity(UplayGeneralActivity.class, facebookLogin(loginChooser().get())).setup();
        // The link page is waited on before recreate and again after it, so the restored page must
        // rebuild the same description and welcome from the Facebook data.
        waitFor(() -> app.getString(R.string.ip_LinkExistingDesc).equals(((TextView) link.get().findViewById(R.id.link_desc)).getText().toString()));
        link.recreate();
        waitFor(() -> app.getString(R.string.ip_LinkExistingDesc).equals(((TextView) link.get().findViewById(R.id.link_desc)).getText().toString()));
        assertEquals(app.getString(R.string.ip_Welcome) + " " + username, ((TextView) link.get().findViewById(R.id.link_title)).getText().toString());

        // Cleared so the second flow starts signed out.
        app.getSharedPreferences("UPLAY", 0).edit().clear().commit();
        String local = unique("fay");
        // An empty birthday and a new email lead to the create screen, which must fill in a
        // default birthday.
        facebookUser("Fay Neu", local + "@mail.example", "");
        Intent createIntent = facebookLogin(loginChooser().get());
        // The first screen's username answer is held until that screen has been rotated away.
        java.util.concurrent.CountDownLatch rotated = new java.util.concurrent.CountDownLatch(1);
        // This task blocks AsyncTask's serial executor on the latch, so any task the first screen
        // queues behind it cannot run until the latch opens.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { rotated.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        org.robolectric.android.controller.ActivityController<UplayGeneralActivity> create =
                Robolectric.buildActivity(UplayGeneralActivity.class, createIntent).setup();
        create.recreate();
        // The latch opens only after recreate, so the username answer lands once the new activity
        // exists.
        rotated.countDown();
        UplayGeneralActivity page = create.get();
        waitFor(() -> local.equals(((TextView) page.findViewById(R.id.WelcomeToUplay_Username)).getText().toString()));
        page.findViewById(R.id.WelcomeToUplay_Accept).performClick();
        waitFor(() -> page.isFinishing() && prefs("userToken") != null);
        // The account XML holds the birth date as "Date(" followed by milliseconds; the group
        // captures the digits.
        java.util.regex.Matcher birth = java.util.regex.Pattern.compile("Date\\((\\d+)").matcher(account());
        assertTrue(birth.find());
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.setTimeInMillis(Long.parseLong(birth.group(1)));
        // Calendar months start at 0, so "1985-0-1" means the first of January 1985, read in the
        // default time zone.
        assertEquals("1985-0-1", date.get(java.util.Calendar.YEAR) + "-" + date.get(java.util.Calendar.MONTH) + "-" + date.get(java.util.Calendar.DAY_OF_MONTH));
        // The first name sent is the first word of the Facebook name "Fay Neu".
        assertTrue(account().contains("<FirstName>Fay</FirstName>"));
    }

    @Test
    public void aRecreatedFacebookAccountFormKeepsTheFacebookNameAndTheBirthday() throws Exception {
        String local = unique("gus");
        facebookUser("Gus Form", local + "@mail.example", "");
        // The LOAD_LINKNEW intent is built here, carrying the fbObject from the chooser's intent,
        // so the form opens without the link page.
        Intent intent = new Intent(app, UplayGeneralActivity.class).putExtra("actionState", "LOAD_LINKNEW")
                .putExtra("fbObject", facebookLogin(loginChooser().get()).getSerializableExtra("fbObject"));
        org.robolectric.android.controller.ActivityController<UplayGeneralActivity> controller =
                Robolectric.buildActivity(UplayGeneralActivity.class, intent).setup();
        UplayGeneralActivity before = controller.get();
        before.findViewById(R.id.dobBtn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based, so this picks the 20th of May 1990.
        picker.updateDate(1990, 4, 20);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((EditText) before.findViewById(R.id.dobTxt)).getText().length() > 0);

        // Rotated after the date was picked: the form sends it, and the Facebook name, once filled in.
        controller.recreate();
        UplayGeneralActivity form = controller.get();
        Spinner countries = (Spinner) form.findViewById(R.id.countryBtn);
        // The form is filled only once the country spinner has entries, after recreate.
        waitFor(() -> countries.getAdapter() != null && countries.getAdapter().getCount() > 0);
        ((EditText) form.findViewById(R.id.usernameTxt)).setText(local);
        ((EditText) form.findViewById(R.id.passwordTxt)).setText("secret123");
        ((EditText) form.findViewById(R.id.confirmPasswordTxt)).setText("secret123");
        form.findViewById(R.id.tosBtn).performClick();
        // Instead of running the terms screen, the form receives result 333 with an empty intent
        // for the activity it started.
        shadowOf(form).receiveResult(nextStarted(form, UplayGeneralActivity.class), 333, new Intent());
        form.findViewById(R.id.submitBtn).performClick();
        // Creation is complete when the ip_UbiAccountCreatedMessage dialog shows; pressing OK lets
        // the form finish.
        waitFor(() -> app.getString(R.string.ip_UbiAccountCreatedMessage).equals(dialogMessage()));
        pressOk();
        waitFor(() -> form.isFinishing());
        // The first name sent is "Gus", taken from "Gus Form" across the recreate.
        assertTrue(account().contains("<FirstName>Gus</FirstName>"));
    }

    @Test
    public void createAndLinkMakesTheAccountFromFacebookAndSignsIn() throws Exception {
        String local = unique("cruz");
        // A new email with a full birthday leads the chooser to LOAD_LINKANDCREATE.
        facebookUser("Cruz Neu", local + "@mail.example", "05/20/1990");
        UplayLoginActivity chooser = loginChooser().get();
        Intent intent = facebookLogin(chooser);
        assertEquals("LOAD_LINKANDCREATE", intent.getStringExtra("actionState"));
        UplayGeneralActivity page = Robolectric.buildActivity(UplayGeneralActivity.class, intent).setup().get();
        // The proposed username equals the email's local part; accepting it creates, links and
        // signs in, with result 311.
        waitFor(() -> local.equals(((TextView) page.findViewById(R.id.WelcomeToUplay_Username)).getText().toString()));
        page.findViewById(R.id.WelcomeToUplay_Accept).performClick();
        waitFor(() -> page.isFinishing());
        assertEquals(311, shadowOf(page).getResultCode());
        assertEquals(local + "@mail.example", prefs("userEmail"));
        waitFor(() -> prefs("userToken") != null);
    }

    @Test
    public void createWithFacebookDataChecksTheFormAcceptsTheTermsAndSignsIn() throws Exception {
        String local = unique("dan");
        facebookUser("Dan Form", local + "@mail.example", "");
        UplayLoginActivity chooser = loginChooser().get();
        Intent linkPage = facebookLogin(chooser);
        // The link page's "create account" for someone who is not a user yet opens this form.
        Intent intent = new Intent(chooser, UplayGeneralActivity.class);
        intent.putExtra("actionState", "LOAD_LINKNEW");
        intent.putExtra("fbObject", linkPage.getSerializableExtra("fbObject"));
        UplayGeneralActivity form = Robolectric.buildActivity(UplayGeneralActivity.class, intent).setup().get();
        Spinner countries = (Spinner) form.findViewById(R.id.countryBtn);
        waitFor(() -> countries.getAdapter() != null && countries.getAdapter().getCount() > 0);
        // The email field is filled from the fbObject.
        assertEquals(local + "@mail.example", ((EditText) form.findViewById(R.id.emailTxt)).getText().toString());

        // The date of birth through the date picker.
        form.findViewById(R.id.dobBtn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 20);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((EditText) form.findViewById(R.id.dobTxt)).getText().length() > 0);

        // A restricted username and no accepted terms: the server's and the form's messages.
        ((EditText) form.findViewById(R.id.usernameTxt)).setText("admin");
        ((EditText) form.findViewById(R.id.passwordTxt)).setText("secret123");
        ((EditText) form.findViewById(R.id.confirmPasswordTxt)).setText("secret123");
        form.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> dialogMessage() != null);
        // The dialog text is the failure message, so a mismatch shows what was said.
        assertTrue(dialogMessage(), dialogMessage().contains(app.getString(R.string.ip_RestrictedWordMessage)));
        assertTrue(dialogMessage().contains(app.getString(R.string.ip_ToSAcceptedMessage)));
        pressOk();

        // The terms screen, accepted from its action bar, hands the acceptance back to the form.
        form.findViewById(R.id.tosBtn).performClick();
        Intent tosIntent = nextStarted(form, UplayGeneralActivity.class);
        assertEquals("LOAD_TOS", tosIntent.getStringExtra("actionState"));
        UplayGeneralActivity tos = Robolectric.buildActivity(UplayGeneralActivity.class, tosIntent).setup().get();
        waitFor(() -> ((TextView) tos.findViewById(R.id.tosTextView)).getText().length() > 0);
        // The options menu is rebuilt so the accept item appears in the decor view, where it is
        // found by its text.
        tos.invalidateOptionsMenu();
        waitFor(() -> withText(tos.getWindow().getDecorView(), app.getString(R.string.ip_AcceptConfirm)) != null);
        withText(tos.getWindow().getDecorView(), app.getString(R.string.ip_AcceptConfirm)).performClick();
        waitFor(() -> tos.isFinishing());
        // The terms result goes back to the form, whose terms button then reads ip_ToSAccepted.
        returnResult(form, tos);
        assertEquals(app.getString(R.string.ip_ToSAccepted), ((Button) form.findViewById(R.id.tosBtn)).getText().toString());

        ((EditText) form.findViewById(R.id.usernameTxt)).setText(local);
        form.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> app.getString(R.string.ip_UbiAccountCreatedMessage).equals(dialogMessage()));
        pressOk();
        waitFor(() -> form.isFinishing());
        // A created account finishes the form with 322 and stores the new username and a non-empty
        // token.
        assertEquals(322, shadowOf(form).getResultCode());
        assertEquals(local, prefs("userName"));
        assertFalse(prefs("userToken").isEmpty());
    }
}
