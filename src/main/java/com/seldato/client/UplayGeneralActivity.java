/*
 * Reads the "actionState" extra and adds one matching fragment to R.id.fragment_container. It also
 * registers itself in UplayData as the current activity, both when created and when a child screen
 * returns. The options menu depends on that state: LOAD_TOS inflates the TOS menu, and any other
 * state gets a single close item. mCreateAccount, which comes from the "subState" extra, decides
 * whether accepting the TOS returns 333. Result codes from child screens flow back up through
 * onActivityResult. Codes 122, 311, 322 and 666 are passed on by finishing with the same code, and
 * 333 is handed to the account fragment on screen.
 */
package com.seldato.client;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.seldato.client.createAccount.CreateAccountFragment;
import com.seldato.client.friends.profile.FriendProfileFragment;
import com.seldato.client.friends.search.FriendsSearchFragment;
import com.seldato.client.linkFB.CreateAccountWithFBFragment;
import com.seldato.client.linkFB.CreateAndLinkFragment;
import com.seldato.client.linkFB.LinkData;
import com.seldato.client.linkFB.LinkFragment;
import com.seldato.client.profile.Profile;
import com.seldato.general.UplayData;
import com.seldato.general.WebViewFragment;
import com.seldato.general.faq.FaqAFragment;
import com.seldato.general.faq.FaqListFragment;
import com.seldato.general.settings.AboutViewFragment;
import com.seldato.general.settings.SettingsListFragment;
import com.seldato.general.tos.TOSFragment;
import com.seldato.general.units.UnitHistoryListFragment;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UplayGeneralActivity extends SherlockFragmentActivity {

    /**
     * Set only for LOAD_TOS with subState "CreateAccount"; it decides whether tos_accept returns
     * 333.
     */
    private boolean mCreateAccount;
    private String mActionState;
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getSupportActionBar();
        // The title is blanked so that only the icon shows in the action bar.
        actionBar.setTitle(""); 
        actionBar.setIcon(R.drawable.t0_uplay_logo_image);
        
        // Build.VERSION.SDK is a string, so it is parsed before the compare; the colored
        // background is applied only from HONEYCOMB upward.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
          
          actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
        
        }
        
        getSupportLoaderManager();
        setContentView(R.layout.module_view);
           
        UplayData uplayData = UplayData.INSTANCE;
        // Registered so that shared helpers such as SharedMethods.isNetOK find this activity.
        uplayData.setCurrentActivity(this);

        // Grab our extras for easier reference.
        Bundle extras = getIntent().getExtras();

        // First, grab the actionState. We'll use this to decide which fragment to show.
        mActionState = extras.getString("actionState");

        // A recreated activity gets its screen's fragment back from the saved state: add no second
        // one, only set again what the branches below set on the activity.
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
          // Rebuilt the same way as in the LOAD_TOS branch. The equals call on the literal also
          // handles a missing subState.
          mCreateAccount = "CreateAccount".equals(extras.getString("subState"));
          // The title is not kept with the fragment, so it is set again here, as loadFriendSearch
          // does for a new screen.
          if (mActionState.equals("LOAD_SEARCHFRIENDS")) getSupportActionBar().setTitle(R.string.ip_searchUplayUser);
          return;
        }

        // Decide which fragment to show based on the actionState that was passed in.
        if (mActionState.equals("LOAD_WEBVIEW")) {
          // Text selection is disabled for the credits page.
          boolean userSelectionEnabled = true;
          // The page URL comes in the "args0" extra.
          String url = extras.getString("args0");
          if (url.equals(uplayData.creditsUrlString)) userSelectionEnabled = false;

          loadWebView(url, userSelectionEnabled);
        }
        else if (mActionState.equals("LOAD_ABOUT")) {
          loadAbout();
        }
        else if (mActionState.equals("LOAD_SETTINGS")) {
          loadSettingsView();
        }
        else if (mActionState.equals("LOAD_UNITHISTORY")) {
          loadUnitHistory();
        }
        else if (mActionState.equals("LOAD_FAQ")) {
          loadFAQ();
        }
        else if (mActionState.equals("LOAD_FAQANSWER")) {
          loadFAQA();
        }
        else if (mActionState.equals("LOAD_TOS")) {
          String subState = extras.getString("subState");
          // A null or different subState clears the flag, so the accept item returns 333 only
          // while an account is being created.
          if (subState != null && subState.equals("CreateAccount")) {
            mCreateAccount = true;
          } else {
            mCreateAccount = false;
          }
          loadTOS();
        } 
        else if (mActionState.equals("LOAD_LINKACCOUNT")) {
          // Each of the three link states reads the same serialized LinkData under "fbObject" but
          // builds a different fragment from it.
          LinkData fbObject = (LinkData) getIntent().getSerializableExtra("fbObject");
          loadLinkAccount(fbObject);
        }
        else if (mActionState.equals("LOAD_LINKNEW")) {
          LinkData fbObject = (LinkData) getIntent().getSerializableExtra("fbObject");
          loadLinkNewAccount(fbObject);
        }
        else if (mActionState.equals("LOAD_LINKANDCREATE")) {
          LinkData fbObject = (LinkData) getIntent().getSerializableExtra("fbObject");
          loadLinkAndCreateNewAccount(fbObject);
        }
        else if (mActionState.equals("LOAD_FRIENDPROFILE")) {
          // The friend's profile comes as a Parcelable under "object", while the search branch
          // reads a serialized list under the same key.
          Profile object = (Profile) getIntent().getParcelableExtra("object");
          loadFriendProfile(object);
        }
        else if (mActionState.equals("LOAD_SEARCHFRIENDS")) {
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> object = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("object");
            loadFriendSearch(object);
          }
        else if (mActionState.equals("LOAD_CREATE_ACCOUNT")) {
          FragmentManager mFM;
          CreateAccountFragment mCreateAccountFragment;
          FragmentTransaction mTransaction;

          mFM = getSupportFragmentManager();
          
          mCreateAccountFragment = new CreateAccountFragment();

          mTransaction = mFM.beginTransaction();
          
          // This fragment is added inline instead of through a load method.
          mTransaction.add(R.id.fragment_container, mCreateAccountFragment).commit();
          
          // Asks for the options menu to be rebuilt now that the fragment is in the container.
          supportInvalidateOptionsMenu();

        }// else ... do nothing.

    }

    /**
     * Every load method uses add rather than replace, so two calls would stack two fragments in
     * the container; onCreate calls at most one.
     */
    public void loadAbout()
    {
      FragmentManager mFM;
      AboutViewFragment mAboutFragment;
      FragmentTransaction mTransaction;
      
      mFM = getSupportFragmentManager();
      
      mAboutFragment = new AboutViewFragment();

      mTransaction = mFM.beginTransaction();
      
      mTransaction.add(R.id.fragment_container, mAboutFragment).commit();
    }

    public void loadWebView(String url, boolean userSelectionEnabled)
    {
      FragmentManager mFM;
      WebViewFragment mWebViewFragment;
      FragmentTransaction mTransaction;

      mFM = getSupportFragmentManager();

      mWebViewFragment = new WebViewFragment();
      // The URL and the selection flag are set on the fragment before the commit, so they are in
      // place when it is created.
      mWebViewFragment.setUrl(url);
      mWebViewFragment.isUserSelectionEnable = userSelectionEnabled;

      mTransaction = mFM.beginTransaction();

      mTransaction.add(R.id.fragment_container, mWebViewFragment).commit();
    }

    public void loadSettingsView()
    {
      FragmentManager mFM;
      SettingsListFragment mSettingsFragment;
      FragmentTransaction mTransaction;
      
      mFM = getSupportFragmentManager();
      
      mSettingsFragment = new SettingsListFragment();

      mTransaction = mFM.beginTransaction();
      
      mTransaction.add(R.id.fragment_container, mSettingsFragment).commit();
    }
    
    /**
     * Same add-and-commit pattern as loadAbout, with the unit history list.
     */
    public void loadUnitHistory()
    {
      FragmentManager mFM;
      UnitHistoryListFragment mUnitHistoryFragment;
      FragmentTransaction mTransaction;
      
      mFM = getSupportFragmentManager();
      
      mUnitHistoryFragment = new UnitHistoryListFragment();

      mTransaction = mFM.beginTransaction();
      
      mTransaction.add(R.id.fragment_container, mUnitHistoryFragment).commit();
    }
    
    public void loadFAQ()
    {
      FragmentManager mFM;
      FaqListFragment mFaqFragment;
      FragmentTransaction mTransaction;
      
      mFM = getSupportFragmentManager();
      
      mFaqFragment = new FaqListFragment();

      mTransaction = mFM.beginTransaction();
      
      mTransaction.add(R.id.fragment_container, mFaqFragment).commit();
    }
    
    /**
     * Takes no arguments; nothing is passed to the answer fragment from here.
     */
    public void loadFAQA()
    {
      FragmentManager mFM;
      FaqAFragment mFaqAnswerFragment;
      FragmentTransaction mTransaction;
      
      mFM = getSupportFragmentManager();
      
      mFaqAnswerFragment = new FaqAFragment();

      mTransaction = mFM.beginTransaction();
      
      mTransaction.add(R.id.fragment_container, mFaqAnswerFragment).commit();
    }
    
    /**
     * The TOS fragment itself gets no create-account flag; that mode lives in mCreateAccount on
     * this activity.
     */
    public void loadTOS()
    {
      FragmentManager mFM;
      TOSFragment mTOSFragment;
      FragmentTransaction mTransaction;

      mFM = getSupportFragmentManager();

      mTOSFragment = new TOSFragment();

      mTransaction = mFM.beginTransaction();

      mTransaction.add(R.id.fragment_container, mTOSFragment).commit();

    }
    
    /**
     * The LinkData goes straight into the fragment's constructor; the same holds for the other two
     * link screens.
     */
    public void loadLinkAccount(LinkData fbObject)
    {
      FragmentManager mFM;
      LinkFragment mLinkFragment;
      FragmentTransaction mTransaction;
      
      mFM = getSupportFragmentManager();
      
      mLinkFragment = new LinkFragment(fbObject);

      mTransaction = mFM.beginTransaction();
      
      mTransaction.add(R.id.fragment_container, mLinkFragment).commit();
    }
    
    public void loadLinkNewAccount(LinkData fbObject)
    {
      FragmentManager mFM;
      CreateAccountWithFBFragment mLinkFragment;
      FragmentTransaction mTransaction;
      
      mFM = getSupportFragmentManager();
      
      mLinkFragment = new CreateAccountWithFBFragment(fbObject);

      mTransaction = mFM.beginTransaction();
      
      mTransaction.add(R.id.fragment_container, mLinkFragment).commit();
    }
    
    public void loadLinkAndCreateNewAccount(LinkData fbObject)
    {
      FragmentManager mFM;
      CreateAndLinkFragment mLinkFragment;
      FragmentTransaction mTransaction;
      
      mFM = getSupportFragmentManager();
      
      mLinkFragment = new CreateAndLinkFragment(fbObject);

      mTransaction = mFM.beginTransaction();
      
      mTransaction.add(R.id.fragment_container, mLinkFragment).commit();
    }
    
    /**
     * Of the load methods, only this one asks for the options menu to be rebuilt after adding its
     * fragment.
     */
    public void loadFriendProfile(Profile profile)
    {
      FragmentManager mFM;
      FriendProfileFragment mFriendProfileFragment;
      FragmentTransaction mTransaction;
      
      mFM = getSupportFragmentManager();
      
      mFriendProfileFragment = new FriendProfileFragment(profile);

      mTransaction = mFM.beginTransaction();
      
      mTransaction.add(R.id.fragment_container, mFriendProfileFragment).commit();
      
      supportInvalidateOptionsMenu();
      
    }

    public void loadFriendSearch(ArrayList<HashMap<String, Object>> object)
    {
    	// The title is set before the fragment is added, and it stays until something else changes
    	// it.
    	getSupportActionBar().setTitle(R.string.ip_searchUplayUser);
        FragmentManager mFM;
        FriendsSearchFragment mFriendsSearchFragment;
        FragmentTransaction mTransaction;
        
        mFM = getSupportFragmentManager();
        
        mFriendsSearchFragment = new FriendsSearchFragment(object);

        mTransaction = mFM.beginTransaction();
        
        mTransaction.add(R.id.fragment_container, mFriendsSearchFragment).commit();
      }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	boolean result = false;
      
      // getActionState stands in an empty string for a null state, so this check can't throw.
      if(getActionState().equals("LOAD_TOS"))
      {
    
        MenuInflater mGetMenuInflator = getSupportMenuInflater();
        mGetMenuInflator.inflate(R.menu.tos_menu, menu);
        result = super.onCreateOptionsMenu(menu);
      }
      else
      {
      
        // The item is added without an id, so it never matches tos_accept or settings; selecting
        // it falls to the last branch and finishes.
        MenuItem menuItem = menu.add(getString(R.string.ip_CloseButton));
        menuItem.setIcon(R.drawable.t0_close_icon);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        result = true;
      }
      return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        int menuItem = item.getItemId();
        
        // Example: on a TOS screen opened without "CreateAccount", tos_accept fails this check and
        // reaches the last branch, which finishes with no result set.
        if(mCreateAccount && menuItem == R.id.tos_accept)
        {
          Intent t0Intent = new Intent();
          setResult(333, t0Intent);
          finish();

        }
        else if (menuItem == R.id.settings) {
          // Opens another instance of this activity for settings; its result comes back through
          // onActivityResult.
          Intent intent = new Intent(this, UplayGeneralActivity.class);
          intent.putExtra("actionState", "LOAD_SETTINGS");
          startActivityForResult(intent, 0);
        }
        else
        {
        
          finish();
          
        }
        // The base handler still runs after finish has been called.
        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent Data) {

      UplayData uplayData = UplayData.INSTANCE;
      // Registered again because the child screen that just closed may have registered itself as
      // the current activity.
      uplayData.setCurrentActivity(this);
      
      super.onActivityResult(requestCode, resultCode, Data);

      // 122 is the code that SharedMethods.showAlertError sets when close is true. Passing it on
      // closes each activity in the chain in turn.
      if(resultCode == 122)
      {
        Intent t0Intent = new Intent();
        setResult(resultCode, t0Intent);
        finish();
      }
      // Terms accepted on the TOS screen that the Facebook account form opened.
      else if(resultCode == 333)
      {
        // 333 has an effect only when the fragment on screen is the account-with-link form;
        // otherwise it is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof CreateAccountWithFBFragment)
          ((CreateAccountWithFBFragment) fragment).acceptTOS();
      }
      // Other closing cases; any remaining result is ignored.
      else if(resultCode == 311 || resultCode == 322 || resultCode == 666)
      {
        // Pass the result back if it's any of the above cases.
        Intent t0Intent = new Intent();
        // The same code is set again on a new, empty intent, so any data in the child's result
        // intent is not passed along.
        setResult(resultCode, t0Intent);
        finish();

      }
    }
    
    private void restartActivity(){
      // Starts again with the same intent, so the same actionState and extras load once more.
      Intent intent = getIntent();
      finish();
      startActivity(intent);
    }

    private String getActionState() {
      // An empty string stands in for a missing state.
      return (mActionState == null) ? "" : mActionState;
    }

  /**
   * Set Locale, in case user has changed phone locale since last time instance was created.
   * @param newConfig
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Cause UplayData to initialize or reset appropriate values for selected Locale.
    UplayData settings = UplayData.INSTANCE;
    // The UplayData locale is reset before the base class handles the change.
    settings.setLocale();
    super.onConfigurationChanged(newConfig);
  }


}
