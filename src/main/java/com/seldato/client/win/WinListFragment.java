/*
 * Shows the win list in a list fragment with a two-option control that switches between Actions
 * and Rewards, loading rows through a WinListLoader driven by the support LoaderManager.
 * onCreateView builds the views, selects Actions and installs the toggle listener;
 * onActivityCreated creates the WinListAdapter and starts loader 0 when the network is reachable.
 * Each toggle sets winMode, pushes it into the adapter and restarts the loader, so onCreateLoader
 * builds a loader for the new mode and onLoadFinished hands its rows to the adapter. setListShown
 * swaps the progress and list containers and toggles the empty-results frame.
 */
package com.seldato.client.win;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.seldato.SharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.general.UplayData;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

import java.util.HashMap;
import java.util.List;

public class WinListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<HashMap<String, Object>>> {

	// This is the Adapter being used to display the list's data.
    WinListAdapter mAdapter;
    RadioGroup segmentedControl;
    
    /**
     * Records which container is visible so setListShown can skip a repeated request for the same
     * state.
     */
    boolean mListShown;
    String pCode;
    String gCode;
    
    View mListContainer;
    View mProgressContainer;
    View mInternalFrame;

    ListView mListView;

    /**
     * "Actions" or "Rewards"; read by onCreateLoader for the next load and by onListItemClick.
     */
    String winMode;

    /**
     * Builds the list view with the actions/rewards segmented control.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUplay.w("winlist onCreateView", "1");
        
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        
        UplayData uplayInfo = UplayData.INSTANCE;
        
        mListView = (ListView)root.findViewById(android.R.id.list);
        mListContainer = root.findViewById(R.id.listContainer);
        mProgressContainer = root.findViewById(R.id.progressContainer);
        // The list counts as shown at first, so the first setListShown(false) does the switch to
        // the progress spinner.
        mListShown = true;
        
        mInternalFrame = root.findViewById(R.id.internalFrame);
        TextView empty = (TextView)root.findViewById(R.id.internalEmpty);
    	View searchBtn = root.findViewById(R.id.searchBtn);
    
    	empty.setText(R.string.ip_noResults);
        searchBtn.setVisibility(View.INVISIBLE);
    
    	segmentedControl = (RadioGroup)root.findViewById(R.id.buttongroup);
        
        // Only the win module restyles both options with its own backgrounds, icons and text
        // color.
        if(uplayInfo.uplayModule.equals("UplayModuleWin")){
        
        	RadioButton actionsButton = (RadioButton)segmentedControl.findViewById(R.id.option1);
        	actionsButton.setBackgroundResource(R.drawable.winmodule_segmented);
        	Drawable actionDrawable = getResources().getDrawable(R.drawable.action_win_tab);
        	actionsButton.setCompoundDrawablesWithIntrinsicBounds(null,actionDrawable,null,null);
        	actionsButton.setTextColor(getResources().getColor(R.color.dark));
       
        	RadioButton rewardButton = (RadioButton)segmentedControl.findViewById(R.id.option2);
        	rewardButton.setBackgroundResource(R.drawable.winmodule_segmented);
        	Drawable rewardDrawable = getResources().getDrawable(R.drawable.reward_win_tab);
        	rewardButton.setCompoundDrawablesWithIntrinsicBounds(null,rewardDrawable,null,null);
        	rewardButton.setTextColor(getResources().getColor(R.color.dark));
        }
        
        // Actions is checked before the listener is installed, so this selection triggers no
        // reload; mAdapter does not exist yet at this point.
        segmentedControl.check(R.id.option1);
        winMode = "Actions";
        uplayActionsDidOpen();
        
        pCode = uplayInfo.pCode;
        gCode = uplayInfo.gCode;
        
        segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
				
				 // Without a network only an error is shown; winMode, the adapter mode and the
				 // loader stay as they were.
				 if(!SharedMethods.isReachable(getActivity())){
		    			String error = getString(R.string.Title_Error);
		    			String errorString = getString(R.string.ip_NetworkErrorMessage);
		    			displayAlert(error, errorString);
		         }else {
		         
			        RadioButton checkedRadioButton = (RadioButton)rGroup.findViewById(checkedId);
					boolean isChecked = checkedRadioButton.isChecked();
					
					// The listener fires for the newly checked id, and only a checked option
					// changes the mode.
					if (isChecked) {
						if(checkedId == R.id.option1) {
							winMode = "Actions";
							uplayActionsDidOpen();
							
						} else if (checkedId == R.id.option2) {
							winMode = "Rewards";
							uplayRewardsDidOpen();
						}
						
						// Relies on mAdapter, which is created in onActivityCreated, so a toggle
						// must come after that.
						mAdapter.setWinMode(winMode);
						refreshTableViews();
					}
		         }
			}
		});
        
        return root;
    }
    
    public void displayAlert(String title, String message){
    	SharedMethods.showAlertError(getActivity(), title, message, false);
	}
  
    public void refreshTableViews(){
    	 // Restarting loader 0 discards the old loader and calls onCreateLoader again, picking up
    	 // the current winMode.
    	 getLoaderManager().restartLoader(0, null, this);
    }
    
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // winMode is "Actions" here, as set in onCreateView.
        mAdapter = new WinListAdapter(getActivity(), winMode);
        setListAdapter(mAdapter);
        
        if(SharedMethods.isReachable(getActivity()))
		{
            /* Setup the progress spinner and data. */
            setListShown(false);
            
