/*
 * Fetches an ad configuration over HTTP, keeps the shop ads that are usable on this device, and
 * shows their images in a ViewPager that advances on a timer and wraps around like a circle.
 * requestShopService either starts the request or reuses the parsed arrays; onResponse parses and
 * filters on an AsyncTask into three parallel arrays (button type, link, image URL).
 * loadOtherImagesAndStartShop then starts the timer, builds the adapter and preloads the other
 * images. run() is one 100 ms tick of two countdowns and posts to mHandler to change pages;
 * touches, clicks and pausing reset or cancel those countdowns, and pager position changes
 * synchronize on mPager.
 */
package com.seldato.client.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.tools.AutoThread;
import com.seldato.tools.ImageLoader;
import com.seldato.ui.ImageFitView;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Shop Fragment
 */
public class ShopFragment extends SherlockFragment
		implements View.OnClickListener, ViewPager.OnPageChangeListener, View.OnTouchListener, Runnable {

	ProgressDialog mProgressDialog;

    ShopViewPagerAdapter mPagerAdapter;

	boolean mIsTouchIntercepted;
	View mShowMoreButton;
	ViewPager mPager;
	TextView mShopLbl;


	static ShopFragment newInstance() {
		ShopFragment f = new ShopFragment();
		return f;
	}

	public ShopFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created only when absent, so an instance that already has a loader keeps it and its
		// cache.
		if( mImageLoader == null ){
			mImageLoader = new ImageLoader(getActivity());
		}
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_shop, container, false);
		
		mScrollView = (ScrollView) v.findViewById(R.id.g_scrl);
		mProgressContainer = v.findViewById(R.id.progressContainer);
		mShopContainer = v.findViewById(R.id.shopsFrm);
		mShowMoreButton = v.findViewById(R.id.g_showmore);
		// The show-more button and every page image share this fragment's onClick, told apart by
		// view id.
		mShowMoreButton.setOnClickListener(this);
		
        mShopLbl = (TextView) v.findViewById(R.id.shops_index);
    	mShopbb = v.findViewById(R.id.shopsbb);
        mPager = (ViewPager) v.findViewById(R.id.pager);
        // Page changes drive the index label, the redraws and the wraparound jump in
        // onPageSelected.
        mPager.setOnPageChangeListener(this);
        

		// Runs on every view creation; when image URLs already exist it skips the network and only
		// reloads images.
		requestShopService();
        
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * A non-null mShopImageURL means an earlier response was parsed, so the cached arrays are
	 * reused; otherwise the progress view is shown and the configured ads URL is requested.
	 */
	public void requestShopService() {
		//is cached
		if( mShopImageURL == null ) {
			showProgress();
			
			String url = UplayData.INSTANCE.URL_ADS;
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setHttpHeader("Content-Type","text/xml");
			httpRequest.setmCallback(new HttpResponse() {
				@Override public void onTaskComplete(String response) {
					// dismissProgress then shows the empty state, because mShopImageURL is still
					// null.
					if( (response == null) || (response.length() <= 0) ) {
						dismissProgress();
						return;
                    }
					
					try {
						onResponse(response);

					} catch(Exception t) {
						// Only exceptions from starting the parse task land here; the parsing
						// itself runs later on the background thread.
						dismissProgress();
					}
				}
			});
			httpRequest.execute();
		} else loadAndShowShopAsync();
	}

	/**
	 * Cached path: loadFirstImage runs off the UI thread, then on the UI thread the shop starts
	 * only if a URL existed, and the progress view is dismissed either way.
	 */
	private void loadAndShowShopAsync() {
        new AsyncTask<String, Integer, Boolean>(){

			@Override
			protected Boolean doInBackground(String... params) {
				return loadFirstImage() ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if( result ) loadOtherImagesAndStartShop();
	            dismissProgress();
			}
        }.execute();
    }

	/**
	 * Each call builds a fresh adapter, which starts in single-page mode, so getCurr() is 0 and
	 * page 0 is shown until startShowShop switches to the circle.
	 */
	private void showShop() {
    	synchronized(mPager) {

	    	mPagerAdapter = new ShopViewPagerAdapter();
	        
	        mPager.setAdapter(mPagerAdapter);
	        mPager.setCurrentItem(mPagerAdapter.getCurr(), false);
	        mPager.setVisibility(View.VISIBLE);

	        mShopbb.setVisibility(View.INVISIBLE);
    	}
    }

	/**
	 * Shows the spinner and hides the shop and the show-more button until a dismissProgress
	 * variant runs.
	 */
	private void showProgress() {

		mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		mShopContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

		mProgressContainer.setVisibility(View.VISIBLE);
		mShopContainer.setVisibility(View.GONE);
        mShowMoreButton.setVisibility(View.GONE);
	}

	/**
	 * Picks the shop or the empty layout by whether any image URL was kept.
	 */
	private void dismissProgress() {
		if( (mShopImageURL != null) && (mShopImageURL.length > 0) ) dismissProgressShowShop();
		else dismissProgressShowEmpty();
	}

	private void dismissProgressShowShop() {
		
		mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		mShopContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));

		mProgressContainer.setVisibility(View.GONE);
        mShopContainer.setVisibility(View.VISIBLE);
        mShowMoreButton.setVisibility(View.VISIBLE);

	}

	/**
	 * The shop container stays GONE, but show-more stays visible so the store search can still be
	 * opened.
	 */
	private void dismissProgressShowEmpty() {
		
		mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		mShopContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));

		mProgressContainer.setVisibility(View.GONE);
        mShopContainer.setVisibility(View.GONE);
        mShowMoreButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Two passes: the first fills scratch arrays at the same index as the input list, for each ad
	 * with a valid date, an Android link and non-null ButtonLink and Image; the second packs the
	 * filled slots into arrays of exactly count entries. For example, with three ads where ad 1 is
	 * expired, slots 0 and 2 are filled, count is 2, and the final arrays hold ads 0 and 2 in
	 * order. Null, empty or all-rejected input returns false and leaves the earlier arrays
	 * untouched.
	 */
	private boolean loadImageURL(List<Ads> shops) {
		if( shops == null ) return false;
		
		if( shops.size() > 0 ) {
			//our requirement: there's no gap one ads and another
			int []mmShopButtonType;
			String []mmButtonLink;
			String []mmImageURL;
			
			int size = shops.size();
			
			mmShopButtonType = new int[size];
			mmButtonLink = new String[size];
			mmImageURL = new String[size];
			
			int count = 0;
			for(int i=0;i<size;i++) {
				Ads ads = shops.get(i);
				//check date is valid?
				if( ads.isDateValid() ) {
					Ads.AdsLink ad = ads.Android;
					if( ad != null ) {
						String ButtonLink = ad.ButtonLink;
						HashMap<String, String> Image = ad.Image;
						if( (ButtonLink != null) && (Image != null) ) {
							// Image URL lookup order: device language, then "default", then "en",
							// then any entry.
							String deviceLang = UplayData.INSTANCE.getDeviceLanguage2();
							String url = Image.get(deviceLang);
							if( url == null ) url = Image.get("default");
							if( url == null ) url = Image.get("en");
							if( url == null ) {
								//any lang?
								Object []objs = Image.values().toArray();
								// An ad whose Image map is empty is skipped; its slot stays null
								// and the packing pass drops it.
								if( (objs == null) || (objs.length < 1) ) continue;
								// Which value comes first follows HashMap iteration order, so this
								// fallback language is not fixed.
								url = (String)objs[0];
							}
							
							mmShopButtonType[i] = ads.ButtonTypeId;
							mmButtonLink[i] = ad.ButtonLink;
							mmImageURL[i] = url;
							count++;
						}
					}
				}
			}
			if( count <= 0 ) return false;

			mShopButtonType = new int[count];
			mShopButtonLink = new String[count];
			mShopImageURL = new String[count];

			int k=0;
			for(int i=0;i<size;i++) {
				// A null link marks exactly the skipped slots, since ButtonLink was checked
				// non-null before being stored.
				if( mmButtonLink[i] != null ) {
					mShopButtonType[k] = mmShopButtonType[i];
					mShopButtonLink[k] = mmButtonLink[i];
					mShopImageURL[k] = mmImageURL[i];
					
					k++;
				}
			}
			
			// Preloads the first image on the calling thread, which in onResponse is the
			// AsyncTask's background thread.
			loadFirstImage();
		} else return false;
		
		return true;
	}

	/**
	 * Returns true whenever a first URL exists; it does not report whether loading succeeded.
	 */
	private boolean loadFirstImage() {
		if( (mShopImageURL != null) && (mShopImageURL.length > 0) ) {
			mImageLoader.loadAvatar(mShopImageURL[0]);
			return true;
		}
		return false;
	}

	/**
	 * The order matters: the new timer thread cancels any old one, showShop builds the pager, and
	 * firstLoadingShop holds the start countdown at Integer.MAX_VALUE until the preloading thread
	 * below replaces it.
	 */
	private void loadOtherImagesAndStartShop() {
    	startAutoShopThread();
		showShop();
		firstLoadingShop();
		
		final long start = System.currentTimeMillis();
		
		//now, load other
    	new Thread(){
    		@Override
    		public void run() {
    			if( mShopImageURL != null ) {
    				for(int i=1;i<mShopImageURL.length; i++) {
    					String url = mShopImageURL[i];
    					if( url != null ) {
    						mImageLoader.loadAvatar(url);
    					}
    					
    					//yield between images, except after the last one
    					if( i != (mShopImageURL.length - 1) )
    						Thread.yield();
    				}

    				// Only what remains of TIMEOUT_FIRST, measured from start, is waited:
    				// preloading that takes 1200 ms leaves 1800 ms, and 5000 ms gives -2000, which
    				// is clamped.
    				int timer = TIMEOUT_FIRST - (int)(System.currentTimeMillis() - start);
    				// 1, not 0, because run() only counts down a positive value, so 1 starts auto
    				// mode on the next tick while 0 would leave it stopped.
    				if( timer <= 0 ) timer = 1;
    				
    				mShopTimerStart = timer;
    			} else mShopTimerStart = 1;
    		}
    	}.start();    	
    }

	/**
	 * Parsing and filtering run off the UI thread; onPostExecute starts the shop when something
	 * was kept and then picks the shop or empty layout.
	 */
	public void onResponse(final String result) {
        new AsyncTask<String, Integer, Boolean>(){

			@Override
			protected Boolean doInBackground(String... params) {
				List<Ads> mShop = adsParser(params[0]);
				return loadImageURL(mShop) ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if( result ) loadOtherImagesAndStartShop();

	            dismissProgress();
			}
        	
        }.execute(result);
    }

	/**
	 * Reads "adsconfig", then only the "uat" block when isUAT() is true or only the "prod" block
	 * otherwise, keeping entries whose isShopAds() is true. Returns null when a level is missing
	 * or the array is empty, and an exception part way through returns the ads collected so far.
	 */
	public List<Ads> adsParser(String responseString) {
		
		ArrayList<Ads> shops = null;
		String name = null;
		
		try {
			final JSONObject objResponse = new JSONObject(responseString);
			// The assignment inside the condition keeps the key for the get that follows.
			if( (objResponse != null) && !objResponse.isNull(name = "adsconfig") ) {
				final JSONObject objAdsconfig = (JSONObject) objResponse.get(name);
				if( objAdsconfig != null ) {
					
					boolean isUAT = UplayData.INSTANCE.isUAT();
					if( ( isUAT )  && !objAdsconfig.isNull(name = "uat") ) {
						final JSONObject objUAT = (JSONObject) objAdsconfig.get(name);
						if( (objUAT != null) && !objUAT.isNull(name = "ads") ) {
							final JSONArray uatAdsArray = objUAT.getJSONArray(name);
							if( (uatAdsArray != null) && (uatAdsArray.length() > 0) ) {
								if( shops == null ) shops = new ArrayList<Ads>();
								for(int i=0;i<uatAdsArray.length();i++) {
									JSONObject adsJson = (JSONObject) uatAdsArray.get(i);
									if( adsJson != null ) {
										Ads ads = new Ads(adsJson);
										if( ads.isShopAds() ) shops.add(ads);
									}
								}
							}
						}
					}

					if( (!isUAT)  && !objAdsconfig.isNull(name = "prod") ) {
						final JSONObject objUAT = (JSONObject) objAdsconfig.get(name);
						if( (objUAT != null) && !objUAT.isNull(name = "ads") ) {
							final JSONArray uatAdsArray = objUAT.getJSONArray(name);
							if( (uatAdsArray != null) && (uatAdsArray.length() > 0) ) {
								if( shops == null ) shops = new ArrayList<Ads>();
								for(int i=0;i<uatAdsArray.length();i++) {
									JSONObject adsJson = (JSONObject) uatAdsArray.get(i);
									if( adsJson != null ) {
										Ads ads = new Ads(adsJson);
										if( ads.isShopAds() ) shops.add(ads);
									}
								}
							}
						}
					}
					
				}
			}
		} catch (Exception e) {
		}
		
		return shops;
	}

	/**
	 * Maps the pager position to an index into the shop arrays; needs showShop to have set the
	 * adapter.
	 */
	int getCurrentShopIndex() {
		int position = mPager.getCurrentItem();
		return mPagerAdapter.getItemIndex(position);
	}

	/**
	 * Out-of-range indexes give null; mShopButtonLink must already be set.
	 */
	String getShopLink(int index) {
		return ((index >= 0) && (index < mShopButtonLink.length)) ? 
				mShopButtonLink[index] : 
					null;
	}

	boolean mIsDragging;

	/**
	 * Once circle mode is on, a touch restarts the 15 s idle countdown and stops the running
	 * cycle; asking the scroll view's parent not to intercept lets the swipe reach the pager.
	 * Returning false lets click and paging handling still see the event.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if( mPagerAdapter != null )
		if( mPagerAdapter.isStartShownShop() ) {
			resetScrollShop();
			if( mScrollView != null )
            	mScrollView.getParent().requestDisallowInterceptTouchEvent(true);
		}
		
		return false;
	}

	/**
	 * Each branch continues only when alertNetworkNotReachable returns false.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if( id == R.id.g_showmore ) { //shop_all
			final boolean off = SharedMethods.alertNetworkNotReachable(null);
			if( !off ) {
				cancelScrollShop();
				try {
				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    
				    // startActivity throws when no app handles the store URI, which falls through
				    // to the web link below.
				    String link = "market://search?q=pub:Ubisoft Entertainment";
				    intent.setData(Uri.parse(link));
			    	startActivity(intent);
				} catch (Exception e2) {
					try {
					    Intent intent = new Intent(Intent.ACTION_VIEW);
					    
					    String link = "http://play.google.com/store/apps/details?id=com.calranor.uplay";
					    intent.setData(Uri.parse(link));
				    	startActivity(intent);
					} catch (Exception e3) {
					}
				}
			}

        } else if( (id >= 0) && (id < mShopButtonLink.length) ) {

    		// Page views carry their item index as id (set in instantiateItem), so the range check
    		// above keeps the id inside the arrays.
    		final boolean off = SharedMethods.alertNetworkNotReachable(null);
    		if( !off ) try {
				String link = mShopButtonLink[id];
				
	        	switch( mShopButtonType[id] ) {
				case Ads.TYPE_ID_EXTERNAL_LINK: //web
					// cancelScrollShop stops auto-advance; leaving for another screen pauses the
					// fragment, so onResume restarts it on return.
					cancelScrollShop();
			    	Activity context = getActivity();
			        Intent myIntent = new Intent(context, UplayGeneralActivity.class);
			        myIntent.putExtra("actionState", "LOAD_WEBVIEW");
					// With an empty link the activity is started without "args0".
					if( (link != null) && (link.length() > 0) )
				        myIntent.putExtra("args0", link);
		            context.startActivityForResult(myIntent, 0);
					break;
				case Ads.TYPE_ID_SHOP_LINK: //market
					cancelScrollShop();
				    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				    // The link is used as a package id in the store details URI.
				    marketIntent.setData(Uri.parse("market://details?id=" + link));
			    	startActivity(marketIntent);
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only DRAGGING and SETTLING change the flag; IDLE leaves it as it was.
	 */
	public void onPageScrollStateChanged(int state) {
		if( mPager != null )
        if( state == ViewPager.SCROLL_STATE_DRAGGING ){
        	mIsDragging = true;
        } else if( state == ViewPager.SCROLL_STATE_SETTLING ){
        	mIsDragging = false;
        }
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called on every scroll step, so the vertical parent cannot take over a swipe in
        // progress.
        mPager.getParent().requestDisallowInterceptTouchEvent(true);
	}

	/**
	 * Caps the redraws in onPageSelected; firstScrollShop resets it.
	 */
	int mRedrawCount;
	/**
	 * Bound to the looper of the thread that builds the fragment, so page changes posted from
	 * run() happen there. A non-zero what marks the first tick after the start countdown and
	 * switches the adapter into circle mode before advancing.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
	    	if( (mPager != null) && (mPagerAdapter != null) ) 
	    	synchronized(mPager) {
	    		if( msg.what != 0 ) mPagerAdapter.startShowShop();
	    		
				int pos = mPagerAdapter.getNextPosition(mPager.getCurrentItem());
				mPager.setCurrentItem(pos);
	    	}
		}
	};

	/**
	 * The label shows the 1-based index, e.g. index 2 of 5 images reads "3 <of> 5" using the
	 * mob_of string.
	 */
	public void onPageSelected(int _position) {
    	synchronized(mPager) {
			int position = mPagerAdapter.getItemIndex(_position);
			mShopLbl.setText("" + (position + 1)
					+ " " + 
					getString(R.string.mob_of)
					+ " " + 
					mShopImageURL.length);
			
			//redraw
			if( mRedrawCount++ <= (2*mShopImageURL.length) ) {
				// With 3 images the post-increment check passes for counts 0 through 6, so 7
				// selections redraw.
				int uid = mPagerAdapter.getUID(position);
				View view = mPager.findViewWithTag(uid);
				if( (view != null) && (view instanceof ImageView) ) {
					showFineImage( mShopImageURL[position], 
							(ImageView)view, ImageLoader.TYPE_SHOP, position);
				}
			}
			
			//at either end, jump back into the middle of the circle
			if( ( mPagerAdapter.isStartShownShop() ) 
				&& ( ( _position >= (mPagerAdapter.getCount()-1) )
				|| ( _position == 0) ) ){
				// At either end the pager jumps without animation to the same image near the
				// middle: with size 3, count 12 and curr 6, landing on 11 gives index (11-6)%3=2
				// and jumps to 8.
				mPager.setCurrentItem(
						mPagerAdapter.getCurr() + position, false);
			}

		}
	}
	
	/**
	 * Restarts the timer with a TIMEOUT_FIRST start, resets the redraw count, then posts the
	 * circle switch and re-centering so it runs after the current work on this thread's looper.
	 */
	public void restartAutoShop() {
		startAutoShopThread();
		firstScrollShop();

		if( (mPagerAdapter != null) && (mPager != null) )
		new Handler().post( new Runnable() {
			public void run() {
				synchronized(mPager) {
					mPagerAdapter.startShowShop();
					int index = mPagerAdapter.getItemIndex(mPager.getCurrentItem());
					mPager.setCurrentItem(mPagerAdapter.getCurr() + index);
				}
			}
		});

	}

	/**
	 * Makes onResume restart the timer only after a real pause, not on the first resume, when
	 * loading starts it instead.
	 */
	boolean mPaused;
	@Override
	public void onPause() {
		mPaused = true;
		cancelScrollShop();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	    if( mPaused ) {
			mPaused = false;
			restartAutoShop();
	    }
	}

	@Override
	public void onDestroy() {
		cancelScrollShop();
		
		super.onDestroy();
	}

	/*
	 * UI
	 */
	View mShopbb;
	/**
	 * At most one timer thread is kept; startAutoShopThread cancels the previous one before
	 * replacing it.
	 */
	AutoThread mAutoThread;
	 
	public void startAutoShopThread() {
		cancelScrollShop();
		mAutoThread = new AutoThread(this);
		mAutoThread.start();
	}
	
	public void firstLoadingShop() {
		// Counting down 100 per 100 ms tick, Integer.MAX_VALUE would take about 24.8 days, so auto
		// mode waits for the preloading thread to overwrite it.
		mShopTimerStart = Integer.MAX_VALUE;
		mShopTimerAuto = 0;
	}
		
	public void firstScrollShop() {
		mShopTimerStart = TIMEOUT_FIRST;
		mShopTimerAuto = 0;

		mRedrawCount = 0;
	}
		
	/**
	 * After a touch, auto mode resumes 15 s later; zeroing mShopTimerAuto stops the current cycle.
	 */
	public void resetScrollShop() {
		mShopTimerStart = TIMEOUT_START;
		mShopTimerAuto = 0;
	}
		
	/**
	 * With both at zero, run() only sleeps.
	 */
	public void stopScrollShop() {
		mShopTimerAuto = 0;
		mShopTimerStart = 0;
	}
		
	/**
	 * Besides zeroing the timers, tells the thread to stop and drops the reference.
	 */
	public void cancelScrollShop() {
		stopScrollShop();

		if( mAutoThread != null ) {
			mAutoThread.disableAutoThread();
			mAutoThread = null;
		}
	}
		
	/**
	 * Milliseconds until auto mode starts (0 means idle) and until the next page flip; written
	 * from the UI and preloading threads and counted down in run().
	 */
	int mShopTimerStart;
	int mShopTimerAuto;
	/**
	 * Tick length in ms, used both as the sleep and as the decrement.
	 */
	static final int TIMER_LOOP = 100;
	
	static final int TIMEOUT_START = 15*1000; //15s +
	static final int TIMEOUT_FIRST = 3*1000; //3s +
	static final int TIMEOUT_AUTO = 6*1000; //change every 6 seconds

	/**
	 * Example: firstScrollShop sets 3000, so after 30 ticks the start countdown reaches 0 and
	 * mShopTimerAuto is set to 1; the same call drops it to -99, reloads 6000 and sends what=1.
	 * After that, every 60 ticks sends what=0.
	 */
	public void run() {
		boolean first = false;
		if( mShopTimerStart > 0 ) {
			mShopTimerStart -= TIMER_LOOP;
			if( mShopTimerStart <= 0 ) {
				mShopTimerAuto = 1;
				first = true;
			}
		}
		if( mShopTimerAuto > 0 ) {
			mShopTimerAuto -= TIMER_LOOP;
			if( mShopTimerAuto <= 0 ) {
				mShopTimerAuto = TIMEOUT_AUTO;
				mHandler.obtainMessage(first ? 1 : 0).sendToTarget();
			}
		}
		
		try {
			// An interrupt only ends this tick early.
			Thread.sleep(TIMER_LOOP);
		} catch (InterruptedException e) {
		}
	}

	ScrollView mScrollView;
    View mProgressContainer;
    int []mShopButtonType;
    
    String []mShopButtonLink;
	String []mShopImageURL;
	View mShopContainer;

    ImageLoader mImageLoader;

	int mGameImageIndex = -1;
	
	/**
	 * The key combines type and index, e.g. type 2 and index 3 give -20003, so each type gets its
	 * own block of 10000 keys; imgh is the drawable passed to the loader with it.
	 */
	public void showFineImage(String url, ImageView imageView, int imageType, int imageId) {
		mImageLoader.DisplayImage(url, R.drawable.imgh, imageView, -(imageId + (imageType*10000)), false);
	}
	
	/**
	 * In single-page mode count is 1 and only index 0 shows; after startShowShop the size images
	 * repeat over count pages, starting at curr so swipes work both ways.
	 */
	private class ShopViewPagerAdapter extends PagerAdapter {

		private int size;
		private boolean isStartShownShop;
		private int count;
		private final int curr;

		public boolean isStartShownShop() {
			return isStartShownShop;
		}
		
		/**
		 * notifyDataSetChanged exposes the full count before the jump to the same image in the
		 * middle; the lock on mPager is reentrant when the handler already holds it.
		 */
		public void startShowShop() {
        	synchronized(mPager) {
    			isStartShownShop = true;
    			notifyDataSetChanged();
    			
    			//into safe circle
    			mPager.setCurrentItem(getCurr() +
    					getItemIndex(mPager.getCurrentItem()), false);
            }
		}
		
		public int getCount() {
			return isStartShownShop ? count : 1;
		}

		public ShopViewPagerAdapter() {
			
			size = mShopImageURL.length;
			if( size <= 0 ) size = 1;
			
			// The largest multiple of 2*size not above Ads.ADS_LIMIT: if that limit were 100 and
			// size 3, count is 96 and curr 48, a multiple of size, so page curr shows index 0.
			count = (Ads.ADS_LIMIT/size/2)*size*2;
			curr = count/2;
		}

		/**
		 * With size 3 and curr 48, position 50 gives 2, position 46 gives 3-2=1, and position 45
		 * gives 3, which is clamped to 0.
		 */
		public int getItemIndex(int position) {
			if( isStartShownShop ) {
				if( position >= curr ) return (position - curr) % size;
				else {
					int offset = curr - position;
					int mod = offset % size;
					int index = size - mod;
					return (index >= size) ? 0 : index;
				}
			}
			return 0;
		}

		/**
		 * Negative tags in their own range, separate from the keys built in showFineImage.
		 */
		public int getUID(int pos) {
			return -(330000 + pos);
		}

		public int getCurr() {
			return isStartShownShop ? curr : 0;
		}
		
		/**
		 * Past the last page it wraps to the middle: with count 96, curr 48, size 3, page 95 goes
		 * to 48+0. In single-page mode page 0 maps back to 0.
		 */
		public int getNextPosition(int pos) {
			int i = pos + 1;
			return (i >= getCount()) ? getCurr() + getItemIndex(i) : i;
		}
		
		public Object instantiateItem(View collection,  int _position) {

			ImageFitView view = new ImageFitView(getActivity());
	    	view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// The item index becomes the view id that onClick uses to index the link arrays.
			int position = getItemIndex(_position);
	    	showFineImage(mShopImageURL[position], view, ImageLoader.TYPE_SHOP, position);

			view.setId(position);
			view.setOnTouchListener(ShopFragment.this);
			view.setOnClickListener(ShopFragment.this);
			((ViewPager) collection).addView(view);
			
			return view;
		}

		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
		
		public boolean isViewFromObject(View view, Object object) { return view == object; }

		public void startUpdate(View arg0) {}
		public void finishUpdate(View arg0) {}
		
		/**
		 * No state is saved; showShop rebuilds the pager position.
		 */
		public Parcelable saveState() { return null; }
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}
    }
	
}
