/*
 * Exercises the player's own profile screen inside the client activity, plus two widgets it relies
 * on. The first test signs up a new player and records an action key before opening the client. It
 * then checks the labels the profile loads, quote editing with its Latin-charset check, and the
 * avatar and store buttons. It also checks that the saved quote comes back after the client is
 * reopened with the profile module alone. The second test drives EditTextCallBack's back-key
 * listener and ImageLoader's handling of empty, already loaded and superseded avatar URLs.
 */
package com.seldato.client.profile;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import com.seldato.InGameSharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.tools.EditTextCallBack;
import com.seldato.tools.ImageLoader;
import com.uplaysdklib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the own profile in the client's main tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    @Test
    public void showsTheProfileAndSavesAnEditedQuote() throws Exception {
        configureSdk();
        Player me = signUp(unique("pro"));
        InGameSharedMethods.saveActionKey("KEY_A2"); // the game reports an action done before the client opens

        // The second argument names the module set the client opens with; with the full set, the
        // profile is found under the fragment tag main.
        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        ProfileFragment profile = fragment(client.get(), "main");
        View view = profile.getView();
        // Waiting for the action title makes sure the profile data has arrived before the other
        // labels are read.
        waitFor(() -> text(view, R.id.actTitleLbl).equals("Backflip"));
        assertEquals(me.name, text(view, R.id.usernameLbl));
        // 20 is the unit count after this one action; RedeemTest reaches 50 after adding an action
        // worth 30.
        assertEquals("20", text(view, R.id.countLbl));
        assertEquals("1/6", text(view, R.id.actLbl));
        assertEquals("0/4", text(view, R.id.rewLbl));
        assertEquals("1", text(view, R.id.gameLbl));
        assertEquals("Bike Game", text(view, R.id.actDescLbl));
        assertEquals(View.VISIBLE, view.findViewById(R.id.rewTitleX).getVisibility());

        // A quote with a non-Latin character is refused with its message; an ASCII one is saved.
        TextView quoteTxt = view.findViewById(R.id.quoteTxt);
        // Tapping the quote label reveals the edit field; the field is hidden again once a quote
        // is accepted.
        view.findViewById(R.id.quoteLbl).performClick();
        assertEquals(View.VISIBLE, quoteTxt.getVisibility());
        quoteTxt.setText("Ride \u00e9 on");
        // IME_ACTION_DONE is the keyboard's done key, and it triggers the check and the save.
        quoteTxt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The refusal text is the Latin-only message formatted with the quote field's own label.
        assertEquals(profile.getString(R.string.mob_latinCharsetOnly, profile.getString(R.string.ip_ProfileDataQuote)),
                dialogMessage());
        dialog().dismiss();
        // Plain ASCII text with punctuation such as & passes the check.
        quoteTxt.setText("Ride & win");
        quoteTxt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // INVISIBLE, unlike GONE, keeps the field's space in the layout.
        assertEquals(View.INVISIBLE, quoteTxt.getVisibility());
        assertEquals("Ride & win", text(view, R.id.quoteLbl));

        // The avatar tap tells the avatar can't be edited; the store button opens the store page.
        view.findViewById(R.id.avatar).performClick();
        assertEquals(profile.getString(R.string.ip_editAvatarDisabledMsg), dialogMessage());
        dialog().dismiss();
        view.findViewById(R.id.uplayBtn).performClick();
        Intent store = shadowOf(client.get()).getNextStartedActivity();
        // The store button opens the store listing through a market: URI rather than an in-app
        // screen.
        assertEquals("market://details?id=com.calranor.uplay", store.getDataString());

        // The quote is on the server: the profile shows it when the client opens again.
        client.pause().stop().destroy();
        // With UplayModuleProfile the profile is the only module, and its fragment tag is
        // profileFragment instead of main.
        ActivityController<UplayClientActivity> again = openClient(me, "UplayModuleProfile");
        View reopened = fragment(again.get(), "profileFragment").getView();
        waitFor(() -> text(reopened, R.id.quoteLbl).equals("Ride & win"));
    }

    @Test
    public void quoteBackRunsOnceAndAvatarsFollowTheLastUrl() throws Exception {
        configureSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // ImageLoader and EditTextCallBack run against this plain activity, which is set as the
        // SDK's context first.
        InGameSharedMethods.setContext(host);
        // A one-element array lets the lambda count calls, because a lambda can only capture
        // effectively final locals.
        int[] backs = {0};
        EditTextCallBack quote = new EditTextCallBack(host);
        quote.setOnBackPressedListener(() -> backs[0]++);
        // Both the down and the up event of one back press reach dispatchKeyEventPreIme, and the
        // listener must still fire only once.
        quote.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        quote.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, backs[0]);

        // A row's avatar view, hidden for a missing URL, then given one already loaded, then
        // another while the load of a downloaded one is pending.
        String base = "https://avatars.example/en-US/avatar/public/" + unique("a") + "/default/";
        ImageLoader loader = new ImageLoader(host);
        ImageView first = new ImageView(host);
        loader.DisplayImage(base + "1.png", 0, first);
        waitFor(() -> first.getDrawable() != null);
        // The bitmap from this first download is kept so the last check can compare by identity.
        Bitmap loaded = ((BitmapDrawable) first.getDrawable()).getBitmap();
        ImageView avatar = new ImageView(host);
        // An empty URL hides the view; the next call, with a URL already loaded, must show it
        // again.
        loader.DisplayImage("", 0, avatar);
        loader.DisplayImage(base + "1.png", 0, avatar);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        // loadAvatar is asked for the second URL and returns true; the view is then pointed at
        // that URL and switched back while the load is pending.
        assertTrue(loader.loadAvatar(base + "2.png"));
        loader.DisplayImage(base + "2.png", 0, avatar);
        loader.DisplayImage(base + "1.png", 0, avatar);
        // The sleep gives the pending second load time to finish; the view, which now wants the
        // first URL, must still hold the first bitmap.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertSame(loaded, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
    }
}
