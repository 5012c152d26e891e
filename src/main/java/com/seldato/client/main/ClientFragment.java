package com.seldato.client.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.friends.FriendsListFragment;
import com.seldato.client.profile.ProfileFragment;
import com.seldato.client.shop.ShopFragment;
import com.seldato.client.win.WinListFragment;
import com.seldato.general.UplayData;
import com.uplaysdklib.R;

/**
 * Hosts the profile, friends, optional win and shop tabs; each tab's content is a child fragment
 * found again by its tag, so the TAG_ values must stay unique.
 */
public class ClientFragment extends SherlockFragment implements TabHost.OnTabChangeListener {

	public static final String 	TAG_MAIN 	    = "main";
	public static final String 	TAG_WIN 		= "win";
	public static final String 	TAG_FRIENDS 	= "friends";
	public static final String 	TAG_SHOP 		= "shop";
	
	/**
	 * Internal indices for updateTab, not TabHost positions: when the win tab is left out, shop
	 * sits at position 2, not 3.
	 */
	public static final int 	INDEX_MAIN 		= 0;
	public static final int 	INDEX_FRIENDS 	= 1;
	public static final int 	INDEX_WIN 		= 2;
	public static final int 	INDEX_SHOP 		= 3;
	
	private TabHost 	mTabHost;
	private View 		mClientView;
	private int 		mCurrentTab;
    private String      mModule;
	
	public ClientFragment() {
	}

	/**
	 * Android recreates fragments through the empty constructor, so mModule set here survives only
	 * through setRetainInstance or the saved bundle.
	 */
	public ClientFragment(String module) {
        mModule = module;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		
		// inflate the view without attaching it to a parent
		mClientView = inflater.inflate(R.layout.client_view, null);
		
		// TabHost.setup() must run before any addTab when the host is not inside a TabActivity.
		mTabHost = (TabHost) mClientView.findViewById(android.R.id.tabhost);
		mTabHost.setup();
        
        // add user profile
		mTabHost.addTab(newTab(TAG_MAIN, R.string.Menu_Profile, R.drawable.main_tab, R.id.tabmain));
		
        // add friends
		mTabHost.addTab(newTab(TAG_FRIENDS, R.string.ip_Friends, R.drawable.friends_tab,  R.id.tabfriends));
		
        // add WIN if not hidden
        if(mModule != null && !mModule.equals("UplayModulesAllWithoutWin") && !mModule.equals("UplayModuleProfileFriends")) {
			// A null module also hides the win tab, the same as the two named modules.
			mTabHost.addTab(newTab(TAG_WIN, R.string.Win, R.drawable.win_tab, R.id.tabwin));
        }
        
        // add SHOP
		mTabHost.addTab(newTab(TAG_SHOP, R.string.Shop, R.drawable.shop_tab, R.id.tabshop));
        
		
		return mClientView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The listener is attached only after all tabs exist, so adding tabs in onCreateView does
		// not fire onTabChanged.
		mTabHost.setOnTabChangedListener(this);
		
		// set current tab, by its tag: mCurrentTab is an internal index, not a TabHost position
		mTabHost.setCurrentTabByTag(new String[] {TAG_MAIN, TAG_FRIENDS, TAG_WIN, TAG_SHOP}[mCurrentTab]);
		
		// manually start loading stuff in the tab shown (the first one when the stored tab is hidden)
		onTabChanged(mTabHost.getCurrentTabTag());
	}

	/**
	 * Builds a tab with a custom indicator view; the indicator is inflated against the tab widget
	 * without attaching so its layout params resolve.
	 */
	private TabHost.TabSpec newTab(String tag, int labelId, int iconId, int tabContentId) {
		View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((TextView) indicator.findViewById(R.id.title)).setText(labelId);
		((ImageView) indicator.findViewById(R.id.icon)).setImageResource(iconId);

		// The spec built here is discarded; the returned spec is built fresh with the same tag,
		// indicator and content.
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(tabContentId);
		return mTabHost.newTabSpec(tag).setIndicator(indicator).setContent(tabContentId);
	}

	@Override
	public void onTabChanged(String tabId) {
			
		// Unknown tags are ignored, so no fragment is loaded for them.
		if (TAG_MAIN.equals(tabId)) {
			updateTab(INDEX_MAIN);
		} else if (TAG_WIN.equals(tabId)) {
			updateTab(INDEX_WIN);
		} else if (TAG_FRIENDS.equals(tabId)) {
			updateTab(INDEX_FRIENDS);
		} else if (TAG_SHOP.equals(tabId)) {
			updateTab(INDEX_SHOP);
		} 

	}

