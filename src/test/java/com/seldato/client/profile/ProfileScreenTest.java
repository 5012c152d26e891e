package com.seldato.client.profile;

import static com.seldato.client.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import com.seldato.InGameSharedMethods;
import com.seldato.client.UplayClientActivity;
import com.uplaysdklib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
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

        ActivityController<UplayClientActivity> client = openClient(me, "UplayModulesAll");
        ProfileFragment profile = fragment(client.get(), "main");
        View view = profile.getView();
        waitFor(() -> text(view, R.id.actTitleLbl).equals("Backflip"));
        assertEquals(me.name, text(view, R.id.usernameLbl));
        assertEquals("20", text(view, R.id.countLbl));
        assertEquals("1/6", text(view, R.id.actLbl));
        assertEquals("0/4", text(view, R.id.rewLbl));
        assertEquals("1", text(view, R.id.gameLbl));
        assertEquals("Bike Game", text(view, R.id.actDescLbl));
        assertEquals(View.VISIBLE, view.findViewById(R.id.rewTitleX).getVisibility());

        // A quote with a non-Latin character is refused with its message; an ASCII one is saved.
        TextView quoteTxt = view.findViewById(R.id.quoteTxt);
        view.findViewById(R.id.quoteLbl).performClick();
        assertEquals(View.VISIBLE, quoteTxt.getVisibility());
        quoteTxt.setText("Ride \u00e9 on");
        quoteTxt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(profile.getString(R.string.mob_latinCharsetOnly, profile.getString(R.string.ip_ProfileDataQuote)),
                dialogMessage());
        dialog().dismiss();
        quoteTxt.setText("Ride & win");
        quoteTxt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.INVISIBLE, quoteTxt.getVisibility());
        assertEquals("Ride & win", text(view, R.id.quoteLbl));

        // The avatar tap tells the avatar can't be edited; the store button opens the store page.
        view.findViewById(R.id.avatar).performClick();
        assertEquals(profile.getString(R.string.ip_editAvatarDisabledMsg), dialogMessage());
        dialog().dismiss();
        view.findViewById(R.id.uplayBtn).performClick();
        Intent store = shadowOf(client.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.calranor.uplay", store.getDataString());

        // The quote is on the server: the profile shows it when the client opens again.
        client.pause().stop().destroy();
        ActivityController<UplayClientActivity> again = openClient(me, "UplayModuleProfile");
        View reopened = fragment(again.get(), "profileFragment").getView();
        waitFor(() -> text(reopened, R.id.quoteLbl).equals("Ride & win"));
    }
}
