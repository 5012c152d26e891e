/*
 * Shows the user's friends and friend requests in a list with a two-button segmented control,
 * fetching rows through a FriendsListLoader under loader id 0. Loads started at activity creation,
 * on a tab switch, by a Timer poll or after a returned result all go through initLoader or
 * restartLoader. onLoadFinished then stores the rows in mData and pushes them into the adapter.
 * The Timer is created in onResume and cancelled in onPause, and each poll is posted through
 * mHandler so the reload runs on the UI thread. Friend profiles open with the row position as
 * request code, which onActivityResult uses to find that row again.
 */
package com.seldato.client.friends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.seldato.SharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.client.profile.Profile;
import com.seldato.general.UplayData;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FriendsListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<HashMap<String, Object>>> {
	
	public static final int MODE_FRIEND = 0;
	public static final int MODE_REQUEST = 1;
	public static final int MODE_SEND = 2;
	
	/**
	 * Current tab: MODE_FRIEND (the default 0) for option1 and MODE_REQUEST for option2. It is
	 * passed to the adapter and decides in showListContainer and refreshListView whether the
	 * placeholder frame replaces the list.
	 */
	int mFriendsMode;

	View mListContainer;
	View mProgressContainer;	
	/**
	 * True when the list container, not the progress container, is visible. Starting it true in
	 * onCreateView lets the first setListShown(false) actually swap in the progress view.
	 */
	boolean mListShown;
	RadioGroup mSegmentedControl;	
	View mInternalFrame;		
	ListView mListView;

	FriendsListAdapter mAdapter;
	/**
	 * Rows from the last finished load, or null until one arrives. onActivityResult removes rows
	 * from it in place.
	 */
	List<HashMap<String, Object>> mData;
	
	Timer mTimer;
	/**
	 * Milliseconds before the first poll after onResume. It is 100000 on the first resume, then
	 * 300 once onPause has cancelled a running Timer, so returning to the screen refreshes almost
	 * at once.
	 */
	long mDelay = 100000;
	/** Hands the Timer's polls to the UI thread, where the loader and the views may be touched. */
	Handler mHandler = new Handler();
	
    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		View vw = inflater.inflate(R.layout.fragment_list, container, false);    
	    
    	UplayData data = UplayData.INSTANCE;
	    mListContainer = vw.findViewById(R.id.listContainer);
	    mProgressContainer = vw.findViewById(R.id.progressContainer);	    
	    mListView = (ListView)vw.findViewById(android.R.id.list);
	    mInternalFrame = vw.findViewById(R.id.internalFrame); 
	    
	    Button searchBtn = (Button)vw.findViewById(R.id.searchBtn);
	    
	    searchBtn.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View arg0) {
				if (!SharedMethods.alertNetworkNotReachable(getActivity())) {
					// Passes the loaded rows, or null before the first load, to the search screen
					// as a serializable extra.
					ArrayList<HashMap<String, Object>> profiles = getCurrentFriendsList();
					Intent intent = new Intent(getActivity(), UplayGeneralActivity.class);
					intent.putExtra("actionState", "LOAD_SEARCHFRIENDS");
					intent.putExtra("object", profiles);
					startActivityForResult(intent, 0);
				}
			}
		});

	    mListShown = true;
	    // segmented control
	    mSegmentedControl = (RadioGroup)vw.findViewById(R.id.buttongroup); 
	    RadioButton uiItem1 = (RadioButton)mSegmentedControl.findViewById(R.id.option1);
	    RadioButton uiItem2 = (RadioButton)mSegmentedControl.findViewById(R.id.option2);
	    uiItem1.setText(R.string.ip_Friends);
	    uiItem2.setText(R.string.ip_Requests);
	    
	    uplayFriendsDidOpen();
	    
	    // Only the friends module gets the alternate tab backgrounds and icons; other modules keep
	    // the layout's defaults.
	    if(data.uplayModule.equals("UplayModuleFriends")){
	    	RadioButton uiItem = (RadioButton)mSegmentedControl.findViewById(R.id.option1);
		    uiItem.setBackgroundResource(R.drawable.winmodule_segmented);
		    Drawable img = getResources().getDrawable( R.drawable.action_win_tab);
		    uiItem.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
	    
		    uiItem = (RadioButton)mSegmentedControl.findViewById(R.id.option2);
		    uiItem.setBackgroundResource(R.drawable.winmodule_segmented);
		    img = getResources().getDrawable( R.drawable.reward_win_tab);
		    uiItem.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
	    }
	    
	    // Checking option1 before the listener is attached keeps this initial selection from
	    // triggering a reload.
	    mSegmentedControl.check(R.id.option1);	   
	    mSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
	    {	    	
			public void onCheckedChanged(RadioGroup rGroup, int checkedId) 
			{
				// A tab switch works offline only when rows are already loaded. Otherwise the
				// network error alert is shown and the mode stays unchanged.
				if(mData != null || SharedMethods.isReachable(getActivity()))
	        	{	        	    
					RadioButton rdButton = (RadioButton)rGroup.findViewById(checkedId);	
					boolean isChecked = rdButton.isChecked();
					if(isChecked)
					{	
						if (checkedId == R.id.option1) {
							mFriendsMode = MODE_FRIEND;
						}	
						else if (checkedId == R.id.option2) {
							mFriendsMode = MODE_REQUEST;
						}		
						
						mAdapter.setFriendsMode(mFriendsMode);		
						
						// With no rows yet this restarts the loader. With rows it rebinds them at
						// once, so the tab shows something before reloadData below fetches fresh
						// data.
						refreshTableViews();
						
						reloadData();
					}
	        	}
				else
		        {
		            // Display alert
		            displayAlert(getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage));
		        }
			}
		});

	    return vw;
    }
    
    public void displayAlert(String title, String message)
    {   	
        SharedMethods.showAlertError(getActivity(), title, message, false);
    }
    
    public void refreshTableViews()
    {    	
        if (mData == null) {
        	// Load data
        	getLoaderManager().restartLoader(0, null, this);
        } else {
        	// Set data
        	mAdapter.setData(mData);
        	
        	mSegmentedControl.setVisibility(View.VISIBLE);
        	setListShownNoAnimation(true);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new FriendsListAdapter(this, mFriendsMode);
        setListAdapter(mAdapter);
        
        // When offline no loader is started: the alert appears only on first creation, and the
        // list container is shown straight away.
        if(SharedMethods.isReachable(getActivity()))
        {        	   	
           	setListShown(false);
        	// After a recreation, restartLoader discards any result the existing loader kept and
        	// fetches again. On first creation, initLoader reuses a loader with id 0 if one
        	// already exists.
        	if(savedInstanceState != null)
        	{
        		getLoaderManager().restartLoader(0, null, this);
        	}
        	else
        	{
        		getLoaderManager().initLoader(0, null, this);
        	}
        }
        else 
        {
        	if (savedInstanceState == null) {
        		SharedMethods.showAlertError(getActivity(), getActivity().getString(R.string.Title_Error), getActivity().getString(R.string.ip_NetworkErrorMessage), false);
        	}
        	
        	showListContainer();
        }
    }
    
    @Override
    public Loader<List<HashMap<String, Object>>> onCreateLoader(int id, Bundle args) {
        return new FriendsListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<HashMap<String, Object>>> loader, List<HashMap<String, Object>> data) {
    	Activity activity = getActivity();
    	// Results arriving after the activity is gone or finishing are not applied; only the
    	// container is made visible.
    	if (activity != null && !activity.isFinishing()) {
    		
    		mData = data;
	    	if(mData != null) {
	        	
	            // Set the new data in the adapter.
	    		UplayClientActivity parentActivity = (UplayClientActivity)activity;
	    		// parentActivity comes from a cast that requires the host to be a
	    		// UplayClientActivity. Its action bar and options menu are refreshed for the new
	    		// rows.
	    		parentActivity.refreshActionBar();
	    		ActivityCompat.invalidateOptionsMenu(activity);
	            mAdapter.setData(data);
	            
	        	mSegmentedControl.setVisibility(View.VISIBLE);
	            
	            // The list should now be shown.
	            if (isResumed()) {
	                // The list fades in only while the fragment is resumed; a result delivered
	                // earlier switches views without animation.
	                setListShown(true);
	            } else {
	                setListShownNoAnimation(true);
	            }
			} else {
				// A null list ends the screen: the activity returns result code 122 with an empty
				// Intent and finishes.
				showListContainer();
	    		Intent output = new Intent();	    		
	    		activity.setResult(122, output);
	    		activity.finish();
			}
    	} else {
    		showListContainer();
    	}   	
    }

    @Override
    public void onLoaderReset(Loader<List<HashMap<String, Object>>> loader) {
        // Clear the data in the adapter.
        mAdapter.setData(null);
    }
    

    public void setListShown(boolean shown, boolean animate) {
        // When the requested state is already showing, no container changes. The row/placeholder
        // choice is still refreshed, which is how repeated setListShown(true) calls rebind the
        // list.
        if (mListShown == shown) {
        	refreshListView();
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
            
            refreshListView();
            
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list container's space in the layout while the
            // progress view shows.
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }
    
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }
    
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }
    
    /**
     * Shows the list without animation. Unlike refreshListView, it picks the friend-mode
     * placeholder regardless of the adapter's row count.
     */
    public void showListContainer(){
    	mListShown = true;
    	mProgressContainer.setVisibility(View.GONE);
        mListContainer.setVisibility(View.VISIBLE);
        mSegmentedControl.setVisibility(View.VISIBLE);
        
        //Correct visibility for number of rows/mode
        if (mFriendsMode == MODE_FRIEND) {
    		mListView.setVisibility((View.GONE));
    		mInternalFrame.setVisibility(View.VISIBLE);
    	} else {
    		mListView.setVisibility(View.VISIBLE);
    		mInternalFrame.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Shows the ListView when the adapter has rows or the mode is not MODE_FRIEND. For example, a
     * friends tab with 0 rows shows mInternalFrame instead, while an empty requests tab still
     * shows the empty ListView.
     */
    public void refreshListView() {
    	//Correct visibility for number of rows/mode
    	if ((mAdapter != null && mAdapter.getCount() > 0) || mFriendsMode != MODE_FRIEND) {
    		mListView.setVisibility((View.VISIBLE));
    		mInternalFrame.setVisibility(View.GONE);
    		
    		//notify adapter data has potentially changed
    		mAdapter.notifyDataSetChanged();
    		
    	} else {
    		mListView.setVisibility(View.GONE);
    		mInternalFrame.setVisibility(View.VISIBLE);
    	}
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		// Open the selected friend's profile
    	if(mFriendsMode == MODE_FRIEND)
    	{
	    	// Only the friends tab opens a profile; clicks in request mode do nothing here.
	    	if(!SharedMethods.isReachable(getActivity())) 
	    	{
	    		SharedMethods.showAlertError(getActivity(), getActivity().getString(R.string.Title_Error), getActivity().getString(R.string.ip_NetworkErrorMessage), false);
	    	}
	    	else
	    	{
	    		HashMap<String, Object> profileHash = (HashMap<String, Object>)mAdapter.getItem(position);
	    		if (profileHash != null) {

	    			Profile profile = new Profile();
	    			profile.setDataFromHash(profileHash);

	    			uplayFriendSelected(profile.getUserId());

	    			Intent intent = new Intent(getActivity(), UplayGeneralActivity.class);
	    			intent.putExtra("actionState", "LOAD_FRIENDPROFILE");
	    			intent.putExtra("object", profile);

	    			// The row position is the request code, so onActivityResult can look up the
	    			// same adapter row again.
	    			startActivityForResult(intent, position);
	    		}
	    	}
    	}
    }

    @Override
    public void onDestroy() {
    	mAdapter.clearCache();
		super.onDestroy();
    }
    
    public void onPause() 
    {
    	if (mTimer != null) {
    		mDelay = 300;
    		
    		// Cancel polling
    		mTimer.cancel();
    		// purge drops the cancelled task from the Timer's queue. Setting mTimer to null is
    		// what lets onResume build a new Timer.
    		mTimer.purge();
    		mTimer = null;
    		// Drop a poll already handed over; resume starts polling again.
    		mHandler.removeCallbacksAndMessages(null);
    	}
        super.onPause();
    }
    
    @Override
	public void onResume() {
		super.onResume();
		
		// The null check keeps a second Timer from being scheduled if onResume runs again without
		// an onPause that cleared mTimer.
		if (mTimer == null) {
			// Start polling
			mTimer = new Timer();
			// Runs on the Timer's thread, not the UI thread, every 30000 ms after mDelay, and
			// posts the reload to the UI thread.
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							reloadData();
						}
					});
				}
			}, mDelay, 30000);
		}

		
	}
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
		// On result code 400, the row at position requestCode is read from the adapter, and the
		// first mData row with the same UbiAccountIdTo is removed.
		if(resultCode == 400) {			
			HashMap<String, Object> profileHash = (HashMap<String, Object>)mAdapter.getItem(requestCode);
			if (profileHash != null) {
				String ubiAccountIdTo = mAdapter.getHashString(profileHash, "UbiAccountIdTo");
				
				if (mData != null) {
					for (HashMap<String, Object> item : mData) {						
						if (mAdapter.getHashString(item, "UbiAccountIdTo").equals(ubiAccountIdTo)) {
							mData.remove(item);
							
							if (mData.size() > 0) {
								
								mAdapter.setData(mData);
								
	                            // Set the new data in the adapter.
								mAdapter.notifyDataSetChanged();
							} else {
								
								// With no rows left, the list is not rebound; refreshListView
								// chooses between the ListView and the placeholder.
								refreshListView();
							}
							
							// Leaving the loop right after the removal matters, because continuing
							// a for-each over mData after remove could throw
							// ConcurrentModificationException.
							break;
						}
					}
				}
    		}
			
			// The list is fetched again whenever the result code is 400, whether or not a row was
			// removed locally.
			reloadData();
		}
	}
	
    public ArrayList<HashMap<String, Object>> getCurrentFriendsList() {
    	// The cast assumes the loader's list is an ArrayList; before the first load this returns
    	// null.
    	return (ArrayList<HashMap<String, Object>>)mData;
    }
    
    // MARK Broadcast
    public void uplayFriendsDidOpen() 
    {		
    	Intent intent = new Intent("UplayFriendsDidOpen");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
    
    public void uplayFriendSelected(String friendId) 
    {	
    	Intent intent = new Intent("UplayFriendSelected");
		intent.putExtra("UplayFriendId", friendId);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
    
    public void reloadData()
    {    
    	// Offline, nothing happens and the current rows stay. Online, restartLoader builds a new
    	// FriendsListLoader with no cached list, so its onStartLoading forces a fresh fetch.
    	if(SharedMethods.isReachable(getActivity())) 
    	{        	
        	getLoaderManager().restartLoader(0, null, this);
    	}
    }
}