	/**
	 * Records the tab, refreshes the menu and either creates the tab's fragment in its frame or
	 * refreshes the existing one.
	 */
	private void updateTab(int tabIndex) {
		
		String tabId = null;
		int frameId = 0;
		
		// The cast requires the host activity to be UplayClientActivity.
		UplayClientActivity activity = (UplayClientActivity)getActivity();
		
		// set this, if user reselects same tab
		mCurrentTab = tabIndex;
		
		// update here dependent on tab
		switch(tabIndex){
		
			case INDEX_MAIN:
				tabId = TAG_MAIN;
				frameId = R.id.tabmain;
				activity.setTabPage("MAIN");
			    
                // modify visibility of menu items
                getSherlockActivity().supportInvalidateOptionsMenu();

				break;
				
			case INDEX_FRIENDS:
				tabId = TAG_FRIENDS;
				frameId = R.id.tabfriends;
				activity.setTabPage("FRIENDS");
				// modify visibility of menu items
                getSherlockActivity().supportInvalidateOptionsMenu();
				break;
				
			case INDEX_WIN:
				tabId = TAG_WIN;
				frameId = R.id.tabwin;
				activity.setTabPage("WIN");
				// modify visibility of menu items
                getSherlockActivity().supportInvalidateOptionsMenu();
                
				break;
				
			case INDEX_SHOP:
				tabId = TAG_SHOP;
				frameId = R.id.tabshop;
				activity.setTabPage("SHOP");
				// modify visibility of menu items
                getSherlockActivity().supportInvalidateOptionsMenu();
				break;
				
			// Any index outside 0..3 falls back to the profile tab.
			default:
				tabId = TAG_MAIN;
				frameId = R.id.tabmain;
				activity.setTabPage("MAIN");
				getSherlockActivity().supportInvalidateOptionsMenu();
				break;
		}
		
		FragmentManager fm = getFragmentManager();
		Fragment frag = fm.findFragmentByTag(tabId);
		
		// Fragments are created once per tag; later visits reuse them rather than replace them.
		if (frag == null) {
			// if it's not instanciated, create a new instance
			if (TAG_MAIN.equals(tabId)) {
				frag = new ProfileFragment();
			} else if (TAG_WIN.equals(tabId)) {
				frag = new WinListFragment();
			} else if (TAG_FRIENDS.equals(tabId)) {
				frag = new FriendsListFragment();
			} else if (TAG_SHOP.equals(tabId)) {
				frag = new ShopFragment();
			}

			fm.beginTransaction().replace(frameId, frag, tabId)
					.commit();
		} else {
			// if it's already instanciated
			// get items to refresh
			UplayData uplayData = UplayData.INSTANCE;
			ProfileFragment fragUser;
			FriendsListFragment fragFriends;
			
			// Only friends always reload; the profile reloads only when the shared changed flag is
			// set, and shop and win are left as they are.
			switch (mCurrentTab) {
			case INDEX_FRIENDS:
				// refresh friends list
				if (frag instanceof FriendsListFragment) {
					fragFriends = (FriendsListFragment) frag;
				    fragFriends.reloadData();
				}
				break;
			case INDEX_MAIN:
				// check if profile has to be refreshed
				if (uplayData.mIsProfileChanged && frag instanceof ProfileFragment) {
					// reset changed flag
					uplayData.mIsProfileChanged = false;
					
					fragUser = (ProfileFragment) frag;
					// reload complete user data
					fragUser.reloadProfile();
				}
				break;
			case INDEX_SHOP:
				break;
			case INDEX_WIN:
				break;
			}
		}
	}
	
	/**
	 * Retaining the instance keeps mModule and mCurrentTab across configuration changes, where the
	 * bundle is not read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// instance should be kept
		setRetainInstance(true);
		
		// let's get the data from bundle, when app gets killed while being inactive
		if(savedInstanceState != null){			
			// restore values from to be resumed
			if(!savedInstanceState.isEmpty()){		
				// Keys must match those written in onSaveInstanceState.
				mCurrentTab = savedInstanceState.getInt("uplay_curtab");
                mModule     = savedInstanceState.getString("uplay_curmod");
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("uplay_curtab", mCurrentTab);
        outState.putString("uplay_curmod", mModule);
	}

    public String getModule(){
        return mModule;
    }
    
    public void setModule(String module){
        mModule = module;
    }

    /**
     * Always replaces the shop fragment with a fresh one so its data is reloaded; failures such as
     * a detached fragment are swallowed.
     */
    public void refreshShopTab() {
        try
        {
            int frameId = R.id.tabshop;
            // modify visibility of menu items
            getSherlockActivity().supportInvalidateOptionsMenu();
            FragmentManager fm = getFragmentManager();
            Fragment frag = fm.findFragmentByTag(TAG_SHOP);

            frag = new ShopFragment();
            fm.beginTransaction().replace(frameId, frag, TAG_SHOP).commit();
        } catch (Exception e) { }
    }
}