            /* Start the asynchronous Loader. */
            getLoaderManager().initLoader(0, null, this);
        } else {
           
        	// The offline alert appears only on first creation, not when the fragment is recreated
        	// from saved state.
        	if(savedInstanceState==null)
        		SharedMethods.showAlertError(getActivity(), getActivity().getString(R.string.Title_Error), getActivity().getString(R.string.ip_NetworkErrorMessage), false);
        	
        	// Offline, the control and the empty list container are shown directly, with no
        	// spinner.
        	segmentedControl.setVisibility(View.VISIBLE);
        	mListShown = true;
        	
        	mProgressContainer.setVisibility(View.GONE);
        	mListContainer.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Creates the loader for the current win mode.
     */
    @Override public Loader<List<HashMap<String, Object>>> onCreateLoader(int id, Bundle arg) {
        // pCode and gCode were copied from the shared data in onCreateView.
        return new WinListLoader(getActivity(), winMode, pCode, gCode);
    }
    
    /**
     * Load the data provided from the menu selected.
     */
    @Override public void onLoadFinished(Loader<List<HashMap<String, Object>>> loader, List<HashMap<String, Object>> data) {
    	 
    	// The host must be a UplayClientActivity; its action bar and options menu are refreshed
    	// after every load.
    	Activity act = getActivity();
    	
        UplayClientActivity uActivity = (UplayClientActivity)act;
		uActivity.refreshActionBar();
		ActivityCompat.invalidateOptionsMenu(act);
		
		segmentedControl.setVisibility(View.VISIBLE);
        
    	// A null result leaves the adapter's rows untouched and just replaces the spinner with the
    	// list container.
    	if(data == null)
		{
            mListShown = true;
            
            mProgressContainer.setVisibility(View.GONE);
        	mListContainer.setVisibility(View.VISIBLE);
		} else {
	       	mAdapter.setData(data);
			
	       	// Animates the switch only while the fragment is resumed; otherwise it changes
	       	// visibility without animation.
	       	if (isResumed()) {
	            setListShown(true);
	        } else {
	            setListShownNoAnimation(true);
	        }			
		}
    }

    @Override public void onLoaderReset(Loader<List<HashMap<String, Object>>> arg0) {
        // Empties the adapter so it holds no rows from a loader being reset.
        mAdapter.setData(null);
    }

    /**
     * The following methods handle the exclusive display of the progress container 
     * during the Loading of the SeldaTo.
     * 
     */
    
    public void setListShown(boolean shown, boolean animate){
    	
		// Runs on every call, even when the shown state does not change, so the empty frame
		// follows the adapter's current count.
		listViewEmptyCheck();
    	
        if (mListShown == shown) {
            return;
        }
        
        mListShown = shown;
        
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            
            mProgressContainer.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list container's layout space while the spinner
            // shows.
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }
    
    /**
     * In rewards mode, shows the redeemed-reward dialog for purchased rewards.
     */
    @Override 
    public void onListItemClick(ListView l, View v, int position, long id) {
    	
    	// Only reward rows respond to taps, and the adapter shows a dialog only when the reward is
    	// already purchased.
    	if(winMode.equals("Rewards")) {
    		
    		mAdapter.displayPurchasedReward(position);

    	}
    }
  
    /**
     * Broadcasts locally that the actions tab was opened.
     */
    public void uplayActionsDidOpen(){
    	// Sent through LocalBroadcastManager, so only receivers registered in this app see it.
    	Intent intentAction = new Intent("UplayActionsDidOpen");
    	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentAction);
    }
    
    /**
     * Broadcasts locally that the rewards tab was opened.
     */
    public void uplayRewardsDidOpen(){
    	Intent intentAction = new Intent("UplayRewardsDidOpen");
    	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentAction);
    }
    
    public void listViewEmptyCheck() {
    	// With rows present the list replaces the empty-results frame and is told to redraw; a
    	// null adapter or zero rows shows the frame.
    	if(mAdapter!=null && mAdapter.getCount()>0) {
    		mListView.setVisibility(View.VISIBLE);
    		mInternalFrame.setVisibility(View.GONE);
    		mAdapter.notifyDataSetChanged();
    	} else {
    		mListView.setVisibility(View.GONE);
    		mInternalFrame.setVisibility(View.VISIBLE);
    	}
    }
}
