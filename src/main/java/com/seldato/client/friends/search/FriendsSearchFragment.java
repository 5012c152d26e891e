package com.seldato.client.friends.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.SharedMethods;
import com.seldato.tools.Utils;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

	/**
	 * Fragment that runs a username search through a loader and lists the results. The current
	 * friends list must be set before onActivityCreated for relation states to show on the rows.
	 */
	public class FriendsSearchFragment extends SherlockFragment implements
	LoaderManager.LoaderCallbacks<List<HashMap<String, Object>>> {

	ArrayList<HashMap<String, Object>> mFriends;
	// This is the Adapter being used to display the list's data.
	FriendsSearchAdapter mAdapter;
	FriendsSearchListLoader mLoader;
	EditText mSearchText;

	// Progress bar
	View mProgressContainer;

	// THe ListView
	ListView mListView;

	boolean isFirstInit;


	public FriendsSearchFragment() {

	}

	public FriendsSearchFragment(ArrayList<HashMap<String, Object>> currentFriends) {
		this.mFriends = currentFriends;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system through the empty constructor: the friends list comes back from the saved state.
		if (savedInstanceState != null) {
			mFriends = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("friends");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("friends", mFriends);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		mSearchText = (EditText) view.findViewById(R.id.searchText);
		mProgressContainer = view.findViewById(R.id.progressContainer);
		mListView = (ListView) view.findViewById(R.id.searchResultList);

		// Enter runs the search. The key is consumed even when the input is invalid, so the text
		// field never sees it.
		mSearchText.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				//Trap Enter Key
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String inputText = mSearchText.getText().toString();
					if (inputText != null) {
						inputText = inputText.trim();
						// The trimmed text is written back to the field, because onCreateLoader
						// reads the query from the field and not from this variable.
						mSearchText.setText(inputText);
						mSearchText.setSelection(inputText.length());
					}
					if (isValidateSearch(inputText)) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
						search(inputText);
					}

					consumed = true;
				}
				return consumed;
			}
		});

		// Set whenever the view is created: a loader 0 kept from before (back stack, rotation) holds
		// the earlier query's results, so the next search restarts it.
		isFirstInit = getLoaderManager().getLoader(0) != null;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// Create a new Adapter for the search results.
		mAdapter = new FriendsSearchAdapter(getActivity());
		mAdapter.setCurrentFriends(mFriends);
		// Set the adapter.
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Shows an error and returns false for empty text or a username in the wrong format.
	 */
	public boolean isValidateSearch (String inputString) {
		boolean valid = false;

		if(Utils.isStrEmpty(inputString) || !Utils.isValidUsername(inputString)) {
			SharedMethods.showAlertError(getActivity(), getString(R.string.Title_Error), getString(R.string.ip_LoginUsername) + " " + getString(R.string.ip_UsernameWrongFormatMessage), false);
		}
		else {
			valid = true;
		}

		return valid;
	}

	public void search(String searchString) {
		// search if possible and if network is available
		if (SharedMethods.alertNetworkNotReachable(getActivity())) {
			return;
		}

		// The first search starts loader 0, and later searches (or any search once a loader 0 is
		// kept) restart it. Without the restart, initLoader would hand back the cached result of
		// the earlier query.
		if (!isFirstInit)
		{
			// start the loader here to fetch results
			getLoaderManager().initLoader(0, null, this);
			isFirstInit = true;
		}
		else
		{
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	/**
	 * The query is captured when the loader is made. The progress indicator fades in here and is
	 * hidden in onLoadFinished.
	 */
	public Loader<List<HashMap<String, Object>>> onCreateLoader(int id, Bundle args) {
		String inputText = mSearchText.getText().toString();

		mLoader = new FriendsSearchListLoader(getActivity(), inputText);
		mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_in));
		mProgressContainer.setVisibility(View.VISIBLE);

		return mLoader;
	}

	public void onLoadFinished(Loader<List<HashMap<String, Object>>> loader, List<HashMap<String, Object>> data) {
		mAdapter.setData(data);

		mProgressContainer.setVisibility(View.GONE);
	}

	/**
	 * Updates the old loader's query to the current field text and clears its cached result.
	 */
	public void onLoaderReset(Loader<List<HashMap<String, Object>>> laoder) {
		//Reset Loader here
		String inputText = mSearchText.getText().toString();
		mLoader.setInputValue(inputText);
		mLoader.onReset();
	}

	public void setFriends(ArrayList<HashMap<String, Object>> friendsArray) {
		mFriends=friendsArray;
	}

}
