/*
 * Shows the about text resource in a padded, dark-coloured text view built in code rather than
 * inflated.
 */
package com.seldato.general.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.uplaysdklib.R;

/**
 * The settings' "About" screen: what the SDK's screens are for.
 */
public class AboutViewFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView about = new TextView(getActivity());
		// 16dp converted to pixels and truncated, so at density 2.0 this gives 32 on every side.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		about.setPadding(padding, padding, padding, padding);
		about.setTextColor(getResources().getColor(R.color.dark));
		about.setText(R.string.ip_AboutText);
		return about;
	}
}
