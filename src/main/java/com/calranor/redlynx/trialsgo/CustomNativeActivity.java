/*
 * Hosts a native game engine in one Android activity and bridges it to platform SDKs. The static
 * block loads the native library. Native methods pass lifecycle, focus, key, gamepad, network, ad,
 * sign-in and sharing events down to the engine, and public Java methods expose ads, Play Games or
 * GameCircle achievements, push, Uplay login, Twitter and Weibo sharing, and alarms. The first
 * onCreate stores the instance in a static field, initializes the native side, and picks a store
 * and region setup from activity meta-data; a later onCreate only resumes. Native pause and resume
 * go through m_isPaused so they always alternate, and blocking SDK work runs on dedicated
 * HandlerThreads.
 */
package com.calranor.redlynx.trialsgo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.Status;
import com.sina.weibo.sdk.openapi.models.StatusList;
import com.seldato.InGameSharedMethods;
import com.seldato.SeldaTo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class CustomNativeActivity extends Activity  implements  AdColonyAdListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener, ControllerListener, InGameSharedMethods.InGameResponse, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Gamepad SDK instance; it is only created in the non-Amazon branch of the first onCreate, so
	 * it stays null on Amazon builds and every use checks for null.
	 */
	Controller		mController		= null;
	/**
	 * Updated by onStateEvent from the gamepad connection state; onKeyEvent and onMotionEvent
	 * ignore all input while it is false.
	 */
	private boolean m_controllerConnected = false;
	static 
	{
        // Load the native game library
        System.loadLibrary("TrialsGo");
    }
	
	/**
	 * Account type list passed as the "account_types" extra of the add-account screen in
	 * showAddGoogleAccount.
	 */
	private static String[] m_account = {"com.google"};
	/**
	 * Static handle to the live activity. It is set once, on the first onCreate, and a non-null
	 * value there means the native side is already initialized. Static helpers such as
	 * getGoogleAccountPresent and loginToTwitter dereference it, so they need onCreate to have run
	 * first.
	 */
	private static CustomNativeActivity m_activityInstance = null;
	/**
	 * Filled from the package's versionName in onCreate; stays empty if the package lookup throws.
	 */
	private static String m_appVersion = "";
	/**
	 * Built in onCreate as "version:<name>,store:google" or ",store:amazon"; for example, version
	 * 1.2 on an Amazon build gives "version:1.2,store:amazon".
	 */
	private static String m_appVersionAdColony = "";
	/**
	 * The app id and the video zone id are overwritten with the Amazon values in onCreate when the
	 * Amazon meta-data is nonzero; the rewarded zone id is never switched.
	 */
	private static String m_ADColonyAppId = "YOUR_ADCOLONY_APP_ID";
	private static String m_videoZoneId = "YOUR_ADCOLONY_VIDEO_ZONE_ID";
	private static String m_rewardedVideoZoneId = "YOUR_ADCOLONY_REWARDED_ZONE_ID";
	/**
	 * Set on the first back key down and cleared on back key up, so held-key auto-repeat reaches
	 * onBackKeyDown only once per press.
	 */
	private boolean m_backButtonPressed = false;
	
	/**
	 * Holds the last alarm scheduled by SetAlarmNotification.
	 */
	private PendingIntent 	pendingIntent 	= null;
	/**
	 * Rendering view taken from the gameplay layout; its onPause and onResume are driven from the
	 * activity lifecycle.
	 */
	private GL2View 		m_gl2View = null;
	private PushManager 	m_pushManager = null;
	private AdColonyVideoAd 	m_ad = null;
	private static Context		m_context = null;
	private String			amazonMetaDataName = "Amazon";
	private String			chineseMetaDataName = "Chinese";
	public static final String ADMOB_BANNERADS_ID = "YOUR_ADMOB_AD_UNIT_ID";
	private static final String AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
	/**
	 * Splash image covering the game view; onCreate hides it 2500 ms after creation.
	 */
	private ImageView splashScreen;
	
	/**
	 * Last value passed to onWindowFocusChanged. onResume only resumes the native side while this
	 * is true, and otherwise leaves it to the focus callback.
	 */
	private boolean			m_pHasWindowFocus = true;
	/**
	 * Set from the Amazon meta-data in the first onCreate. It selects GameCircle over Play Games
	 * and skips the gamepad SDK and push receivers.
	 */
	private boolean			m_isAmazonBuild = false;
	/**
	 * Tracks whether onPauseHandle was the last native call of the pair. Every path checks it
	 * before calling onPauseHandle or onResumeHandle, so the engine never gets two pauses or two
	 * resumes in a row.
	 */
	private boolean			m_isPaused = false;
	private boolean			m_volumePressed = false;  // set by a volume key so onWindowFocusChanged skips its handling once
	private int 			m_RotaionON = 1;
	private boolean 		m_showBannerAds = false;
	/**
	 * Edge flag for mNetworkBroadcastReceiver. It starts true so the first connected broadcast is
	 * reported, is cleared after a connected report, and is set again by each disconnect.
	 */
	private boolean 		m_isNetworkConnectionChanged = true;
	/**
	 * Guards the three LocalBroadcastManager registrations in onResume so they happen once;
	 * finishNative clears it when it unregisters.
	 */
	private boolean 		m_UplayBroadcastregister = false;
	private static String 	m_GAMEGENOMEID= "YOUR_UPLAY_GAME_GENOME_ID";
	private static String 	m_UPLAYGAMECODE = "TFR";
	private static String 	m_UPLAYGAMEPLATFORM = "ANDROID";
	private static String 	m_UPLAYENVIRONMENT = "PROD";
	private PopupWindow 	m_popUpWindow;
	private LinearLayout	m_linearLayout;
	private LinearLayout 	m_mainLayout;
	private AdView 			m_adView;
	/**
	 * Each Uplay operation has its own Handler on its own HandlerThread. Calls of one kind run in
	 * order, and a slow call of one kind does not delay the others. All four are created only in
	 * the first onCreate.
	 */
	private static Handler 	m_UplayDelegateThread;
	private static Handler 	m_UplayStartThread;
	private static Handler 	m_UplayLoginThread;
	private static Handler 	m_UplayLogoutThread;
	/**
	 * Observes the system auto-rotate setting. It is registered in onCreate and unregistered in
	 * finishNative.
	 */
	private SettingObserver observer;
	/**
	 * Background Handler for Twitter uploads. It exists only when the Chinese meta-data is 0, like
	 * mTwitter.
	 */
	private static Handler 	m_twitterThread;
	//WEIBO
	private static final String CONSUMER_KEY_WIEBO = "YOUR_WEIBO_APP_KEY";
    private static final String CONSUMER_SECRET_WIEBO = "YOUR_WEIBO_APP_SECRET";
    public static final String REDIRECT_URL = "http://graph.renren.com/oauth/login_success.html";
    public static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
    
    private static final String OAUTH2_ACCESS_TOKEN_URL = "https://open.weibo.cn/oauth2/access_token";
    private WeiboAuth mWeiboAuth; // 微博 Web 授权类
    /**
     * Read from AccessTokenKeeper when the Weibo client is set up. fetchTokenAsync replaces it
     * after a code exchange, and shareToWeibo checks its session before uploading.
     */
    private Oauth2AccessToken mAccessToken;
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";// Twitter
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * Static so the login listener, which runs after authorization completes, can still reach the
     * picture path and title that loginToTwitter received.
     */
    private static String m_tweetPicturePath = "";
    private static String m_tweetTitle = "";
    
    private TwitterApp mTwitter;
    /**
     * Created lazily by uploadWeibo with the token current at that moment, then reused.
     */
    private StatusesAPI mStatusesAPI = null;
    /**
     * Text and image path saved by shareToWeibo and read by uploadWeibo, which may run later,
     * after a Weibo authorization round trip.
     */
    private String content = "";
	private String picturePath = "";
	
	/**
	 * Play Games client. It is built once by initPlayServices and stays null on Amazon builds, or
	 * until that method is called.
	 */
	private GoogleApiClient mClient = null;
	
	// Has the user clicked the sign-in button?
	private boolean clickSign = false;
	
	// Set to true if we are considering ourselves to be connected to the Play Games service.
	// (We don't know if we are actually connected until we get the onConnected() callback).
	private boolean m_isServicesConnected = false; 
	/**
	 * Set asynchronously when GameCircle reports ready. Until then it is null, and
	 * unlockAchievement on an Amazon build does nothing.
	 */
	private AmazonGamesClient agsClient = null;
	/**
	 * Static so the static register and unregister helpers can share it.
	 */
	private static HomeWatcherReceiver mHomeKeyReceiver = null;

	/**
	 * Created on the UI thread in field initialization, so the delayed splash-hiding runnable runs
	 * on the UI thread.
	 */
	private Handler			splashHandler = new Handler();
	/**
	 * Last runnable posted by onKeyDown to restore immersive flags after a volume key.
	 */
	private Runnable	immersiveRunnable;
	 
	/**
	 * Listens for the ACTION_CLOSE_SYSTEM_DIALOGS broadcast with a fresh HomeWatcherReceiver,
	 * replacing whatever the static field held.
	 */
	private static void registerHomeKeyReceiver(Context context) {
		Log.i(HomeWatcherReceiver.class.getSimpleName(), "registerHomeKeyReceiver");
		mHomeKeyReceiver = new HomeWatcherReceiver();
		final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.registerReceiver(mHomeKeyReceiver, homeFilter);
	}

	/**
	 * Skips the call when nothing was registered, because unregisterReceiver throws for an unknown
	 * receiver.
	 */
	private static void unregisterHomeKeyReceiver(Context context) {
		Log.i(HomeWatcherReceiver.class.getSimpleName(), "unregisterHomeKeyReceiver");
		if (null != mHomeKeyReceiver) {
			context.unregisterReceiver(mHomeKeyReceiver);
		}
	}
	
	
	/**
	 * Returns null until the first onCreate has run.
	 */
	public static CustomNativeActivity getNativeActivity()
	{
		return m_activityInstance;
	}
	
	/**
	 * Callback from GoogleApiClient once connect() succeeds; it marks the services connected and
	 * tells the engine.
	 */
	public void onConnected(Bundle connectionHint) {
		// The player is signed in.
		m_isServicesConnected = true;
		onserviceConnected(true);
	}
	
	/**
	 * Only the engine is told about the suspension; m_isServicesConnected keeps its value.
	 */
	public void onConnectionSuspended(int cause) {
		onserviceConnected(false);
		Log.d("FLOW",  "INSIDE onConnectionSuspended cause :" + cause );
	}
	
	/**
	 * A resolution screen is started only when the connect came from showGameServices (clickSign).
	 * Automatic connects from initPlayServices just report failure. The flag is cleared after the
	 * screen starts, so one tap gives at most one resolution attempt. Its result returns as
	 * request code 10, which onActivityResult answers by reconnecting.
	 */
	public void onConnectionFailed(ConnectionResult result) {
		onserviceConnected(false);
		try
		{
			if (clickSign)
			{
				result.startResolutionForResult(this, 10);
				clickSign = false;
			}
		}
		catch (IntentSender.SendIntentException e)
		{
		}
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Sets up the layout, analytics, WeChat and the rotation observer on every creation. The
        // m_activityInstance check then separates the first creation, which initializes the engine
        // and all SDKs, from a recreation, which only replays the resume path. Store and region
        // choices come from activity meta-data compared with the Integer 0.
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.gameplay);
        MMPlugin.init(this);
        
        splashScreen = (ImageView) findViewById(R.id.splashscreen);
	        
        registerHomeKeyReceiver(this);
        UMengTracker.init(this);
        WeChatPlugin.init(this);
        observer = new SettingObserver(new Handler(), this);
		// Observes the accelerometer rotation setting and applies it once right away through
		// setRotation.
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),true,observer);
		observer.setRotation();
		
		m_gl2View = (GL2View) findViewById(R.id.gl2View);
				
  		try {
  			 // A missing package info only logs, leaving m_appVersion empty, and that empty value
  			 // then goes into the AdColony version string.
  			 m_appVersion =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
  		} catch (PackageManager.NameNotFoundException e1) {
  			Log.d("EXCEPTION" ,e1.getMessage() );
  		}
  		
  		if(m_activityInstance == null)
        {
        	// The engine is initialized before m_activityInstance is set, and initMSDK runs on a
        	// plain thread so it does not block creation.
        	initActiviy(this,  getAssets());
            Thread initMSDKThread = new Thread() {
                public void run() {
                	initMSDK();
                }
            };
            initMSDKThread.start();
            m_activityInstance = this;
            
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	            // Hides the navigation bar in sticky immersive mode; the flags exist from KitKat
	            // on, hence the version check. onWindowFocusChanged and onKeyDown reapply them.
	            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }  
	        
            // Google build path: the gamepad SDK is set up with this activity as listener. The
            // else branch swaps in Amazon AdColony ids and starts GameCircle with only the
            // achievements feature.
            if (getMetaData(amazonMetaDataName).equals(0))
            {
            	m_appVersionAdColony = "version:" + m_appVersion + ",store:google";
            	m_isAmazonBuild = false;
				mController = Controller.getInstance(this);
			    mController.init();
			    mController.setListener(m_activityInstance, null);	
            }
            else
            {
            	m_appVersionAdColony = "version:" + m_appVersion + ",store:amazon";
            	m_isAmazonBuild = true;
            	// Amazon AdColony ids
            	m_ADColonyAppId  = "YOUR_ADCOLONY_AMAZON_APP_ID";
        		m_videoZoneId = "YOUR_ADCOLONY_AMAZON_VIDEO_ZONE_ID";
        		AmazonGamesClient.initialize(this, new AmazonGamesCallback() {
        			public void onServiceNotReady(AmazonGamesStatus status) {
        				Log.e("CustomNativeActivity", "GameCircle not ready: " + status);
        			}
        			public void onServiceReady(AmazonGamesClient client) {
        				agsClient = client;
        			}
        		}, EnumSet.of(AmazonGamesFeature.Achievements));
            }
             
            	// Get Uplay initialization
            	HandlerThread uplayDelegateThread = new HandlerThread("UplayDelegate");
    			uplayDelegateThread.start();
    			m_UplayDelegateThread  = new Handler(uplayDelegateThread.getLooper());
    			// Get Uplay start
            	HandlerThread uplayStartThread = new HandlerThread("UplayStart");
    			uplayStartThread.start();
    			m_UplayStartThread  = new Handler(uplayStartThread.getLooper());
    			// Login Start
            	HandlerThread uplayLoginThread = new HandlerThread("UplayLogin");
    			uplayLoginThread.start();
    			m_UplayLoginThread  = new Handler(uplayLoginThread.getLooper());
    			// Logout
            	HandlerThread uplayLogoutThread = new HandlerThread("UplayLogout");
    			uplayLogoutThread.start();
    			m_UplayLogoutThread  = new Handler(uplayLogoutThread.getLooper());
    			
   				// AdColony and Twitter are configured only when the Chinese meta-data is 0;
   				// otherwise Weibo is used and no AdColony call is made.
   				if (getMetaData(chineseMetaDataName).equals(0))
   				{
   					AdColony.configure(this, m_appVersionAdColony, m_ADColonyAppId, m_videoZoneId,  m_rewardedVideoZoneId );
   					AdColony.addV4VCListener( this );
   				}
   				
	        // Keep screen always On
	        m_activityInstance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	        // Locks landscape on the handheld models matched by isArchosGamepad.
	        if (isArchosGamepad())
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        
	    	// The application context rather than the activity, so getAppContext stays usable from
	    	// static code after a recreation.
	    	m_context = getApplicationContext();   
	    	
	    	NetworkController.init();
			if (getMetaData(chineseMetaDataName).equals(0))
			{
	        	mTwitter = new TwitterApp(this, CONSUMER_KEY, CONSUMER_SECRET);
	        	// TWITTER
	        	// Get Twitter start
	        	HandlerThread twitterHandlerThread = new HandlerThread("Twitter");
	        	twitterHandlerThread.start();
	        	m_twitterThread  = new Handler(twitterHandlerThread.getLooper());
			}
			else{
				// WEIBO
				this.mWeiboAuth = new WeiboAuth(this, CONSUMER_KEY_WIEBO, REDIRECT_URL, SCOPE);
				this.mAccessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
			}
        }
        else
        {   // Activity recreated while the native side is already running
            // Recreation path. It resumes the gamepad and AdColony, re-registers receivers, and
            // calls onResumeHandle without checking m_isPaused, then clears that flag.
            if (!m_isAmazonBuild)
            {
               	if (mController != null)
            	{
            		mController.onResume();
            	}
            	if (getMetaData(chineseMetaDataName).equals(0))
        			AdColony.resume( this );
            }
            registerReceivers();
    		onResumeHandle();
            m_isPaused = false;
            SFXPlayer.onResume();
    		if (m_gl2View != null)
    			m_gl2View.onResume();
        }
		
		// The splash is hidden 2500 ms after every onCreate, on the UI thread through
		// splashHandler.
		splashHandler.postDelayed(new Runnable() {
			public void run() {
				splashScreen.setVisibility(View.GONE);
			}
		}, 2500);
		
    }
    
    /**
     * Records the wanted state and does all view work on the UI thread. Showing builds a new popup
     * holding one reused AdView, requests an ad, and only displays the 320x50 popup at the bottom
     * once onAdLoaded fires. Hiding detaches the layouts and AdView and dismisses the popup,
     * nulling each field so the next show starts fresh.
     */
    public void showBannerAds(boolean _visible) {
    	m_showBannerAds = _visible;
    	m_activityInstance.runOnUiThread(new Runnable() {
    		public void run() {
    			if (m_showBannerAds)
    			{
    				if (m_adView == null)
    				{
    					m_adView = new AdView(m_activityInstance);
    					m_adView.setAdSize(AdSize.BANNER);
    					m_adView.setAdUnitId(AD_UNIT_ID);
    				}
    				// A show without a hide in between leaves the AdView in the shown popup's layout:
    				// it is taken out of it and that popup dismissed before the new ones are built.
    				if (m_adView.getParent() != null)
    					((ViewGroup) m_adView.getParent()).removeView(m_adView);
    				if (m_popUpWindow != null)
    					m_popUpWindow.dismiss();
    				m_popUpWindow = new PopupWindow(m_activityInstance);
    				m_linearLayout = new LinearLayout(m_activityInstance);
    				m_mainLayout = new LinearLayout(m_activityInstance);
    				// Negative padding pulls the banner outward by 5 pixels on each side, so it
    				// fills the fixed 320x50 popup.
    				m_linearLayout.setPadding(-5, -5, -5, -5);
    				ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    				params.setMargins(0, 0, 0, 0);
    				m_linearLayout.setOrientation(LinearLayout.VERTICAL);
    				m_linearLayout.addView(m_adView, params);
    				m_popUpWindow.setContentView(m_linearLayout);
    				// Only the emulator is registered as a test device, so real devices get live
    				// ads.
    				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
    				m_activityInstance.m_adView.loadAd(adRequest);
    				// The popup is shown only after a successful load, so a failed request never
    				// puts an empty popup on screen.
    				m_activityInstance.m_adView.setAdListener(new AdListener() {
    					@Override
    					public void onAdLoaded() {
    						if (m_popUpWindow != null)
    						{
    							m_popUpWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    							m_popUpWindow.setClippingEnabled(false);
    							m_popUpWindow.setWidth(320);
    							m_popUpWindow.setHeight(50);
    							m_popUpWindow.showAtLocation(m_activityInstance.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    							m_popUpWindow.update();
    						}
    					}
    				});
    			}
    			else
    			{
    				// Each view is nulled only if it was attached. A hide without a prior show
    				// therefore just dismisses the popup, if there is one.
    				if (m_linearLayout != null && m_linearLayout.getParent() != null)
    				{
    					((ViewGroup) m_linearLayout.getParent()).removeView(m_linearLayout);
    					m_linearLayout = null;
    				}
    				if (m_mainLayout != null && m_mainLayout.getParent() != null)
    				{
    					((ViewGroup) m_mainLayout.getParent()).removeView(m_mainLayout);
    					m_mainLayout = null;
    				}
    				if (m_adView != null && m_adView.getParent() != null)
    				{
    					((ViewGroup) m_adView.getParent()).removeView(m_adView);
    					m_adView = null;
    				}
    				if (m_popUpWindow != null)
    				{
    					m_popUpWindow.dismiss();
    					m_popUpWindow = null;
    				}
    			}
    		}
    	});
    }
    
    /**
     * Connect path for a user tap. It does nothing on Amazon builds, before initPlayServices, or
     * when already connected. Without a network the engine is told at once that services are off;
     * otherwise connect starts and clickSign lets a failure open the resolution screen.
     */
    public void showGameServices(){
    if (m_isAmazonBuild == false){
	    if (mClient != null){
	    	if (mClient.isConnected() == false)
	    	{
	    		if (getNetworkConnectionType() == -1)
		    	{
		    		onserviceConnected(false);
		    	}
	    		else
	    		{
	    			mClient.connect();
	    			clickSign = true;
	    		}
	    	} 
	    }
    	}
    }
    
    /**
     * Builds the Play Games client on the first call and starts a silent connect. Later calls do
     * nothing, even if that connect failed; showGameServices is the path that retries.
     */
    public void initPlayServices() {
			if (mClient == null)
			{
				// Create the Google Api Client with access to Games
				GoogleApiClient.Builder builder = new GoogleApiClient.Builder( this );
				
				builder.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this);
				mClient = builder.build();
				mClient.connect();
	    	}
	}
	
	/**
	 * Amazon builds report 100 percent progress to GameCircle, which completes the achievement,
	 * and ignore the result. Other builds unlock through Play Games only while connected, so calls
	 * made while signed out are dropped.
	 */
	public void unlockAchievement(String achieventID)
	{
	    if (m_isAmazonBuild == true && agsClient != null)
	    {
	    	AchievementsClient acClient = agsClient.getAchievementsClient();
	        AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(achieventID, 100.0f);
	        handle.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
				public void onComplete(UpdateProgressResponse result) {
	        }
	    });
	    }
	    else
	    {
	    	if (mClient != null)
	    	{
		    	if (mClient.isConnected())
		    	{
		    		Games.Achievements.unlock(mClient, achieventID); 
		    	}
		    }
	    }
    }
	
	public boolean isServicesConnected()
	{
		return m_isServicesConnected;
	}
	
	public static String getExtractedDataPath()
	{
		// For an external storage root of /sdcard this yields
		// /sdcard/Android/data/com.calranor.redlynx.trialsgo. The directory itself is not created
		// here.
		String extract_path = File.separator + "Android" + File.separator + "data" + File.separator;
		File root = Environment.getExternalStorageDirectory();
		String path = root.toString() + extract_path + "com.calranor.redlynx.trialsgo";
		return path;
	}
	
	/**
	 * True if any device account has the Google type, compared case-insensitively. It is static
	 * and reads through m_activityInstance.
	 */
	public static boolean getGoogleAccountPresent()
	{
		AccountManager manager = (AccountManager) m_activityInstance.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] list = manager.getAccounts();
		for (Account account : list)
		{
			if (account.type.equalsIgnoreCase("com.google"))
			{
				return true;
			}
		}
		return false;
	}
    
    // GPS
    public int getNetworkConnectionType(){
        // Returns 1 when the active network is connected and -1 when there is none or it is not
        // connected; the transport type is not distinguished.
        ConnectivityManager cm = (ConnectivityManager)m_activityInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null)
        {
	        if(activeNetwork.isConnected()){
	            return 1;
	        }
        }
        return -1;
      }
    
    public String getDeviceCountry(){
    	// Uses the carrier network's ISO code. When that is empty, as on a device with no cellular
    	// network, it falls back to the default locale's country code.
    	TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	String ntwIsoCountry = telManager.getNetworkCountryIso();
    	    	
    	if(ntwIsoCountry.equals(""))
    		ntwIsoCountry = Locale.getDefault().getCountry();
    	
    		return ntwIsoCountry;
	    }
	    
    public String getDeviceLanguage(boolean chineseBuild){
    	// The Chinese build gets the full locale, for example "zh_CN", and other builds only the
    	// language, for example "zh".
    	return chineseBuild ? Locale.getDefault().toString() : Locale.getDefault().getLanguage();
	    }
    
    public int getTimeZoneInSec() {
		// getRawOffset excludes daylight saving. A zone at UTC+1 gives 3,600,000 ms, which returns
		// 3600 whether or not summer time is active.
		TimeZone timeZone = TimeZone.getTimeZone(TimeZone.getDefault().getID());
		int timeInMillSec = timeZone.getRawOffset();
		return timeInMillSec / 1000;
	}
	    
    public String getUniqueIdentifier(){
    	// Returns the Wi-Fi MAC address string from WifiManager, or "Unavailable" when it reports
    	// null.
    	WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String address = info.getMacAddress(); 
        if (address == null) {
            address = "Unavailable";
        }
		return address;
    }
    
    public String getDeviceName() {
		// The prefix check is case-sensitive. Manufacturer "acme" with model "acme X1" returns
		// "Acme X1", while manufacturer "acme" with model "Z2" returns "Acme Z2".
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
    /**
     * Uppercases only the first character and leaves the rest unchanged; null or empty input gives
     * "". For example, "pixel" becomes "Pixel" and "HTC" is returned as is.
     */
    private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
    
    private String getSystemVersion() {
		return String.valueOf(android.os.Build.VERSION.SDK_INT);
    }
    
    private String getManifestVersionName() {
    	return m_appVersion;
    }
    
    /**
     * Reads a meta-data value from this activity's manifest entry. It returns null when the bundle
     * or key is absent, or when the lookup throws, which is only printed. Callers compare the
     * result with Integer 0 through equals.
     */
    private Object getMetaData(String name) {
    	Object o = null;
		try {
			ActivityInfo ai = this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				o = metaData.get(name);		    
			}
		
		}catch (Exception e) {
			e.printStackTrace();
		}
		return o;
    }
    
    /**
     * The cache branch makes one level under getCacheDir and ignores mkdir's result, so an
     * existing folder is fine. The other branch relies on Context.getDir, which creates an
     * "app_"-prefixed directory in the app's private data.
     */
    public void createFolder(boolean isCacheDir, String folderName) {
				
		if(isCacheDir){
			File myDir = new File(getCacheDir(), folderName);
			// Create the directory if it doesn't exist
			myDir.mkdir();
		}
		else
		{
			getApplicationContext().getDir(folderName, Context.MODE_PRIVATE);
		}
	}
    
    /**
     * The ownerOnly argument false asks for read permission for everyone on a file in the app's
     * files directory; it needs getAppContext to be set.
     */
    public static void setFileReadable(String fileName) {
    	File file = new File(getAppContext().getFilesDir(), fileName);
    	file.setReadable(true, false);
    }
    
    /**
     * Set only in the first onCreate, so it returns null before that.
     */
    public static Context getAppContext() {
        return CustomNativeActivity.m_context;
    }
    // end GPS
    
	public void connectToWifi() {
		// Opens the system Wi-Fi settings screen; the result is not tracked.
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
    
    
    /**
     * Runs on the UI thread. Request code 100 is answered in onActivityResult, which tells the
     * engine when a Google account now exists.
     */
    public void showAddGoogleAccount() {
    	m_activityInstance.runOnUiThread(new Runnable() {
    		public void run() {
		    	Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
				 intent.putExtra("account_types",m_account);
				 m_activityInstance.startActivityForResult(intent, 100);
    		}
    	});
    }

    @Override
	public void onDestroy() {
    	// The home receiver is unregistered on destroy. The static field keeps its value, and a
    	// later onCreate replaces it.
    	unregisterHomeKeyReceiver(this);
		super.onDestroy();
	}

    @Override
    public void onRestart()
    {
    	super.onRestart();
    	// Both onRestart and onStop forward to the engine after the framework call.
    	onNativeRestart();
    }
    
    @Override
	public void onStop() {
		FlurryTracker.onStop(this);
		super.onStop();
		onNativeStop();

	}


	@Override
	public void onStart() {
		super.onStart();
		FlurryTracker.onStart(this);
	}

	
	@Override
	public void onResume() 
	{
		// Registers the Uplay broadcasts once, resumes the gamepad, receivers and AdColony, then
		// the engine. The engine resumes only if it was paused and the window has focus; without
		// focus, onWindowFocusChanged(true) performs the resume later. The GL view is resumed
		// unconditionally.
		super.onResume();
		UMengTracker.onResume();
	  		
		if (m_UplayBroadcastregister == false)
		{
			m_UplayBroadcastregister = true;
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("UplayAuthenticationSuccess"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("UplayUserDidLogout"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("UplayAuthenticationFailure"));
		}
		
		if (!m_isAmazonBuild )
		{
			if (mController != null)
			{
				mController.onResume();
			}
		}
		registerReceivers();
		if (getMetaData(chineseMetaDataName).equals(0))
			AdColony.resume( this );
		
		if (m_isPaused == true && m_pHasWindowFocus)
		{
			onResumeHandle();
			m_isPaused = false;
			SFXPlayer.onResume();
		}
		if (m_gl2View != null)
			m_gl2View.onResume();
			
	}
	
	@Override
	public void onPause() 
	{
		   // Mirrors onResume in reverse. The engine and sound are paused only if not already
		   // paused, because onWindowFocusChanged(false) may have done it first.
		   super.onPause();
		   UMengTracker.onPause();
		   if (!m_isAmazonBuild && mController != null)
		   {
			   mController.onPause();
		   }	
			unregisterReceivers();
			if (getMetaData(chineseMetaDataName).equals(0))
				AdColony.pause();
			if (m_isPaused == false)
			{
				onPauseHandle();
				m_isPaused = true;
				SFXPlayer.onPause();
			}
		   if (m_gl2View != null)
			   m_gl2View.onPause();
	}
	
	public boolean getWindowFocus()
	{
		return m_pHasWindowFocus;
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        // Focus is stored first so onResume can see it. A focus loss while already paused has
        // nothing to do, and a focus change after a flagged volume key is consumed once. Otherwise
        // gaining focus resumes a paused engine and reapplies immersive mode, and losing focus
        // pauses a running engine. Dialogs and system overlays therefore pause the game without a
        // lifecycle pause.
        m_pHasWindowFocus = hasWindowFocus;
       
		if (m_isPaused == true && m_pHasWindowFocus == false)
			return;
		if (m_volumePressed)
		{
			if (hasWindowFocus)
			{
				m_volumePressed = false;
			}
		}
		else
		{
	        if (hasWindowFocus)
			{
	        	if (m_isPaused)
				{
					onResumeHandle();
					m_isPaused = false;
					SFXPlayer.onResume();
				}
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				} 
			}
	        else
			{
	        	if (m_isPaused == false)
				{
	        		onPauseHandle();
					m_isPaused = true;
					SFXPlayer.onPause();
				}
			}
		}
    }
	
	
	/**
	 * Tears down local broadcasts, the gamepad, the Play Games connection and the rotation
	 * observer, then finishes and kills the process. Nothing after killProcess runs, so any
	 * cleanup has to come before it.
	 */
	public void finishNative()
	{
		
		Log.d("UPLAY", "FinishNative");
		if(m_UplayBroadcastregister){
			m_UplayBroadcastregister = false;
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
  		}
		if (mController != null)
		{
			mController.exit();
		}
		if(!m_isAmazonBuild){
			if (mClient != null)
				if(mClient.isConnected())
					mClient.disconnect();
		}
		getContentResolver().unregisterContentObserver(observer);
		observer = null;
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The engine sees every result first. Then 1000 with 10001 signs out of Play Games; 10,
		// the resolution code from onConnectionFailed, reconnects whatever the result code; and
		// 100, the add-account code, checks for a Google account.
		super.onActivityResult(requestCode, resultCode, data);
		
		onNativeResult(requestCode, resultCode, data);
		try
		{
			if (requestCode == 1000 && resultCode == 10001) 
			{
				if (mClient != null)
				{
					mClient.disconnect();
					m_isServicesConnected = false;
					onGameServiceLogout();
				}
			}
			if (requestCode == 10)
			{
				if (mClient != null)
					mClient.connect();
			}
			
		}
		catch(SecurityException e)
		{
			Log.d("FLOW",  "INSIDE exception " + e );
		}
		// Checked outside the try, so a SecurityException above does not skip the account check.
		if(requestCode == 100) {
				if(getGoogleAccountPresent()) {
					googleAccountAdded();
				}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is consumed and sent to the engine once per press. An open WeChat dialog is closed
		// first and the Weibo share is reported as failed.
		if (keyCode == KeyEvent.KEYCODE_BACK && !m_backButtonPressed)
		{	      	
			//Check for dailog boxes
			if(WeChatPlugin.isDialogOpened()){
				WeChatPlugin.setDialogOpenStatus(false);

				onSinaWeiboPosted(false);
			}

			m_backButtonPressed = true;
			onBackKeyDown();
			
			return true;
		}
		// Menu is consumed on both down and up, so the framework never acts on it.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		else
		{
			// Only the three Honeycomb API levels mark volume presses for onWindowFocusChanged to
			// skip.
			if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2)
					&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
					{
						m_volumePressed = true;
					}
			
			// Volume, d-pad and face or shoulder buttons go to the engine, but false is returned,
			// so the system still handles them, for example by changing the volume.
			if (isAmazonDevice() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
			{
				onVolumeKeyDown();
				return false;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
		        	|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_Y
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A)
			{
				onControllerDown(event.getKeyCode());
				return false;
			}else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1)
			{
				onControllerDown(event.getKeyCode());
				return false;
			}
			
			// On KitKat and later, a volume key schedules the immersive flags to be set again 500
			// ms later, so the navigation bar returns to hidden after the key.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
					immersiveRunnable = new Runnable() {
						public void run() {
							getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					};
					getWindow().getDecorView().postDelayed(immersiveRunnable, 500);
				}
			} 
		}
		
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		// Back up always clears the repeat guard and is consumed, even if the down was not seen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			m_backButtonPressed = false;
			onBackKeyUp();
			
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		else
		{
			// Same routing as onKeyDown, but key-up handlers go to the engine and no immersive or
			// volume flag is touched.
			if (isAmazonDevice() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
			{
				onVolumeKeyUp();
				return false;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
		        	|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_Y
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A)
			{
				onControllerUp(event.getKeyCode());
				return false;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1)
			{
				onControllerUp(event.getKeyCode());
				return false;
			}
			
		}
		
		return false;
	}
	
	/**
	 * The push receivers are registered only on non-Amazon builds with Chinese meta-data 0; the
	 * connectivity receiver is registered for every build.
	 */
	public void registerReceivers() {
		if(!m_isAmazonBuild )
		{
  			if (getMetaData(chineseMetaDataName).equals(0))
  			{
    			IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
    			registerReceiver(mReceiver, intentFilter);
    			registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() +"." + "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
  			}
		}
		registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * Each unregister is wrapped in its own try block, because unregisterReceiver throws for a
	 * receiver that is not registered; one missing receiver therefore does not stop the rest.
	 */
	public void unregisterReceivers() {
		
		try {
			if(!m_isAmazonBuild && getMetaData(chineseMetaDataName).equals(0))
			{
				unregisterReceiver(mReceiver);
			}
			unregisterReceiver( mNetworkBroadcastReceiver );
		}
		catch (Exception e)
		{
		}
		
		try {
			if(!m_isAmazonBuild && getMetaData(chineseMetaDataName).equals(0))
			{
				unregisterReceiver( mBroadcastReceiver );
			}
		}
		catch (Exception e)
		{
		}
		
		try {
			unregisterReceiver( mNetworkBroadcastReceiver );
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Only a deep link has an effect: it goes to the engine. The push status extras only reach
	 * showMessage, which has an empty body. Afterwards the extras are stripped from the activity's
	 * own intent, not the one passed in, so a restart does not replay them.
	 */
	private void checkMessage(Intent intent)
	{
		if (intent != null)
		{
			if (intent.hasExtra("deep_link"))
			{
				onMessageReceived(intent.getExtras().getString("deep_link"));
			}
			if (intent.hasExtra("PUSH_RECEIVE_EVENT"))
			{
				showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
			}
			else if (intent.hasExtra("UNREGISTER_EVENT"))
			{
				showMessage("unregister");
			}
			else if (intent.hasExtra("REGISTER_ERROR_EVENT"))
			{
				showMessage("register error");
			}
			else if (intent.hasExtra("UNREGISTER_ERROR_EVENT"))
			{
				showMessage("unregister error");
			}
			resetIntentValues();
		}
	}
	
	/**
	 * The else-if chain removes at most one of the listed extras per call, the first one found in
	 * this order.
	 */
	private void resetIntentValues()
	{
		Intent mainAppIntent = getIntent();
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT"))
		{
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		}
		else if (mainAppIntent.hasExtra("REGISTER_EVENT"))
		{
			mainAppIntent.removeExtra("REGISTER_EVENT");
		}
		else if (mainAppIntent.hasExtra("UNREGISTER_EVENT"))
		{
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		}
		else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT"))
		{
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		}
		else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT"))
		{
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}
	}
	
	private void showMessage(String message)
	{
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Both branches call checkMessage, so a missing extras bundle changes nothing; a null
		// intent is ignored, including the super call.
		if (intent != null)
		{
			super.onNewIntent(intent);
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				checkMessage(intent);
			}
			else
			{
				checkMessage(intent);
			}
		}
	}
	
	/**
	 * Builds the push manager once. It registers the receivers first, so startup broadcasts are
	 * caught, then processes any push data in the launch intent.
	 */
	public void createPushWooshManager()
	{
		if (m_pushManager == null)
		{
			registerReceivers();
			m_pushManager = new PushManager(this, "YOUR_PUSHWOOSH_APP_ID", "YOUR_GOOGLE_API_KEY");
			m_pushManager.onStartup(this);
			checkMessage(getIntent());
		}
	}
	
	/**
	 * Receives the three local Uplay broadcasts registered in onResume. On success it reads the
	 * session from InGameSharedMethods and picks the engine callback by the ticket: an empty
	 * ticket goes to onFBAuthenticationComplete, any other to onAuthenticationComplete.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      Log.d("UPLAY", "Got Action: " + intent.getAction());
	      if(intent.getAction().equalsIgnoreCase("UplayAuthenticationSuccess"))
	      {
	    	  String ticket = InGameSharedMethods.getTicket();
	    	  String userGUID = InGameSharedMethods.getUserGUID();
	    	  String userName = InGameSharedMethods.getUserName();
	    	  // The token is fetched but not passed on.
	    	  InGameSharedMethods.getUserToken();
	    	  String FBToken = InGameSharedMethods.getFbAccessToken();
	    	  if (ticket.equals(""))
	    	  {
	    		  onFBAuthenticationComplete(ticket, userName, userGUID, FBToken);
	    	  }
	    	  else
	    	  {
	    		  onAuthenticationComplete(ticket, userName, userGUID, FBToken);
	    	  }
	      }
	      else if(intent.getAction().equalsIgnoreCase("UplayUserDidLogout"))
	      {
	    	  onLogout();
	      }
	      else if(intent.getAction().equalsIgnoreCase("UplayAuthenticationFailure"))
	      {
	    	  onAuthenticationFailed();
	      }
	    }
	  };
	
	/**
	 * Push registration results are fed through checkMessage, so a deep link in them reaches the
	 * engine.
	 */
	private BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
		
			showMessage("onRegisterActionReceive");
			
			checkMessage(intent);
		}
	};
	
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(String message) {
			
			showMessage("push message " + message);
		}
	};
	
	/**
	 * Weibo web authorization callbacks. On completion the returned code is exchanged for a token
	 * by fetchTokenAsync. A cancel reports the share as failed, and an exception only logs.
	 */
	private class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);

			String authCode = values.getString("code");

			fetchTokenAsync(authCode);

			if (accessToken != null && accessToken.isSessionValid()) {
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.d("SINA", "onWeiboException : " + e);
		}

		@Override
		public void onCancel() {
			Log.d("SINA", "cancel ");
			onSinaWeiboPosted(false);
		}
	}
	
	 /**
	  * Exchanges an authorization code for an access token with an asynchronous POST. A valid
	  * token is stored in mAccessToken, persisted, and the pending share is uploaded; an invalid
	  * one reports the share as failed.
	  */
	 public void fetchTokenAsync(String authCode) {
	     
	        WeiboParameters requestParams = new WeiboParameters();
	        requestParams.put("client_id", CONSUMER_KEY_WIEBO);
	        requestParams.put("client_secret", CONSUMER_SECRET_WIEBO);
	        requestParams.put("grant_type", "authorization_code");
	        requestParams.put("code", authCode);
	        requestParams.put("redirect_uri", REDIRECT_URL);

	        AsyncWeiboRunner.requestAsync(OAUTH2_ACCESS_TOKEN_URL, requestParams, "POST", new RequestListener() {
	            @Override
	            public void onComplete(String response) {
	            	mAccessToken = Oauth2AccessToken.parseAccessToken(response);
	            	if (mAccessToken != null && mAccessToken.isSessionValid()) {
	    				Log.d("SINA", "Success!");

	    				AccessTokenKeeper.writeAccessToken(getApplicationContext(), mAccessToken);

	    				uploadWeibo();
	    			} 
	    			else 
	    			{
	    				Log.d("SINA", "Failed to receive access token");
	    				onSinaWeiboPosted(false);
	    			}
	            }

	    		@Override
	    		public void onWeiboException(WeiboException e) {

	    		}
	        });
	    	
	    }
	 
	 /**
	  * Parses the upload response by its JSON prefix. A single status starting with created_at
	  * counts as success, a status list with entries reports failure, and any other text reports
	  * failure. An empty response reports nothing. Exceptions are parsed into ErrorInfo and
	  * reported as failure.
	  */
	 private RequestListener mListener = new RequestListener() {
	    public void onComplete(String response) {
	        if (!TextUtils.isEmpty(response)) {
	            if (response.startsWith("{\"statuses\"")) {
	                // 调用 StatusList#parse 解析字符串成微博列表对象
	                StatusList statuses = StatusList.parse(response);

	                if (statuses != null && statuses.total_number > 0) {
	                	Log.d("SINA", "Failed to receive access token");
    					onSinaWeiboPosted(false);
	                }
	            } else if (response.startsWith("{\"created_at\"")) {
	               Status.parse(response);  
	               Log.d("SINA", "successfully shared");
	               onSinaWeiboPosted(true);
	            } else {
	            	onSinaWeiboPosted(false);
	            }
	        }
	    }

	    public void onWeiboException(WeiboException e) {
	    	ErrorInfo info = ErrorInfo.parse(e.getMessage());
	    	Log.d("SINA", "exception " + info.toString());
	    	onSinaWeiboPosted(false);
	    }
	};
	
	/**
	 * Reports connectivity to the engine. A connected state on either the current or the other
	 * network is reported only on the first broadcast after a loss, while every loss is reported.
	 * For example, connected, connected, lost, connected yields true, nothing, false, true.
	 */
	private BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
			NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			
			if((currentNetworkInfo != null && currentNetworkInfo.isConnected() ) || (otherNetworkInfo != null && otherNetworkInfo.isConnected()))
			{
				if (m_isNetworkConnectionChanged){
					m_isNetworkConnectionChanged = false;
					onNetworkConnectionChanged(true);
				}
			}
			else {
				m_isNetworkConnectionChanged = true;
				onNetworkConnectionChanged(false);
			}
		}
		
	};
	
	/**
	 * Both video methods build and show the ad on the UI thread with this activity as listener.
	 * The rewarded one also calls onAdColonyV4VCReward with the result.
	 */
	public void startVideo() {
		m_activityInstance.runOnUiThread(new Runnable() {
    		public void run() {
    			//Get an ad
    			AdColonyVideoAd ad = new AdColonyVideoAd( m_videoZoneId ).withListener( m_activityInstance );
    			ad.show();
    		}
    	});
	}
	
	public void startRewardedVideo() {
		m_activityInstance.runOnUiThread(new Runnable() {
    		public void run() {
    			AdColonyV4VCAd ad = new AdColonyV4VCAd( m_rewardedVideoZoneId ).withListener( m_activityInstance );
    			ad.show();
    		}
    	});
	}
	
	/**
	 * Continues a Twitter share after authorization. The upload runs on the Twitter thread using
	 * the static path and title set by loginToTwitter. Any exception counts as a failed post, and
	 * an authorization error reports failure at once.
	 */
	private TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
        @Override
        public void onError(String value) {
        	Log.e("TWITTER APP", "1. login failed");
        	m_activityInstance.onTweetPosted(false);
        }

        @Override
        public void onComplete(String value) {
        	
        	Runnable runnableThread = new Runnable() {
    			public void run() {
    				try
    				{
  	        			Log.e("TWITTER APP", "2. post successful m_tweetPicturePath = " + m_tweetPicturePath + " m_tweetTitle = " +m_tweetTitle);
  	        			final File f = new File(m_tweetPicturePath);
  	        			// Html.fromHtml turns markup and entities in the title into plain text
  	        			// before posting.
  	        			m_activityInstance.mTwitter.uploadPic(f,String.valueOf(Html.fromHtml(m_tweetTitle)));
  	        			m_activityInstance.onTweetPosted(true);
    				}
    				catch(Exception e)
    				{
    					Log.e("TWITTER APP", "2. post duplicate");
    					m_activityInstance.onTweetPosted(false);
    					e.printStackTrace();
    				}
    			}
        	};
        	m_twitterThread.post(runnableThread);
        }
    };
    
    @Override
	public void onAdColonyAdStarted( AdColonyAd ad ) {}

	@Override
	public void onAdColonyAdAttemptFinished( AdColonyAd ad ) {
		if( ad.shown() )
			onAdColonyAdFinish();
	}
	
	@Override
	public void onAdColonyAdAvailabilityChange( boolean available, String zone_id ) {}
	
	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		// Forwards the reward result, its name and its amount to the engine unchanged.
		onAdColonyAdFinishRewarded(reward.success(), reward.name(), reward.amount());
	}
	
	/**
	 * True only when AdColony reports the zone status as "active"; any other status, including
	 * null, gives false.
	 */
	public boolean videoStatus(String zoneID) {
		boolean status = false;
		// Query the status of the zone
		if ("active".equals(AdColony.statusForZone( zoneID )))
		{
		    status = true;
		}
		return status;
	}
	
	/**
	 * Each Uplay call is posted to its own handler thread, with exceptions logged rather than
	 * thrown. The handlers are created only in the first onCreate, so these methods need that to
	 * have run.
	 */
	public void setGameAppDelegate() 
	{
		Runnable runnableThread = new Runnable() {
			public void run() {
				try
				{

					 InGameSharedMethods.setGameAppDelegate(m_activityInstance, m_UPLAYGAMECODE, m_UPLAYGAMEPLATFORM, m_GAMEGENOMEID, m_UPLAYENVIRONMENT);
					 InGameSharedMethods.setContext(m_activityInstance);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.e("UPLAY", "CRASH = " + e);
				}
			}
		};
		m_UplayDelegateThread.post(runnableThread);
	} 
	public void startUplay() 
	{
		 	
		Runnable runnableThread = new Runnable() {
			public void run() {
				try
				{
					// A new SeldaTo is built on every call, using the environment, platform, code
					// and genome id fields.
					SeldaTo seldaTo = new SeldaTo(m_activityInstance, m_UPLAYENVIRONMENT, m_UPLAYGAMEPLATFORM,m_UPLAYGAMECODE,m_GAMEGENOMEID);
					seldaTo.startUplay();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.e("UPLAY", "CRASH = " + e);
				}
			}
		};
		
		m_UplayStartThread.post(runnableThread);		
	} 
	
	public void startLoginMethods() 
	{
		Runnable runnableThread = new Runnable() {
			public void run() {
				try
				{
					InGameSharedMethods.startLoginMethods();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.e("UPLAY", "CRASH = " + e);
				}
			}
		};
		m_UplayLoginThread.post(runnableThread);
	}
	public void forceUplayLogout() 
	{
		Runnable runnableThread = new Runnable() {
			public void run() {
				try
				{
					InGameSharedMethods.forceUplayLogout();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.e("UPLAY", "CRASH = " + e);
				}
			}
		};
		m_UplayLogoutThread.post(runnableThread);
		
	}  
	/**
	 * Passes this activity as the response target; the friend list comes back through onResult.
	 */
	public void getFriends() 
	{ 
	   	InGameSharedMethods.getFriends(this);  
	}   
	public String getUserName()
	{
		return InGameSharedMethods.getUserName();
	}
	public String getFBToken()
	{
		return InGameSharedMethods.getFbAccessToken();
	}
	
	public String getProfileId()
	{
		return InGameSharedMethods.getUserGUID();
	}
	
	/**
	 * Called once for each friend found in onResult, before friendsQueryCompleted.
	 */
	public static native void friendsRetrieved(String userName, String userID);
	
	
	public static native void friendsQueryCompleted();
	
	/**
	 * Final outcome of a Weibo share; several paths call it, including back-key dialog closing and
	 * failed authorization.
	 */
	public static native void onSinaWeiboPosted(boolean result);
	
	// InGameResponse
	public void onResult(Object result)
	{
		// Each relation map yields a username, id and relation code, and only relation 3 is
		// forwarded. friendsQueryCompleted is always called last, also for a null result, so the
		// engine can end its query either way.
		if (result != null)
		{
			ArrayList<HashMap<String, Object>>relations = (ArrayList<HashMap<String, Object>>) result;
			for (HashMap<String, Object> obj: relations)
		    {
					String userName = (String) obj.get("UbiAccountUsernameTo");
					String userID = (String) obj.get("UbiAccountIdTo");
					int relation =(Integer)obj.get("Relation");
					// Check if the user is a friend
					if(relation == 3)
					{
						friendsRetrieved(userName, userID);
					}
		    }
			
			friendsQueryCompleted();
	
		}
		else
		{
			friendsQueryCompleted();
		}
	}
	    
	public void SetAlarmNotification(String text, String deepLink, String sound, int activationMinutes)
	{
		// Schedules one broadcast to AlarmReceiver activationMinutes from now; for example, 30
		// fires half an hour later in wall-clock time. AlarmManager.RTC does not wake a sleeping
		// device. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
		// replaces the previous alarm and its extras.
		Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.MINUTE, activationMinutes);
	     
	    //Retrieve a PendingIntent that will perform a broadcast
	    Intent intent = new Intent(this, AlarmReceiver.class);
	    intent.putExtra("alarm_message", text);
	    intent.putExtra("deep_link", deepLink);
	    intent.putExtra("alarm_sound", sound);

	    pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	    alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
	}
	
	public void CancelAlarm()
	{
		 // Builds an intent matching the scheduled one; extras are not part of PendingIntent
		 // matching, so this cancels whatever SetAlarmNotification set.
		 Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(sender);	
	}
	
	@Override
    public void onKeyEvent(com.bda.controller.KeyEvent event) {
		// Only d-pad up and down are forwarded from the gamepad SDK: ACTION_UP releases, and any
		// other action presses.
		if(m_controllerConnected)
			{
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
	        		{
	            if(event.getAction() == com.bda.controller.KeyEvent.ACTION_UP)
	            	{
	            		onControllerUp(event.getKeyCode());
	            	} else
	            	{
	            		onControllerDown(event.getKeyCode());
	            	}       
	        		}
			}
    }

	@Override
	public void onMotionEvent(com.bda.controller.MotionEvent event) {
        // Axes are read as digital. X at exactly 1 presses up and -1 presses down; Z at 1 presses
        // right and -1 presses left. Any other value releases both directions of that axis, so for
        // example 0.8 releases rather than presses.
        if (m_controllerConnected) {
            if (event.getAxisValue(MotionEvent.AXIS_X) == 1) {
                onControllerDown(KeyEvent.KEYCODE_DPAD_UP);
            } else if (event.getAxisValue(MotionEvent.AXIS_X) == -1) {
                onControllerDown(KeyEvent.KEYCODE_DPAD_DOWN);
            } else if (event.getAxisValue(MotionEvent.AXIS_X) < 1) {
                onControllerUp(KeyEvent.KEYCODE_DPAD_UP);
                onControllerUp(KeyEvent.KEYCODE_DPAD_DOWN);
            }

            if (event.getAxisValue(MotionEvent.AXIS_Z)
                    == 1) 
			{
                onControllerDown(KeyEvent.KEYCODE_DPAD_RIGHT);
            } else if (event.getAxisValue(MotionEvent.AXIS_Z) == -1) 
	            {
                onControllerDown(KeyEvent.KEYCODE_DPAD_LEFT);
	            } else if (event.getAxisValue(MotionEvent.AXIS_Z)
				                 < 1)
				{
                onControllerUp(KeyEvent.KEYCODE_DPAD_LEFT);
                onControllerUp(KeyEvent.KEYCODE_DPAD_RIGHT);
				}
        }
	}

	@Override
    public void onStateEvent(StateEvent event) {
        // Only connection changes matter: the controller's current connection state decides
        // m_controllerConnected.
        switch (event.getState())
	        {
            case StateEvent.STATE_CONNECTION: {            	
	           if  (mController.getState(Controller.STATE_CONNECTION) == Controller.ACTION_CONNECTED)
	                    m_controllerConnected = true;           
	            else
	                    m_controllerConnected = false;  	                            
	                break;
	                }
            default:
                break;        
	        }
    }
	
	public boolean getIsControllerConnected()
	{
		return m_controllerConnected;
	}
	
	/**
	 * The device checks compare Build.MODEL exactly, case included, with fixed model strings; any
	 * other model returns false.
	 */
	public static boolean isKindleFire()
	{
		System.out.println( "isKindleFire equals :: " + Build.MODEL );
        if ( Build.MODEL.equals("Kindle Fire") || Build.MODEL.equals("KFOT"))
        	return true;
        else
        	return false;
	}
	
	public static boolean isKindleFireHD7()
	{
		System.out.println( " isKindleFireHD7 equals :: " + Build.MODEL );
        if ( Build.MODEL.equals("KFTT"))
        	return true;
        else
        	return false;
	}
	
	/**
	 * Seven model strings count here. onKeyDown and onKeyUp use the result to route volume keys to
	 * the engine.
	 */
	public static boolean isAmazonDevice()
	{
		if (Build.MODEL.equals("KFAPWA") || Build.MODEL.equals("KFTHWA") || Build.MODEL.equals("KFSOWI") 
			|| Build.MODEL.equals("KFJWA") || Build.MODEL.equals("KFTT") || Build.MODEL.equals("KFOT")  || Build.MODEL.equals("Kindle Fire"))
        	return true;
        else
        	return false;
	}

	public static boolean isArchosGamepad()
	{
		if (Build.MODEL.equals("ARCHOS GAMEPAD") || Build.MODEL.equals("ARCHOS GAMEPAD2"))
        	return true;
        else
        	return false;
	}
	
	/**
	 * Its own list of model strings; nothing in this class calls it.
	 */
	public static boolean isSfxAmplifyNeeded()
	{
		if (Build.MODEL.equals("Galaxy Nexus") || Build.MODEL.equals("Kindle Fire") || Build.MODEL.equals("KFAPWI") )
        	return true;
        else
        	return false;
	}
	
	/**
	 * Stores the title and picture path statically for the listener. With a saved token the upload
	 * runs at once on the Twitter thread. Otherwise authorize starts login, and
	 * mTwLoginDialogListener continues the upload. It needs mTwitter, which exists only when the
	 * Chinese meta-data is 0.
	 */
	public static void loginToTwitter(String title, String picturePath)
	{
		m_activityInstance.mTwitter.setListener(m_activityInstance.mTwLoginDialogListener);
        m_tweetPicturePath = picturePath;
        m_tweetTitle = title;

        if (m_activityInstance.mTwitter.hasAccessToken()) 
        {
        	Runnable runnableThread = new Runnable() {
    			public void run() {
    				try
    				{
  	        			Log.e("TWITTER APP", "1. post successful");
  	        			final File f = new File(m_tweetPicturePath);
  	        			m_activityInstance.mTwitter.uploadPic(f,String.valueOf(Html.fromHtml(m_tweetTitle)));
  	        			m_activityInstance.onTweetPosted(true);
    				}
    				catch(Exception e)
    				{
    					Log.e("TWITTER APP", "1. post duplicate");
    					m_activityInstance.onTweetPosted(false);
    					e.printStackTrace();
    					Log.e("TWITTER APP", "CRASH = " + e);
    				}
    			}
        	};
        	m_twitterThread.post(runnableThread);	
        } 
        else 
        {
            m_activityInstance.mTwitter.authorize();
        }
	}
	//WEIBO SHARE WEIBO SHARE WEIBO 
	public void uploadWeibo()
	{
		// Uploads content and the decoded image through the shared mListener. A missing file
		// reports failure without calling the API.
		File imgFile = new File(picturePath);
        if(imgFile.exists()){
        	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	    	if(mStatusesAPI == null)
	    	{
	    		mStatusesAPI = new StatusesAPI(mAccessToken);
	    	}
	    	
	    	mStatusesAPI.upload(content, myBitmap, null, null, mListener);
        }
        else
        {
        	Log.d("SINA", "Wrong Image Path");
	    	onSinaWeiboPosted(false);
        }
	}
	    /*
	     * content is the main text message
	     * imagePath is the location of the image
	     */
	public void shareToWeibo(int mode, String title,  String shareContent, String shareImagePath){
	    	
	    	// Stored in fields because with no valid session the upload happens only after
	    	// authorization and the token exchange complete.
	    	content = shareContent;
	    	picturePath = shareImagePath;
	    	
	    			// A valid stored token is written back and used right away; otherwise Weibo
	    			// authorization is started on the UI thread.
	    			if (mAccessToken.isSessionValid()) {

	    				AccessTokenKeeper.writeAccessToken(getApplicationContext(), mAccessToken);
	    				uploadWeibo();
	    			}	else {

	    				m_activityInstance.runOnUiThread(new Runnable() {
	    		            public void run() {
	    		            	mWeiboAuth.authorize(new AuthListener(), 0);
	    		            }
	    		        });
	    			}
	    }
	 
	    
    /**
     * 编辑框获取焦点，并显示软键盘
     */
    public void showEditText() {
        // The keyboard is requested 200 ms later, after the field becomes focusable. Done, search
        // or an Enter key-down hides the keyboard and hands the text to the engine through
        // getEditableText.
        final EditText edittext = (EditText) findViewById(R.id.editText1);
        Runnable runnable = new Runnable() {
			public void run() {
	        	InputMethodManager inputMethodManager = (InputMethodManager) m_activityInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
	        	inputMethodManager.showSoftInput(edittext, 0);
			}
        };
        edittext.postDelayed(runnable, 200);
        edittext.setFocusableInTouchMode(true);
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager inputMethodManager = (InputMethodManager) m_activityInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                    getEditableText(edittext.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e("SAMPLE", "onFocusChange");
            }
        });
        
    
    }
    
    native void getEditableText(String text);

    
	native void onMessageReceived(String deepLink);
	
	native void initMSDK();
	
	native void initActiviy(CustomNativeActivity activity, AssetManager assetManager);

	native void onGameServiceLogout();
	
	/**
	 * Tells the engine whether Play Games is connected; the connection callbacks and
	 * showGameServices call it.
	 */
	native void onserviceConnected(boolean status);
	
	native void googleAccountAdded();
	
	native void  onVideoRewardRecived(int status);
	
	native void  onNativeStop();
	
	native void  onNativeRestart();
	
	native void  onNativeResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * Always called in pairs guarded by m_isPaused, together with SFXPlayer.
	 */
	native void  onResumeHandle(); 
	
	native void  onPauseHandle();
	
	native void  onVolumeKeyDown(); 
	
	native void  onVolumeKeyUp();
		
	native void  onBackKeyDown();

	native void  onBackKeyUp();
	
	/**
	 * Receives Android key codes; the gamepad axes are translated into d-pad codes before this
	 * call.
	 */
	native void  onControllerDown(int buttonID);
	
	native void  onControllerUp(int buttonID);
	
	native void onTokenReceived( String accessToken, String userName );
	
	native void onFBAuthenticationComplete(String ticket, String userName ,String userID, String token);
	
	native void onAuthenticationComplete(String ticket, String userName ,String userID, String token);
	
	native void onAuthenticationFailed();
	
	native void onLogout();
	
	native void onAdColonyAdFinish();

	native void onAdColonyAdFinishRewarded(boolean success, String rewardName, int amount);
	
	/**
	 * True arrives only on the first connected broadcast after a loss; false arrives on every
	 * loss.
	 */
	native void onNetworkConnectionChanged(boolean available);
	
	public static native void onPaymentResult(int status, int itemId, String signature);
	
	native void onTweetPosted(boolean success);
	
	/**
	 * Delegates the price lookup to MMPlugin without changing it.
	 */
	public static int getPrice(int productID)
	{
		return MMPlugin.getPrice(productID);
		
	}
	
	public static void moreGames()
	{
		
	}


}
