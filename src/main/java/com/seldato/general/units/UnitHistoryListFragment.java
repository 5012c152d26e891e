/*
 * Shows a list whose rows come from a loader. The list stays hidden behind a progress indicator
 * until the loader delivers its rows to the adapter.
 */
package com.seldato.general.units;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.HashMap;
import java.util.List;

/**
 * The units history list: UnitHistoryLoader fetches the history, UnitHistoryListAdapter draws it.
 */
public class UnitHistoryListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<HashMap<String, String>>> {

	UnitHistoryListAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new UnitHistoryListAdapter(getActivity());
		setListAdapter(mAdapter);
		setListShown(false);
		// initLoader with id 0 reuses an existing loader across configuration changes, and calls
		// onCreateLoader only when none exists.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<HashMap<String, String>>> onCreateLoader(int id, Bundle args) {
		return new UnitHistoryLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<HashMap<String, String>>> loader, List<HashMap<String, String>> data) {
		mAdapter.setData(data);
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<List<HashMap<String, String>>> loader) {
		// Clearing the data keeps the adapter from holding rows that the loader is releasing.
		mAdapter.setData(null);
	}
}
