/*
 * Shows the login form and lets the Enter key in the password field start a login through the host
 * activity, which must be UplayLoginScreenActivity. The host calls enableLoadingBG and
 * disableLoadingBG to hide and show the form frame around a login request.
 */
package com.seldato.client.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.SharedMethods;
import com.uplaysdklib.R;

/*
 * This fragment will implement the login screen for Uplay
 */
public class UplayLoginFragment extends SherlockFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.uplay_login_fragment, container, false);
		
		EditText password = (EditText) view.findViewById(R.id.passwordTxt);

        password.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // if the event is a key down event on the enter button
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		        	
		        	// Only a key-down Enter event gets here, so one press starts one login rather
		        	// than two (one for down, one for up); when isReachable is false this listener
		        	// does nothing more.
		        	if (SharedMethods.isReachable(getActivity())) {
		    			// The cast throws ClassCastException if any other activity hosts this
		    			// fragment.
		    			UplayLoginScreenActivity activity = (UplayLoginScreenActivity) getActivity();
		    			activity.displayLoader();
		    			activity.startLoginMethod(view);
		    		}
		        }
		        // Returning false leaves the event unconsumed, so the field still gets its normal
		        // Enter handling.
		        return false;
		    }
		});
		
		return view;
	  }		

	public void enableLoadingBG()
	{
		// INVISIBLE rather than GONE keeps the frame's space in the layout; both methods do
		// nothing until the fragment's view exists.
		View fragmentView = this.getView();
		
		if (fragmentView != null)
		{
			View loginFrm = fragmentView.findViewById(R.id.loginFrm);
			
			if (loginFrm!=null)
			{
				loginFrm.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void disableLoadingBG()
	{
		View fragmentView = this.getView();
		
		if (fragmentView != null)
		{
			
			View loginFrm = fragmentView.findViewById(R.id.loginFrm);
			
			if (loginFrm!=null)
			{
				loginFrm.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	public void onResume()
	 {
		 super.onResume();
	 }
	
	public void onStart()
	{
		super.onStart();		
	}
	
	@Override
	public void onAttach(Activity activity)
    {
		super.onAttach(activity);
    }
	
	public void onStop()
	{
		super.onStop();
	}
}
