package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FacebookBindings
{

	private static final String TAG = "MSDK Social";

	/**
	 * Session object (if defined)
	 */
	private static Session s_session;

	/**
	 * Name of callback defined for the global session instance.
	 */
	private static SessionCallBack s_sessionCallBack;

	/**
	 * Name of callback defined for the share dialog.
	 */
	private static FacebookDialog.PendingCall s_pendingCall = null;

	/**
	 * Facebook dialog share callback method
	 */
	private static FacebookDialog.Callback s_facebookDialogCallback = null;
	
	static String [] facebookParemeters = {
										   "fb_content_id",
										   "fb_content_type",
										   "fb_currency",
										   "fb_description",
										   "fb_level",
										   "fb_max_rating_value",
										   "fb_num_items",
										   "fb_payment_info_available",
										   "fb_registration_method",
										   "fb_search_string",
										   "fb_success",
	    };
	
	static HashMap<Integer, Bundle> eventParemeters = new HashMap<Integer, Bundle>(); 
	
	static String [] facebookEvents = {
		   								"fb_mobile_level_achieved",
		   								"fb_mobile_activate_app",
		   								"fb_mobile_add_payment_info",
		   								"fb_mobile_add_to_cart",
		   								"fb_mobile_add_to_wishlist",
		   								"fb_mobile_complete_registration",
		   								"fb_mobile_tutorial_completion",
		   								"fb_mobile_initiated_checkout",
		   								"fb_mobile_purchase",
		   								"fb_mobile_rate",
		   								"fb_mobile_search",
		   								"fb_mobile_spent_credits",
		   								"fb_mobile_achievement_unlocked",
		   								"fb_mobile_content_view",
		};
	
	static AppEventsLogger logger = null;
	
	/**
	 * Public method used to send the result of an activity to the facebook manager (through the session class).
	 * @param p_requestCode <code>int</code> request for activity.
	 * @param p_resultCode <code>int</code> result code from this activity.
	 * @param p_data <code>Intent</code> indent used to start this facebook activity.
	 */
	public static void onActivityResult(int p_requestCode, int p_resultCode, Intent p_data)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "-> FacebookBindings.onActivityResult");
		if (s_session != null)
		{
			// The session sees every activity result, not only Facebook ones, and filters by
			// request code itself.
			s_session.onActivityResult(Utils.GetGameActivity(), p_requestCode, p_resultCode, p_data);
			if (s_sessionCallBack != null)
				s_sessionCallBack.CheckNewPermission(p_requestCode, p_resultCode, p_data);
		}
		else
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Facebook onActivityResult : Activity result is not intented for facebook connection");

		//Process the facebook share dialog
        if(p_requestCode == Utils.REQUEST_FACEBOOK_SHARE_DIALOG)
        {
    		// The callback is created once and reused for every later share dialog result.
    		if (s_facebookDialogCallback == null)
    			s_facebookDialogCallback = new FacebookDialog.Callback()
    			{
    			    @Override
    			    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
    			    {
    			    	Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Facebook dialog error: " + error.getMessage());

    			    	//Dialog fail we call the CPP callback for error case
    			        FacebookRequestDialogCallback(2);
    			    }

    			    @Override
    			    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
    			    {
        			    if (FacebookDialog.getNativeDialogDidComplete(data))
        			    {
        					Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Facebook success");

        					// getNativeDialogCompletionGesture may return null; only "cancel" maps
        					// to 1, and "post", null or any other gesture counts as a success.
        					if ("post".equals(FacebookDialog.getNativeDialogCompletionGesture(data)))
        						FacebookRequestDialogCallback(0);
        					else if ("cancel".equals(FacebookDialog.getNativeDialogCompletionGesture(data)))
        						FacebookRequestDialogCallback(1);
        					else
        						FacebookRequestDialogCallback(0);
        			    }
        			    else
        			    {
        					Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Facebook not very much a success");
        					FacebookRequestDialogCallback(2);
        			    }
    				}
    		    };
    		    
    		    //We first check that we have define the peding call
    		    if (s_pendingCall != null)
    		    	FacebookDialog.handleActivityResult(Utils.GetGameActivity(), s_pendingCall, p_requestCode, p_data, s_facebookDialogCallback);
        }

		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- FacebookBindings.onActivityResult");
	}

	/**
	 * Initialize facebook SDK.
	 * @param p_appID <code>String</code> Your game app_id as send from your facebook app page.
	 * @param p_permissions <code>String</code> Join by comas permission names.
	 */
	public static void FacebookAuthorize(String p_appID, String p_permissions)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Enter FacebookBindings.FacebookAuthorize(" + p_appID + ", " + p_permissions + ")");

		//First we check that we have an activity defined.
		Activity c = Utils.GetGameActivity();
		if (c != null)
		{
			//Then we prepare a new Session builder for the initialisation of the single pointer to Facebook SDK
			Session.Builder sb = new Session.Builder(c);
			sb.setApplicationId(p_appID);
			s_session = sb.build();

			//Now check what happened to the session
			if (s_session.getState() == SessionState.CREATED || s_session.getState() == SessionState.CREATED_TOKEN_LOADED)
			{
				//If the state is corresponding to what we exepect then:
				//	- Prepare the open request
				Session.OpenRequest openRequest = new Session.OpenRequest(c);
				//	- Set the login behavior, by default activation of the facebook application
				openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				//	- Prepare register the callback to manage the result
				s_sessionCallBack = new SessionCallBack(p_appID, false);
				s_session.addCallback(s_sessionCallBack);

				if (p_permissions != null && !p_permissions.equals(""))
			  		openRequest.setPermissions(p_permissions.split(","));

				//	- Open the facebook session (sending the open request)
				if ((p_permissions == null) || (!p_permissions.contains("publish_")))
					s_session.openForRead(openRequest);
				else
					s_session.openForPublish(openRequest);
			}
			else
				Utils.Log(Utils.MSDK_LOG_WARNING, "Invalid state while creating facebook Session instance : " + s_session.getState().name());
		}
		else
			Utils.Log(Utils.MSDK_LOG_ERR, "Null Activity : You need to initialise the mobile SDK before calling: FacebookBindings.FacebookAuthorize");

		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Leave FacebookBindings.FacebookAuthorize");
	}

	public static void FacebookAutoConnect(String p_appID)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Enter FacebookBindings.FacebookAutoConnect(" + p_appID + ")");

		//First we check that we have an activity defined.
		Activity c = Utils.GetGameActivity();
		if (c != null)
		{
			if (p_appID != null)
			{
				//Check if we have already require facebook connection
				if (Utils.GetGameActivity().getSharedPreferences("msdk_facebook", Context.MODE_PRIVATE).getBoolean("do_autoconnect", false))
				{
					//Then we prepare a new Session builder for the initialisation of the single pointer to Facebook SDK
					Session.Builder sb = new Session.Builder(c);
					sb.setApplicationId(p_appID);
					s_session = sb.build();

					//Now check what happened to the session
					if (s_session.getState() == SessionState.CREATED_TOKEN_LOADED)
					{
						//If the state is corresponding to what we exepect then:
						//	- Prepare the open request
						Session.OpenRequest openRequest = new Session.OpenRequest(c);
						//	- Set the login behavior, by default activation of the facebook application
						openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						//	- Prepare register the callback to manage the result
						s_sessionCallBack = new SessionCallBack(p_appID, true);
						s_session.addCallback(s_sessionCallBack);
						//	- Open the facebook session (sending the open request)
						s_session.openForRead(openRequest);
					}
					else
					{
						Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Impossible to autoconnect !!");
						FacebookCallback("fail", s_session.getAccessToken(), true);
					}
				}
				else
					FacebookCallback("fail", null, true);
    		}
    		else
    		{
    			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Facebook app id == NULL");
    			FacebookCallback("fail", null, true);
    		}
		}
		else
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Null Activity : You need to initialise the mobile SDK before calling: FacebookBindings.FacebookAuthorize");
			FacebookCallback("fail", null, true);
		}

		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Leave FacebookBindings.FacebookAuthorize");
	}
	
	/**
	 * Logout from facebook (invalidate the existing session)
	 */
	public static void FacebookLogout()
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Enter FacebookBindings.FacebookLogout");		
		// No session was built yet when no login or autoconnect ran: there is nothing to close.
		if (s_session != null)
			s_session.closeAndClearTokenInformation();
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Leave FacebookBindings.FacebookLogout");
	}
	
	/**
	 * Send a graph request to facebook servers
	 * @param p_request <code>String</code> graph path
	 * @param p_requestParams <code>Bundle</code> string parameters for the request
	 * @param p_requestParamsBinary <code>Bundle</code> binary parameters for the request
	 * @param p_httpMethod <code>String</code> Http method GET, POST or DELETE
	 * @param p_requestId <code>byte</code> Id sent back to cpp for identify each requests.
	 */
	public static void GraphAPIRequest(String p_request, Bundle p_requestParams, Bundle p_requestParamsBinary, String p_httpMethod, byte p_requestId)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> GraphAPIRequest(...)");
		
		//First we prepare the Http enum from the string in parameter
		HttpMethod httpMode;
		// Any method other than "GET" or "DELETE", including lowercase names, is sent as POST.
		if (p_httpMethod.equals("GET"))
			httpMode = HttpMethod.GET;
		else if (p_httpMethod.equals("DELETE"))
			httpMode = HttpMethod.DELETE;
		else
			httpMode = HttpMethod.POST;
		
		//Extract potential binary parameters
		if (p_requestParamsBinary != null)
		{
			for (String key : p_requestParamsBinary.keySet())
			{
				// Binary parameters hold file paths; each readable image is re-encoded as JPEG at
				// quality 100 and stored under the same key in p_requestParams, which must then be
				// non-null.
				String value = p_requestParamsBinary.getString(key);
				if (value != null)
				{
					Bitmap bi = BitmapFactory.decodeFile(value);
					// A path that does not decode to a bitmap is skipped silently and the string
					// path stays out of the request.
					if (bi != null)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bi.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						byte[] data = baos.toByteArray();
						p_requestParams.putByteArray(key, data);
					}
				}
				else
					Utils.Log(Utils.MSDK_LOG_WARNING, "GraphAPIRequest: No value found for binary parameter: " + key);
			}
		}
		
		Request req = new Request(s_session,
                  			   	  p_request,
				                  p_requestParams,
				                  httpMode);
		// The request runs on its own thread because executeAndWait blocks; the result comes back
		// to cpp through GraphAPICallback with p_requestId.
		new Thread(new GraphApiRequestRunnable(req, p_requestId)).start();
		
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "<- GraphAPIRequest");
	}
	
	public static void OpenFeedDialog(Bundle p_params)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "->FacebookBindings.OpenFeedDialog(" + p_params + ")");
		
		// Dialogs must be built on the UI thread, so the work is posted to the main looper instead
		// of running on the caller's thread.
		Handler myHandler = new OpenFacebookFeedDialogHandler(Utils.GetGameActivity().getMainLooper(), p_params);
		myHandler.sendMessage(myHandler.obtainMessage());
		
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "<-FacebookBindings.OpenFeedDialog");
	}
	
	@SuppressWarnings("javadoc")
	public static boolean OpenShareDialog(Bundle p_params, String p_appId)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->FacebookBindings.OpenShareDialog(p_params)");
		
		boolean res = false;
		// Returns false with no dialog when the native share dialog cannot present; in that case
		// cpp gets no FacebookRequestDialogCallback.
		if (FacebookDialog.canPresentShareDialog(Utils.GetGameActivity(), FacebookDialog.ShareDialogFeature.PHOTOS))
		{
			Handler myHandler = new OpenFacebookShareDialogHandler(Utils.GetGameActivity().getMainLooper(), p_params, p_appId);
			myHandler.sendMessage(myHandler.obtainMessage());
			res = true;
		}
		else
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "OpenShareDialog: Facebook return false for: FacebookDialog.canPresentShareDialog(Activity, ShareDialogFeature.PHOTOS)");
		
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-FacebookBindings.OpenShareDialog");
		
		return res;
	}
	
	public static void OpenFacebookRequestDialog(String p_message, String p_title, String[] p_extraDatas)
	{
		Handler myHandler = new OpenFacebookRequestDialogHandler(Utils.GetGameActivity().getMainLooper(), p_message, p_title, p_extraDatas);
		myHandler.sendMessage(myHandler.obtainMessage());
	}
	
	/**
	 * Open the facebook request dialog with a message, a title and extra data
	 * @param p_message <code>String</code> dialog message
	 * @param p_title <code>String</code> dialog title
	 * @param p_extraDatas <code>String[]</code>  Array of strings like the makes key, value, key,value,key,value.......
	 */
	public static void OpenFacebookShareDialog(String p_message, String p_title, String[] p_extraDatas)
	{
		Handler myHandler = new OpenFacebookRequestDialogHandler(Utils.GetGameActivity().getMainLooper(), p_message, p_title, p_extraDatas);
		myHandler.sendMessage(myHandler.obtainMessage());
	}

	/**
	 * Open a native facebook wall or the URL for wall of this ID
	 * @param p_wallId <Code>String</code> id of the wall to open
	 */
	public static void OpenWall(String p_wallId)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Enter OpenWall("+p_wallId+")");
		try
		{
			// getPackageInfo throws when the Facebook app is missing, which sends control to the
			// web URL fallback.
			Utils.GetGameActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			Utils.GetGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+p_wallId)));
		}
		catch (Exception e)
		{
			Utils.GetGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + p_wallId)));
		}
	}

	/**
	 * Parameters accumulate per event index until the next trackEvent or trackEventWithValue for
	 * that index consumes and removes them; an out-of-range paramEnum stores nothing but still
	 * creates the bundle.
	 */
	public static void addEventStringParam(int eventEnum, int paramEnum, String p_value) {
		Bundle params = eventParemeters.get(eventEnum);
		if (params == null) {
			Utils.Log(Utils.MSDK_LOG_INFORMATION, "Creating a bundle parameter for event: " + eventEnum);
			Bundle newBundle = new Bundle();
			// Negative indices are not rejected and would throw ArrayIndexOutOfBoundsException.
			if (paramEnum < facebookParemeters.length)
				newBundle.putString(facebookParemeters[paramEnum], p_value);
			eventParemeters.put(eventEnum, newBundle);
		}
		else if (paramEnum < facebookParemeters.length) 
			params.putString(facebookParemeters[paramEnum], p_value);
	}
	
	public static void addEventIntParam(int eventEnum, int paramEnum, int p_value) {
		Bundle params = eventParemeters.get(eventEnum);
		if (params == null) {
			Utils.Log(Utils.MSDK_LOG_INFORMATION, "Creating a bundle parameter for event: " + eventEnum);
			Bundle newBundle = new Bundle();
			if (paramEnum < facebookParemeters.length)
				newBundle.putInt(facebookParemeters[paramEnum], p_value);
			eventParemeters.put(eventEnum, newBundle);
		}
		else if (paramEnum < facebookParemeters.length) 
			params.putInt(facebookParemeters[paramEnum], p_value);
	}
	
	public static void trackEvent(int eventEnum, String p_appId) {
		
		// The logger is created once with the first app id seen; later p_appId values are ignored.
		if (logger == null && Utils.GetGameActivity() != null)
			logger = AppEventsLogger.newLogger(Utils.GetGameActivity(), p_appId);
		if (logger != null) {
			// Events outside facebookEvents are dropped silently, and their pending parameters
			// stay stored.
			if (eventEnum < facebookEvents.length) {
				Bundle params = eventParemeters.get(eventEnum);
				if (params == null)
					logger.logEvent(facebookEvents[eventEnum]);
				else {
					logger.logEvent(facebookEvents[eventEnum], params);
					// Parameters are used for one event only, so the next event with this index
					// starts empty.
					eventParemeters.remove(eventEnum);
				}
			}
		}
		else
			Utils.Log(Utils.MSDK_LOG_ERR, "Can't create facebook logger !! Did you pass the game activity durring the init ?");
	}
	
	public static void trackEventWithValue(int eventEnum, float p_value, String p_appId) {
		if (logger == null && Utils.GetGameActivity() != null)
			logger = AppEventsLogger.newLogger(Utils.GetGameActivity(), p_appId);
		if (logger != null) {
			if (eventEnum < facebookEvents.length) {
				Bundle params = eventParemeters.get(eventEnum);
				if (params == null)
					logger.logEvent(facebookEvents[eventEnum], p_value);
				else {
					logger.logEvent(facebookEvents[eventEnum], p_value, params);
					eventParemeters.remove(eventEnum);
				}
			}
		}
		else
			Utils.Log(Utils.MSDK_LOG_ERR, "Can't create facebook logger !! Did you pass the game activity durring the init ?");
	}
	
	private static class OpenFacebookShareDialogHandler extends Handler
	{

		Bundle m_params;
		String m_appId;

		/**
		 * <code>OpenFacebookShareDialogHandler</code> handler posted within the MainActivity looper in order to execute the share dialog.
		 * @param p_looper <code>Looper</code> to be used in order to handle behaviors.
		 */
		OpenFacebookShareDialogHandler(Looper p_looper, Bundle p_params, String p_appId)
		{
			super(p_looper);
			m_params = p_params;
			m_appId = p_appId;
		}

		/**
		 * Open the share dialog, intented to be used with the MainActivity Looper.
		 */
		@Override
		public void handleMessage(Message p_msg)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->OpenFacebookShareDialogHandler.handleMessage(msg)");
			
			FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(Utils.GetGameActivity());
			
			//Define the request code
			builder.setRequestCode(Utils.REQUEST_FACEBOOK_SHARE_DIALOG);
			
			//Now set the parameters
			String val = m_params.getString("link");
			if (val != null)
				builder.setLink(val);
			
			//Build and present the dialog, keeping the pending call for the activity result
			FacebookDialog dialog = builder.build();
			s_pendingCall = dialog.present();
			
			Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-OpenFacebookShareDialogHandler.handleMessage");
		}

	}
	
	private static class OpenFacebookRequestDialogHandler extends Handler
	{

		String m_message;
		String m_title;
		String[] m_extraDatas;

		/**
		 * <code>OpenFacebookRequestDialogHandler</code> handler posted within the MainActivity looper in order to execute the request dialog.
		 * @param p_looper <code>Looper</code> to be used in order to handle behaviors.
		 */
		OpenFacebookRequestDialogHandler(Looper p_looper, String p_message, String p_title, String[] p_extraDatas)
		{
			super(p_looper);
			m_message = p_message;
			m_title = p_title;
			m_extraDatas = p_extraDatas;
		}

		/**
		 * Open the request dialog, intented to be used with the MainActivity Looper.
		 */
		@Override
		public void handleMessage(Message p_msg)
		{
			Bundle params = new Bundle();
			params.putString("message", m_message);
			params.putString("title", m_title);
			
			String extraDataStr = null;
			
			if (m_extraDatas != null && m_extraDatas.length > 0)
			{
				extraDataStr = "{";
				String key;
				String val;
				// Expects key and value pairs; an odd-length array throws on i+1. Keys and values
				// are not escaped, so a quote inside one breaks the JSON, e.g. {"a":"1", "b":"2"}.
				for (int i = 0; i < m_extraDatas.length; i += 2)
				{
					if (i > 0)
					{
						extraDataStr += ", ";
					}
					key = m_extraDatas[i];
					val = m_extraDatas[i+1];
					extraDataStr += "\"" + key + "\":\"" + val + "\"";
				}
				extraDataStr += "}";
				Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Extra data: " + extraDataStr);
			}
		
			if (extraDataStr != null)
				params.putString("data", extraDataStr);
	
	        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(Utils.GetGameActivity(), s_session, params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
	                @Override
	                public void onComplete(Bundle values, FacebookException error)
	                {
	                    if (error != null)
	                    {
	                        Utils.Log(Utils.MSDK_LOG_DBG, "FB invite onComplete error: " + error.getMessage());
	                        if (error instanceof FacebookOperationCanceledException)
	                        {
	                        	FacebookInviteCallback(1);
	                        } else
	                        {
	                        	FacebookInviteCallback(2);
	                        }
	                    }
	                    else
	                    {
		                    // A sent invite returns a "request" id; no id without error is treated
		                    // as a cancel (1).
		                    final String requestId = values.getString("request");
		                    if (requestId != null)
		                        FacebookInviteCallback(0);
		                    else
		                        FacebookInviteCallback(1);
	                    }
	                }
	
	            })
	            .build();
	        
	        requestsDialog.show();
		}

	};
	
	private static class OpenFacebookFeedDialogHandler extends Handler
	{

		Bundle m_params;

		/**
		 * <code>OpenFacebookFeedDialogHandler</code> handler posted within the MainActivity looper in order to execute the feed dialog.
		 * @param p_looper <code>Looper</code> to be used in order to handle behaviors.
		 */
		OpenFacebookFeedDialogHandler(Looper p_looper, Bundle p_params)
		{
			super(p_looper);
			m_params = p_params;
		}

		/**
		 * Open the feed dialog, intented to be used with the MainActivity Looper.
		 */
		@Override
		public void handleMessage(Message p_msg)
		{

			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(Utils.GetGameActivity(), s_session, m_params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
	                @Override
	                public void onComplete(Bundle values, FacebookException error)
	                {
	                    if (error == null)
	                    {
		                    //Check if we are here because of a success or a cancel
		                    // When the send feed dialog succeeds, we get a post_id  back
		                    // but if it's cancelled, neither URL params nor exceptions get passed back
		                    final String postId = values.getString("post_id");
		                    if (postId != null)
		                    {
		                    	FacebookRequestDialogCallback(0);
		                    }
		                    else
		                    {
		                    	FacebookRequestDialogCallback(1);
		                    }
	                    }
	                    else if (error instanceof FacebookOperationCanceledException)
	                    {
                        	FacebookRequestDialogCallback(1);
	                    }
	                    else
	                    {
                        	FacebookRequestDialogCallback(2);
	                    }
	                }
	
	            })
	            .build();
	        
			feedDialog.show();
		}

	};
	
	/**
	 * <code>Runnable</code> executed asynchronously to send a graph request to facebook :
	 * Note that if you want to specify the type of the request to post you have two solutions :
	 * Pass a graph command within the request url ex <code>"me/objects/<my_facebook_type>"</code>
	 * Pass your facebook app id <code>application: "Name of your app on the facebook object type page"</code> (this data will not be posted)
	 * Pass the http POST method within the request object.
	 */
	private static class GraphApiRequestRunnable implements Runnable
	{

		Request m_req ; //< Request to be sent to the facebook server (post and forget mode).

		byte m_reqId ; //< Id of the request passed back to cpp

		/**
		 * The constructor can be called in a non blocking mode.<br>
		 * @param p_req <code>Request</code> request to be sent to the facebook server (post and forget mode).
		 * @param requestId <code>byte</code> id of the request passed back to cpp.
		 */
		GraphApiRequestRunnable(Request p_req, byte requestId)
		{
			m_req = p_req;
			m_reqId = requestId;
		}

		/**
		 * Executes the request and reports the result to cpp, asking for a missing publish permission when needed.
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{
			Utils.Log(Utils.MSDK_LOG_VERBOSE, "Running facebook request ID : " + m_reqId);
        	Response res = m_req.executeAndWait();
        	FacebookRequestError err = res.getError();
        	if (err == null)
        	{
        		Utils.Log(Utils.MSDK_LOG_INFORMATION, "Success of the facebook request ID : " + m_reqId);
        		// Assumes a successful response always carries a graph object; an empty body would
        		// throw here on the worker thread.
        		GraphAPICallback(true, res.getGraphObject().getInnerJSONObject().toString(),  m_reqId);
        	}
        	else
        	{
        		Utils.Log(Utils.MSDK_LOG_ERR, "Error description : " + err.getErrorMessage());
        		//Here we check if it's the not permission
        		if (err.getCategory() == FacebookRequestError.Category.PERMISSION)
        		{
        			//Current user doen't have any write permission
        			String message = err.getErrorMessage();
        			// Only a "publish_" permission named after this marker is requested again; any
        			// other named permission falls through with no call to GraphAPICallback, so
        			// cpp never hears back for that request ID.
        			int index = message.indexOf("permission:");
        			if (index > -1)
        			{
        				// The offset skips "permission:" plus one more character, assumed to be
        				// the separator after the colon; a message like
        				// "permission:publish_actions" with no space would lose the first letter
        				// and fail the "publish_" test.
        				String perm = message.substring(index+1 + "permission:".length());
        				Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission : " + perm + " to the facebook session");
        				if (perm.startsWith("publish_"))
        				{
        					//Register the request on the session callback so it is sent again
        					//once the new permission has been granted.
        					s_sessionCallBack.AfterNewPermissionLaunchRequest(m_req, m_reqId);
        					
        					List<String> perms = new LinkedList<String>();
        					perms.add(perm);
        					try
        					{
        						Session.NewPermissionsRequest permReq = new Session.NewPermissionsRequest(Utils.GetGameActivity(), perms);
        						s_session.requestNewPublishPermissions(permReq);
        					}
        					catch (UnsupportedOperationException e)
        					{
                        		Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission UnsupportedOperationException: " + e.getMessage());
                        		GraphAPICallback(false, "", m_reqId);
        					}
        				}
        			}
        			else
        			{
        				//Here sometimes we have no permission but no particular permission indicate (sometimes new Graph API calls required
        				//new specific and very specific one specify by hand).
        				Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission : \"publish_actions\" to the facebook session");

    					// Throws NullPointerException if no SessionCallBack was set, which happens
    					// when neither FacebookAuthorize nor FacebookAutoConnect reached the open
    					// request.
    					s_sessionCallBack.AfterNewPermissionLaunchRequest(m_req, m_reqId);
    					
    					List<String> perms = new LinkedList<String>();
    					perms.add("publish_actions");
    					try
    					{
    						Session.NewPermissionsRequest perReq = new Session.NewPermissionsRequest(Utils.GetGameActivity(), perms);
    						s_session.requestNewPublishPermissions(perReq);
    					}
    					catch (UnsupportedOperationException e)
    					{
		                    Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission UnsupportedOperationException: " + e.getMessage());
		                    GraphAPICallback(false, "", m_reqId);
    					}
        			}
        		}
        		else
        		{
        			Utils.Log(Utils.MSDK_LOG_ERR, "Fail of the facebook request ID : " + m_reqId + " error code(" + err.getErrorCode() + ", " + err.getSubErrorCode() + ")");
                    GraphAPICallback(false, "", m_reqId);
        		}
        	}
		}
	};

	/**
	 * Session callback reporting the login result to cpp and resuming a request waiting for a new permission.
	 */
	private static class SessionCallBack implements Session.StatusCallback
	{
		
		private boolean m_autoconnect;

		private Request m_req;
		
		private byte    m_reqId;

		/**
		 * p_appId is accepted but not stored.
		 */
		public SessionCallBack(String p_appId, boolean p_autoconnect)
		{
			this.m_autoconnect = p_autoconnect;
			m_req = null;
		}
		
		public void AfterNewPermissionLaunchRequest(Request p_req, byte p_reqId)
		{
            Utils.Log(Utils.MSDK_LOG_DBG, "Facebook : AfterNewPermissionLaunchRequest: " + p_reqId);
            m_req = p_req;
            m_reqId = p_reqId;
		}
		
		public void CheckNewPermission(int p_requestCode, int p_resultCode, Intent p_data)
		{
        	//Call the mtehode that act as a callback for adding a new permission
        	//then session consider it as a valid one and it will be set to a valid value.
            if ((m_req != null) && (p_requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE))
    		{
                // A cancelled prompt may give no intent or no extras.
                Utils.Log(Utils.MSDK_LOG_DBG, "Facebook : CheckNewPermission: " + p_requestCode + " ; " + p_resultCode + " ; " + (p_data == null || p_data.getExtras() == null ? 0 : p_data.getExtras().size()));

                if (p_resultCode == Activity.RESULT_CANCELED)
                {
                    Utils.Log(Utils.MSDK_LOG_ERR, "Fail of the facebook request ID: User refuse permission request");
                    
                    //Tell the java callback the reason of the request rejection
                    GraphAPICallback(false, "user_cancel",  m_reqId);
                    m_req = null;
                }
                else if (p_resultCode == Activity.RESULT_OK)
                {
                    // The request is resent on a new thread because executeAndWait blocks.
                    new Thread(new GraphApiRequestRunnable(m_req, m_reqId)).start();
                    m_reqId = 0;
                    m_req = null;
                }
    		}
        }

		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Facebook : Status of the session changed: " + state.name());
			
			// While a request waits on a new permission, every session state change is routed here
			// instead of the login branch; any state other than OPENED_TOKEN_UPDATED reports
			// failure to cpp but leaves m_req set.
			if (m_req != null)
			{
                if (state == SessionState.OPENED_TOKEN_UPDATED)
                {
                    // m_req is not cleared here, so a later CheckNewPermission with RESULT_OK may
                    // start the same request a second time.
                    new Thread(new GraphApiRequestRunnable(m_req, m_reqId)).start();
                }
                else
                {
                    GraphAPICallback(false, "",  m_reqId);
                }
			}
			else
			{
				//Standard connection process here
				if ((state == SessionState.OPENED) || (state == SessionState.OPENED_TOKEN_UPDATED))
				{
					Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Facebook login success");

					//Store the information that we have authorise facebook to connect to our minigame
			    	SharedPreferences sp = Utils.GetGameActivity().getSharedPreferences("msdk_facebook", Context.MODE_PRIVATE);
			    	// This flag is what FacebookAutoConnect reads; it is set on each successful
			    	// login and never cleared by FacebookLogout.
			    	sp.edit().putBoolean("do_autoconnect", true).commit();

					//We are now connected to facebook and we have a token
					FacebookCallback("success", session.getAccessToken(), m_autoconnect);
					// Removing the callback after the first final state makes FacebookCallback
					// fire once per login attempt.
					session.removeCallback(this);
				}
				else if ((state == SessionState.CLOSED) || (state == SessionState.CLOSED_LOGIN_FAILED))
				{
					Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Facebook login fail");

					//In some cases session may return that the login is closed (so in disconnection mode).
					//The case are: error during the login process, click on the cancel button....
					FacebookCallback("fail", session.getAccessToken(), m_autoconnect);
					session.removeCallback(this);
				}
			}
		}
		
	}

	//**************************************************************************************************
	//_______________________________________ Prototype for JNI callbacks ______________________________
	//**************************************************************************************************
	///
	/// Define the prototype to provide the CPP with a thread to be used in order to callback java.
	///
	public static native void InitEnv();

	///
	/// Define the prototype to provide the CPP with a metod to be called to inform on Facebook status.
	///
	public static native void FacebookCallback(String status, String accessToken, boolean autoConnect);
	
	///
	/// Define the prototype for infoming the CPP of a GraphApi request result
	///
	public static native void GraphAPICallback(boolean success, String params,  byte requestId);
	
	///
	/// Define the prototype for infoming the CPP of a facebook request dialog result
	///
	public static native void FacebookRequestDialogCallback(int resultCode);
	
	public static native void FacebookInviteCallback(int resultCode);
}
