/*
 * Fragment that declares loader callbacks for unit-history lists. onCreateLoader returns null, and
 * the finish and reset callbacks are empty, so nothing is loaded or shown through them here.
 */
package com.seldato.general.units;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.HashMap;
import java.util.List;

public class UnitHistoryViewFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<HashMap<String, String>>> {

	@Override
	public void onLoadFinished(Loader<List<HashMap<String, String>>> loader, List<HashMap<String, String>> data) 
	{
	}

	@Override
	public void onLoaderReset(Loader<List<HashMap<String, String>>> loader) 
	{
	}

	@Override
	public Loader<List<HashMap<String, String>>> onCreateLoader(int id, Bundle args) 
	{
		return null;
	}

}
