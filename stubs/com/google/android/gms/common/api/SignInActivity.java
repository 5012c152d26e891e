/*
 * Stand-in for Google Play services' sign-in screen (not served by any registry): the resolution a failed
 * GoogleApiClient connect offers. "Sign in" signs the player in on this device and returns RESULT_OK;
 * "Cancel" or back returns RESULT_CANCELED. Plain views, no account check: the sign-in service is not
 * rebuilt.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInActivity extends Activity {
    private static final String PREFERENCES = "play_services_standin";
    private static final String SIGNED_IN = "signed_in";

    static boolean isSignedIn(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(SIGNED_IN, false);
    }

    /** Games.signOut: the next connect asks for sign-in again. */
    public static void signOut(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(SIGNED_IN, false).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Sign in to Play Games");
        layout.addView(title);
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(SIGNED_IN, true).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(signIn);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
