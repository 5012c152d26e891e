/*
 * Inflates the login screen and sets up its two buttons, the Facebook login and create-account
 * buttons, from the hosting activity's state. When the host is a UplayLoginActivity, that activity
 * receives both buttons' clicks, and its mIsLoginButtonSwaps flag decides which action the main
 * button shows. The other button always gets its label underlined through a span. The lifecycle
 * overrides only call through to the superclass.
 */
package com.seldato.client.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.uplaysdklib.R;

public class LoginFragment extends SherlockFragment {
    static String FRAGMENT_TAG = "LoginFragmentTag";
    View mProgressContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        swapLoginButton(view);
        return view;
    }

    public void swapLoginButton(View v) {
        Activity activity = getActivity();
        // Under any other host activity the buttons keep their layout text, icons and tags, and
        // get no click listeners.
        if (activity instanceof UplayLoginActivity) {
            final UplayLoginActivity uplayLoginActivity = (UplayLoginActivity) activity;
            final boolean isLoginButtonSwaps = uplayLoginActivity.mIsLoginButtonSwaps;
            Button fbLoginBtn = (Button) v.findViewById(R.id.fbLoginBtn);
            Button createAccountBtn = (Button) v.findViewById(R.id.createAccountBtn);
            fbLoginBtn.setOnClickListener(uplayLoginActivity);
            createAccountBtn.setOnClickListener(uplayLoginActivity);

            // When swapped, fbLoginBtn shows the create-account text without the Facebook icon,
            // and createAccountBtn shows the underlined Facebook text. The tags move with the
            // labels, so each button's tag names the action its text shows, not the button's id.
            if (isLoginButtonSwaps) {
                fbLoginBtn.setText(R.string.ip_CreateAccountTitle);
                setButtonTextUnderlined(activity, createAccountBtn, R.string.ip_LoginWithFbBtn);
                fbLoginBtn.setTag("createAccountTag");
                createAccountBtn.setTag("fbLoginBtnTag");
                // Zero resource ids remove any compound drawable set by the layout.
                fbLoginBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                fbLoginBtn.setText(R.string.ip_LoginWithFbBtn);
                setButtonTextUnderlined(activity, createAccountBtn, R.string.ip_CreateAccountTitle);
                fbLoginBtn.setTag("fbLoginBtnTag");
                createAccountBtn.setTag("createAccountTag");
                fbLoginBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logo_fb, 0, 0, 0);
            }
        }

    }

    private void setButtonTextUnderlined(Activity activity, Button button, int stringId) {
        final String label = activity.getString(stringId);
        SpannableString content = new SpannableString(label);
        // The span covers the whole label, from index 0 to its length. A flags value of 0 applies
        // the span with no extra flags.
        content.setSpan(new UnderlineSpan(), 0, label.length(), 0);
        button.setText(content);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
