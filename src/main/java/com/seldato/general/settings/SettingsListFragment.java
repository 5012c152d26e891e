package com.seldato.general.settings;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The settings list: About, Credits, FAQ, Report a problem, Log out, in the row order that
 * SettingsListArrayAdapter's click handler routes by. Opened from the login screen (args0
 * "loggedOut") it leaves out the logout row.
 */
public class SettingsListFragment extends SherlockListFragment {

	private static final int LOGOUT_ROW = 4;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		boolean loggedOut = "loggedOut".equals(getActivity().getIntent().getStringExtra("args0"));
		String[] titles = getResources().getStringArray(R.array.settings_titles);
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < titles.length; i++) {
			if (loggedOut && i == LOGOUT_ROW)
				continue;
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("title", titles[i]);
			rows.add(row);
		}
		SettingsListArrayAdapter adapter = new SettingsListArrayAdapter(getActivity());
		adapter.setData(rows);
		setListAdapter(adapter);
	}
}
