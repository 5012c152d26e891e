/*
 * Stand-in for Google Play services' sign-in screen (not served by any registry): the resolution a failed
 * GoogleApiClient connect offers. "Sign in" signs the player in on this device and returns RESULT_OK;
 * "Cancel" or back returns RESULT_CANCELED. Plain views, no account check: the sign-in service is not
 * rebuilt. Another sign-in stand-in (GameCircle) starts it with its service's name, which keeps its own
 * sign-in, and a ResultReceiver that the buttons' result is sent to.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInActivity extends Activity {
    private static final String PREFERENCES = "play_services_standin";
    private static final String SIGNED_IN = "signed_in";
    private static final String PLAY_GAMES = "Play Games";
    public static final String EXTRA_SERVICE = "standin.service";
    public static final String EXTRA_RESULT_RECEIVER = "standin.result_receiver";

    static boolean isSignedIn(Context context) {
        return isSignedIn(context, PLAY_GAMES);
    }

    public static boolean isSignedIn(Context context, String service) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(key(service), false);
    }

    /** Games.signOut: the next connect asks for sign-in again. */
    public static void signOut(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(key(PLAY_GAMES), false).commit();
    }

    private static String key(String service) {
        return SIGNED_IN + ":" + service;
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (receiver != null)
            receiver.send(resultCode, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String service = getIntent().hasExtra(EXTRA_SERVICE) ? getIntent().getStringExtra(EXTRA_SERVICE) : PLAY_GAMES;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Sign in to " + service);
        layout.addView(title);
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(key(service), true).commit();
                finishWith(RESULT_OK);
            }
        });
        layout.addView(signIn);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWith(RESULT_CANCELED);
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
