/*
 * Wraps account login, action tracking, rewards, friends and toast overlays for a game behind
 * static calls, with results coming back through InGameResponse callbacks and local broadcasts.
 * All state is shared through the private "UPLAY" SharedPreferences file, which holds credentials,
 * tokens and cached JSON, and through the UplayData.INSTANCE singleton, which holds the context,
 * the game and platform codes, the current action and the in-memory catalogues. setGameAppDelegate
 * and setContext must run first, since nearly every method reads its context and codes from that
 * singleton. A login runs autoLogin, then either a password login or a Facebook session with an
 * external login and token check, then a welcome request. After the welcome, pending action keys
 * are submitted, the action and reward catalogues are refreshed and a login overlay is shown.
 */
package com.seldato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.seldato.client.linkFB.LinkData;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.AuthenticationService;
import com.seldato.services.FriendsService;
import com.seldato.services.WinService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.FriendsServiceResponse;
import com.seldato.services.responses.WinServiceResponse;
import com.seldato.tools.BitmapLoader;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every member is static and reads its context from UplayData.INSTANCE; an instance holds
 * only mContext and the empty submitActionCompleted hook.
 */
public class InGameSharedMethods {

    private Context mContext;

    /**
     * Assigned from Session.openActiveSession in onStartFbLogin and read back inside the /me
     * callback for its access token; while it is still null an empty token is stored and sent.
     */
    static Session fbSession ;
    /**
     * Replaced with a fresh LinkData each time the /me request returns a user, so it reflects only
     * the latest Facebook profile.
     */
    static LinkData fbData;


    /**
     * The type of obj depends on the caller: status strings from the login and submit flows, a
     * JSONObject or "" from getUserRewards, a URL string from getSecureRewardUrl and a friends
     * list from getFriends.
     */
    public interface InGameResponse {
        public void onResult( Object obj );
    }


    /**
     * Constructor for non-statics methods
     * @param ctx Application context
     */
    public InGameSharedMethods(Context ctx) {
        mContext = ctx;
    }

    /***************************************************************************************************
     ** statics user account methods
     ***************************************************************************************************
     */

    /**
     * Define the environment, the game, the platform and whether the uplay logs are enabled
     *
     * @param ctx : application context
     * @param gameCode : game code
     * @param gamePlatform : platform code
     * @param genomeId : genome id
     * @param environment : sandbox or production
     * @param uplaylogs : enables the uplay logs
     */

    public static void setGameAppDelegate(Context ctx, String gameCode, String gamePlatform, String genomeId, String environment, boolean uplaylogs) {
        // The arguments reach init in a different order than they are declared here: environment,
        // genomeId, gamePlatform, gameCode, then the log flag.
        UplayData.INSTANCE.init(ctx,environment,genomeId,gamePlatform,gameCode,uplaylogs);
    }
    /**
     * Define the environment, the game and the platform
     * @param ctx : application context
     */
    public static void setGameAppDelegate(Context ctx, String gameCode, String gamePlatform, String genomeId, String environment) {
        // Same reordering of arguments as the other overload, but without the log flag.
        UplayData.INSTANCE.init(ctx,environment,genomeId,gamePlatform,gameCode);
    }

    /**
     * Should be called by every activities before calling any sharedmethods
     *
     * @param ctx : application context
     */
    public static void setContext(Context ctx) {
        // Preferences, inflaters, broadcasts and dialogs below all obtain their context through
        // UplayData.INSTANCE.getContext(), so this value controls where they act.
        UplayData.INSTANCE.setContext(ctx);
    }

    /**
     * Login methods called from game when required
     * UplayLoginActivity called instead of autologin method if necessary
     *
     */
    public static void startLoginMethods() {

        // Reachability is tested before anything else; when the network is down only the error
        // dialog in the else branch is shown and no login starts.
        if (SharedMethods.isReachable(UplayData.INSTANCE.getContext())){
            // Only an idle or unset action lets a login begin; while any other action is set the
            // call returns silently. The login paths set "UplayIdle" again just before they invoke
            // their callback.
            if ( UplayData.INSTANCE.currentAction == null || UplayData.INSTANCE.currentAction.equals("UplayIdle")) {
                LogUplay.d("InGameSharedMethods: startLoginMethods", "Login begin");
                UplayData.INSTANCE.setUplayModule("UplayModuleLogin");
                // Set before autoLogin runs, so a second startLoginMethods call made while this
                // login is in flight falls through the guard above.
                UplayData.INSTANCE.currentAction = "UplayLogin";
                autoLogin(new InGameResponse() {

                    @Override
                    public void onResult(Object obj) {

                        String result = obj.toString();
                        // Any of the three success codes is turned into the
                        // "UplayAuthenticationSuccess" broadcast; the welcome codes are the ones
                        // the login flows pass on after welcomeUser answers.
                        if (result.equals("AUTHENTICATION_VALID") || (result.equals("WELCOME_USER_FIRST") || result.equals("WELCOME_USER_COMPLETED"))){
                            Intent intent = new Intent("UplayAuthenticationSuccess");
                            LocalBroadcastManager.getInstance(UplayData.INSTANCE.getContext()).sendBroadcast(intent);
                        }
                        else if (result.equals("AUTHENTICATION_FAILED")){
                            Intent intent = new Intent("UplayAuthenticationFailure");
                            LocalBroadcastManager.getInstance(UplayData.INSTANCE.getContext()).sendBroadcast(intent);

                            // Reachability is checked again after the response, so a connection
                            // lost during the request shows the network error instead of opening
                            // the login activity.
                            if (!SharedMethods.isReachable(UplayData.INSTANCE.getContext())) {
                                SharedMethods.showAlertError(UplayData.INSTANCE.getContext(), UplayData.INSTANCE.getContext().getString(R.string.Title_Error), UplayData.INSTANCE.getContext().getString(R.string.ip_NetworkErrorMessage), true);
                            } else {
                                LogUplay.d("IngameSahredmethods startLoginMethods", "Login Failed");
                                // The login activity is started from the stored context, not from
                                // a specific activity, and no result is awaited.
                                Intent intentLog = new Intent(UplayData.INSTANCE.getContext(), UplayLoginActivity.class);
                                UplayData.INSTANCE.getContext().startActivity(intentLog);
                            }
                        }
                    }
                });
            }
        }
        else {
            // Display Error message

            AlertDialog.Builder builder = new AlertDialog.Builder(UplayData.INSTANCE.getContext());

            // The OK listener is empty; pressing it only dismisses the dialog.
            builder.setPositiveButton(R.string.Button_Ok,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }).setMessage(R.string.ip_NetworkErrorMessage).setTitle(R.string.Title_Error);
            AlertDialog networkAlert = builder.create();
            networkAlert.show();

        }

    }
    /**
     * Auto login methods to recover username and password stored in sharepreference
     * and LogIn back with loginService
     * @param callback: Delivers the login status once the user has been welcomed
     */
    public static void autoLogin(final InGameResponse callback) {

        // The same AuthenticationService instance later sends welcomeUser, so its single callback
        // receives both the login result and the welcome result, which is why it branches on both
        // kinds of code.
        final AuthenticationService authentication = new AuthenticationService();
        // Missing keys read as "", so an account that never logged in goes straight to the
        // Facebook or failure branch.
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        final String userEmail = prefs.getString("userEmail", "");
        final String password = prefs.getString("password", "");
        String fbAccessToken = prefs.getString("fbAccessToken", "");

        // Email and password take precedence: if both they and a Facebook token are stored, the
        // password login is used.
        if (userEmail != null && password != null && userEmail.length() > 0 && password.length() > 0 ) {
            authentication.setCallback(new AuthenticationServiceResponse() {

                @Override
                public void onTaskComplete(String result, Map<String, Object> propertiesReturnedAfterCall) {

                    final String action = result;
                    LogUplay.w( "autoLogin", "completed");
                    // Only after a valid password login are the server properties persisted; each
                    // is cast to String, so a property of another type throws ClassCastException
                    // inside this callback.
                    if (action.equals("AUTHENTICATION_VALID")) {

                        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("userEmail",userEmail);
                        editor.putString("userName",(String)propertiesReturnedAfterCall.get("AccountName"));
                        editor.putString("password",password);
                        editor.putString("userGUID", ((String)propertiesReturnedAfterCall.get("AccountId")));
                        editor.putString("userTokenByte", ((String)propertiesReturnedAfterCall.get("userTokenByte")));
                        editor.putString("userToken", ((String)propertiesReturnedAfterCall.get("userToken")));
                        editor.putString("Ticket", ((String)propertiesReturnedAfterCall.get("Ticket")));

                        // commit writes synchronously, so the reads of userName, userGUID and
                        // userToken just below see the new values.
                        editor.commit();

                        // The name is read back only for the log line that follows.
                        String userName = prefs.getString("userName","");

                        LogUplay.d("SeldaTo | autoLogin - : ", userName);
                        // Returning here skips the idle reset and the callback, so the login stays
                        // marked busy until the welcome result re-enters this same callback.
                        authentication.welcomeUser(prefs.getString("userGUID", ""),prefs.getString("userToken", ""));
                        // The welcome response comes back through this callback
                        return;

                    }
                    else if (action.equals("WELCOME_USER_FIRST") || action.equals("WELCOME_USER_COMPLETED")) {
                        // The flag is OR-ed, so once a first welcome sets it, a later
                        // "WELCOME_USER_COMPLETED" does not clear it; only forceUplayLogout resets
                        // it.
                        UplayData.INSTANCE.isWelcome |= result.equals("WELCOME_USER_FIRST");
                        // Pending keys are sent, the action catalogue and the rewards are fetched,
                        // and the overlay is shown in that order; none of their outcomes change
                        // the code passed to the callback.
                        submitSavedActionCompleted();
                        saveActionsInfo();
                        //Download all Rewards
                        getUserRewards();
                        showLoginOverlay();

                    }
                    else if (action.equals("WELCOME_USER_FAILED")) {
                        // The alert is shown, then control falls through so the flow still goes
                        // idle and the caller still receives "WELCOME_USER_FAILED".
                        LogUplay.e( "SeldaTo | Welcome response", "Failed");
                        SharedMethods.showAlertError(UplayData.INSTANCE.getContext(),
                                UplayData.INSTANCE.getContext().getString(R.string.Title_Error),
                                UplayData.INSTANCE.getContext().getString(R.string.ip_LoginErrorMessage),
                                false);
                    }

                    // Every code other than "AUTHENTICATION_VALID", including failures from the
                    // service, ends here and is handed unchanged to the callback.
                    UplayData.INSTANCE.currentAction = "UplayIdle";
                    if (callback != null) {
                        callback.onResult(action);
                    }

                }
            });

            // The request is sent only after the callback is registered, so the response always
            // has a handler.
            authentication.login(userEmail, password);
        }
        else if (fbAccessToken != null && fbAccessToken.length() > 0) {
            // In the Facebook path currentAction is reset by postLoginFB, postLoginExternal or the
            // failed-session branch of onStartFbLogin.
            onStartFbLogin(callback);
        }


        else {
            // With no stored credentials the failure is reported at once, and startLoginMethods
            // reacts to it by opening the login activity.
            UplayData.INSTANCE.currentAction = "UplayIdle";
            if (callback != null) {
                callback.onResult("AUTHENTICATION_FAILED");
            }
        }

    }

    /**
     * Check if can autologin
     * @return true if user credentials or a facebook token are stored
     */
    public static boolean canAutoLogin() {

        // Applies the same credential test as autoLogin without touching the network, so callers
        // can decide whether a silent login is possible.
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String userEmail = prefs.getString("userEmail", "");
        String password = prefs.getString("password", "");

        if ( (userEmail != null && password != null && userEmail.length() > 0 && password.length() > 0) ){
            return true;
        }
        else {
            String fbAccessToken = prefs.getString("fbAccessToken", "");
            if (fbAccessToken != null && fbAccessToken.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Display login with username overlay
     */
    public static void showLoginOverlay() {
        // userName is written by the password login from AccountName, by the Facebook path from
        // the profile name, or by postLoginExternal from UserName.
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String name = prefs.getString("userName", "");
        // "LOGIN" is not "ACTION", so showOverlayOfType inflates the offline layout and puts the
        // name in its description view.
        showOverlayOfType("LOGIN", name, null);
    }

    /**********************************************************************************************************
     ** statics user token methods **
     **********************************************************************************************************
     */
    public static boolean isTokenValid() {

        // The GUID is read only to be logged.
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String string = prefs.getString("userGUID", "");
        LogUplay.w("isTokenValid", string);

        // The check is sent with userTokenByte, and its result reaches only the log.
        AuthenticationService authentication = new AuthenticationService();
        authentication.setCallback(new AuthenticationServiceResponse() {
            @Override
            public void onTaskComplete(String result, Map<String, Object> properties) {

                LogUplay.w("isTokenValid complete", result);
            }
        });
        authentication.isTokenValid(prefs.getString("userTokenByte", ""));

        // The return value does not depend on the check: false is returned at once, before the
        // service answers.
        return false;
    }

    /***************************************************************************************************
     ** The actions and rewards methods
     ***************************************************************************************************
     */

    /**
     * Get the player past activities
     */
    public static void saveActionsInfo() {

        // Downloads the action catalogue for the current game and platform; the result goes to
        // UplayData.INSTANCE.actions and a compact copy goes to "UplayActionsDict".
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        WinService winService = new WinService();
        winService.setgCode(UplayData.INSTANCE.gCode);
        winService.setpCode(UplayData.INSTANCE.pCode);
        // GUID and token come from the last login; before any login they are "".
        final String id = prefs.getString("userGUID","");
        final String usertoken = prefs.getString("userToken","");

        winService.setWinServiceCallback( new WinServiceResponse() {
            @Override
            public void onWinDataReceived(String error, ArrayList<HashMap<String, Object>> retour) {

                // A null result leaves both the in-memory list and the stored JSON as they were.
                if(retour != null ){

                    // The in-memory list is replaced even by an empty result, but the stored JSON
                    // is rewritten only for a non-empty one, so an empty answer keeps the previous
                    // "UplayActionsDict".
                    UplayData.INSTANCE.actions = retour;
                    if (UplayData.INSTANCE.actions != null && UplayData.INSTANCE.actions.size() > 0) {

                        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        // Stored shape is {"Actions": ...} where each entry holds Key, Name and
                        // Value strings.
                        JSONObject json = new JSONObject();
                        for (HashMap<String, Object> win : retour) {
                            JSONObject jsonObj = new JSONObject();
                            try {
                                // The Key comes from the first Platforms entry whose PlatformCode
                                // equals pCode; with no matching entry the action is stored
                                // without a Key.
                                ArrayList<HashMap<String, String>> platform = (ArrayList<HashMap<String, String>>)win.get("Platforms");
                                for (HashMap<String, String> pf : platform) {
                                    if( pf.get("PlatformCode").equals(UplayData.INSTANCE.pCode) ) {
                                        jsonObj.put("Key",pf.get("SpecificKey").toString());
                                        break;
                                    }
                                }
                                jsonObj.put("Name", win.get("Name").toString());
                                jsonObj.put("Value", win.get("Value").toString());
                                // accumulate keeps the first action as a plain object and turns
                                // the value into an array from the second on: one action gives
                                // {"Actions":{...}}, two give {"Actions":[{...},{...}]}.
                                json.accumulate("Actions", jsonObj);
                            } catch (JSONException e) {
                                LogUplay.e( "JSON Parser", "Error parsing data "+e.toString());
                            }
                        }
                        editor.putString("UplayActionsDict", json.toString());
                        editor.commit();

                    }

                }

            }
        });
        // Requests the "Actions" data for the logged-in user; the response arrives in the callback
        // above.
        winService.getWinData("Actions", id, usertoken, true, false);

    }

    /**
     * Return the list of past activities
     * @return the list of past activities
     */
    public static ArrayList<HashMap<String, String>> getSavedActionsInfo() {

        // Returns null when nothing is stored or the JSON cannot be read; otherwise one map per
        // action with Key, Name and Value.
        String actionJSONString = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE).getString("UplayActionsDict", "");
        if (actionJSONString != null && actionJSONString.length() > 0) {

            ArrayList<HashMap<String,String>> savedList = new ArrayList<HashMap<String,String>>();
            try {
                JSONObject jsonObj = new JSONObject(actionJSONString);

                // accumulate keeps a single action as an object, several as an array
                Object actions = jsonObj.get("Actions");
                // The single-object case is wrapped in a new array so the loop below handles both
                // shapes.
                JSONArray jsonArray = actions instanceof JSONArray ? new JSONArray(actions.toString()) : new JSONArray().put(actions);
                for(int i=0;i<jsonArray.length();i++){

                    // getJSONObject and getString throw on a malformed entry, and the catch then
                    // discards the whole list and returns null.
                    JSONObject jo_inside = jsonArray.getJSONObject(i);

                    String name = jo_inside.getString("Name");
                    String value = jo_inside.getString("Value");
                    // an action with no key for this platform has none stored
                    String key = jo_inside.optString("Key");

                    HashMap<String,String> data = new HashMap<String,String>();
                    data.put("Key", key);
                    data.put("Name",name);
                    data.put("Value", value);
                    savedList.add(data);
                }

                return savedList;
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Clear current action keys
     */
    public static void clearAllActionKeys() {
        // Only the pending keys are removed; the downloaded action catalogue and reward data stay.
        // submitSavedActionCompleted does not remove pending keys, so they stay until this call or
        // forceUplayLogout.
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("savedUplayActionsDict");
        editor.commit();
    }

    /**
     * Save the action keys corresponding to your activity :
     * An activity can be associated to one key or multiple key (combo,etc)
     * code called in passive or active in-game activity
     * @param actionKey : Action Key
     */
    public static void saveActionKey( String actionKey) {

        // Pending keys live under "savedUplayActionsDict" as {"ActionKeys": "k"} for one key or
        // {"ActionKeys": ["k1","k2"]} for several.
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

        // A null default separates "nothing saved yet" from a stored document.
        String actionJSONString = prefs.getString("savedUplayActionsDict", null);
        boolean enterKey = true;

        try {
            JSONObject jsonObj;
            if (actionJSONString == null ) {
                jsonObj = new JSONObject();
                enterKey = true;
            }
            else {
                jsonObj = new JSONObject(actionJSONString);
                // jsonObj.get throws when a stored document has no "ActionKeys"; the catch at the
                // end then logs, and nothing is saved or shown.
                Object actionKeys = jsonObj.get("ActionKeys");
                if (actionKeys instanceof JSONArray) {
                    JSONArray jsonArray = jsonObj.getJSONArray("ActionKeys");
                    enterKey = true;
                    // Linear duplicate scan; a key already present leaves enterKey false, so
                    // nothing is written and no overlay appears.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        if(actionKey.equals(jsonArray.getString(i).toString())) {

                            enterKey = false;
                            break;
                        }
                    }
                }
                else {
                    // With a single stored key the value is a string, so it is compared directly.
                    if (actionKey.equals( jsonObj.getString("ActionKeys") ) ) {
                        enterKey = false;
                    }
                }
            }

            // Example: with "a" stored, saving "b" turns the value into ["a","b"] and shows an
            // overlay; saving "a" again changes nothing.
            if (enterKey) {

                jsonObj.accumulate("ActionKeys", actionKey);
                LogUplay.d("saveActionKey - JSON Parser", jsonObj.toString());

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("savedUplayActionsDict", jsonObj.toString());
                editor.commit();

                boolean isOnline = false;
                String title=null,description=null;

                // The key is looked up in the catalogue cached by saveActionsInfo; if that
                // catalogue was never downloaded the list is null and the offline overlay is used.
                ArrayList<HashMap<String,String>> savedActions = getSavedActionsInfo();
                if (savedActions != null ) {
                    for (HashMap<String, String> savedAction : savedActions) {

                        // isOnline means only that the key matched a catalogue entry, not that the
                        // device is connected.
                        if(savedAction.get("Key").equals(actionKey)) {
                            isOnline = true;
                            title = savedAction.get("Name").toString();
                            description = savedAction.get("Value").toString();
                            break;
                        }
                    }
                }

                if (isOnline) {

                    // The action Name goes to the description view and its Value to the units view
                    // of the online layout.
                    showOverlayOfType("ACTION",title,description);
                }
                else {

                    // The offline overlay shows only the generic action title; the key is still
                    // stored for a later submit.
                    showOverlayOfType("ACTION_OFFLINE",null,null);
                }
            }

        } catch (JSONException e) {
            LogUplay.e( "JSON Parser", "Error parsing data "+e.toString());

        }
    }
    /**
     * Save the action key and submit the saved action keys
     * @param actionKey : Action Key
     */
    public static void startActionMethodsWithKey(String actionKey) {
        // Submission sends the whole pending list, including keys saved earlier; it is made even
        // when saveActionKey skipped a duplicate.
        saveActionKey(actionKey);
        submitSavedActionCompleted();
    }
    /**
     * Called in Active mode
     * @param actionKey to override in active mode
     */
    public void submitActionCompleted(String actionKey) {
    }
    /**
     * To be used in passive mode to register some action Key
     * @param actionKey : Action Key
     */
    public static void startPassiveActionMethodsWithKey(String actionKey) {
        // Only records the key; it is sent by the next submitSavedActionCompleted, which the
        // welcome step of each login also calls.
        saveActionKey(actionKey);
    }
    /**
     * To be used in active mode to validate the saved action keys
     */
    public static void submitSavedActionCompleted() {

        // Same submission with no caller notification.
        submitSavedActionCompleted(null);
    }
    /**
     * To be used in active mode to validate the saved action keys
     * @param callback: returns a message to the user when the key has effectively been submitted or not
     */
    public static void submitSavedActionCompleted(final InGameResponse callback) {

        // Sends every pending key in one request; the callback receives "ACTION_SUBMITTED" or
        // "ACTION_NOT_SUBMITTED".
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

        // null here means no key was ever saved since the last clear, which leads to
        // "ACTION_NOT_SUBMITTED" in the final else.
        String actionJSONString = prefs.getString("savedUplayActionsDict", null);

        if(actionJSONString != null) {

            try {
                JSONObject jsonObj;
                if (actionJSONString == null ) {
                    jsonObj = new JSONObject();
                }
                else {
                    jsonObj = new JSONObject(actionJSONString);
                }
                ArrayList<String> list = new ArrayList<String>();
                // A document without "ActionKeys" makes get throw; the catch then reports
                // "ACTION_NOT_SUBMITTED".
                Object actionKeys = jsonObj.get("ActionKeys");
                // Both stored shapes are flattened into one list: ["a","b"] gives [a, b], and "a"
                // alone gives [a].
                if (actionKeys instanceof JSONArray) {

                    JSONArray jsonArray = jsonObj.getJSONArray("ActionKeys");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.getString(i));
                    }
                }
                else {
                    list.add(jsonObj.getString("ActionKeys"));
                }
                LogUplay.d("submit actionList ","- "+list);
                // GUID and token come from the last login and are "" before any login.
                final String id = prefs.getString("userGUID", "");
                final String usertoken = prefs.getString("userToken", "");

                WinService winService = new WinService();
                winService.setgCode(UplayData.INSTANCE.gCode);
                winService.setpCode(UplayData.INSTANCE.pCode);
                winService.setWinServiceCallback( new WinServiceResponse() {

                    public void onWinDataReceived(String error, ArrayList<HashMap<String, Object>> retour) {

                        // Only the exact error string "Error" counts as a failure; any other error
                        // value takes the success branch.
                        if(error.equals("Error")) {
                            if (callback != null) {
                                callback.onResult( "ACTION_NOT_SUBMITTED");
                            }
                        }
                        else {
                            // On success the broadcast goes out, but the pending keys are not
                            // removed, so the same keys are sent again on the next submit.
                            Intent intent = new Intent("UplaySavedActionsDidSubmit");
                            LocalBroadcastManager.getInstance(UplayData.INSTANCE.getContext()).sendBroadcast(intent);
                            LogUplay.d("submitActionsCompleted","submitActionsCompleted -"+error+" "+retour);

                            if (callback != null) {
                                callback.onResult( "ACTION_SUBMITTED");
                            }
                        }
                    }

                });

                // The request starts only after the callback is registered.
                winService.submitActionsCompleted(id, usertoken, list, false);

            } catch (JSONException e) {
                LogUplay.e( "JSON Parser", "Error parsing data "+e.toString());

                if (callback != null) {
                    callback.onResult( "ACTION_NOT_SUBMITTED");
                }
            }

        }
        else {
            if (callback != null) {
                callback.onResult( "ACTION_NOT_SUBMITTED");
            }
        }
    }
    /**
     * Update the Rewards Info
     */
    public static void getUserRewards() {
        // Refreshes the rewards without notifying a caller.
        getUserRewards(null);
    }

    /**
     * Downloads the player's rewards for the current game and platform and caches them in
     * UplayData.INSTANCE.rewards and "UplayRewardsDict". The callback receives the built
     * JSONObject for a non-empty result and "" for a null one; for an empty list it is not called.
     */
    public static void getUserRewards(final InGameResponse callback) {

        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        WinService winService = new WinService();
        winService.setgCode(UplayData.INSTANCE.gCode);
        winService.setpCode(UplayData.INSTANCE.pCode);
        final String id = prefs.getString("userGUID","");
        final String usertoken = prefs.getString("userToken","");

        winService.setWinServiceCallback( new WinServiceResponse() {

            public void onWinDataReceived(String error, ArrayList<HashMap<String, Object>> retour) {

                JSONObject json;
                if(retour != null ){

                    // The in-memory list is replaced even when empty, but the stored JSON and the
                    // callback depend on a non-empty result.
                    UplayData.INSTANCE.rewards = retour;
                    if (UplayData.INSTANCE.rewards != null && UplayData.INSTANCE.rewards.size() > 0) {

                        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        /* { "RewardCode":"code",
                         *   "Url":"url",
                         *   "Purchased":"true" }
                         */
                        json = new JSONObject();
                        for (HashMap<String, Object> win : retour) {
                            JSONObject jsonObj = new JSONObject();
                            try {
                                // The server's Code becomes RewardCode in the cached entry.
                                jsonObj.put("RewardCode", win.get("Code").toString());

                                String type = win.get("RewardTypeName").toString();
                                // Walks the localized images for the first entry with a Code equal
                                // to one fixed value and keeps its Url if present.
                                ArrayList<HashMap<String, String>> images = (ArrayList<HashMap<String, String>>)win.get("ImagesLocalized");
                                String urlImage = "";
                                for (HashMap<String, String> im : images) {
                                    if( im.get("Code") != null ) {
                                        if( im.get("Code").equals("iPhone" ) ) {
                                            if (im.get("Url") != null) {
                                                urlImage = im.get("Url").toString();
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Stays "false" when no download specification matches pCode, and
                                // that text is then appended to the URL below.
                                String localisation = "false";

                                String purchased = "false";
                                // Purchased comes from the first Platforms entry matching pCode
                                // and defaults to "false" when absent or unmatched.
                                ArrayList<HashMap<String, String>> platform = (ArrayList<HashMap<String, String>>)win.get("Platforms");
                                for (HashMap<String, String> pf : platform) {
                                    if( pf.get("PlatformCode").equals(UplayData.INSTANCE.pCode) ) {
                                        if (pf.get("Purchased") != null) {
                                            purchased = pf.get("Purchased").toString();
                                        } else {
                                            purchased = "false";
                                        }
                                        break;
                                    }
                                }

                                jsonObj.put("Purchased", purchased);


                                // Localisation is taken the same way from the first
                                // DownloadSpecifications entry matching pCode.
                                ArrayList<HashMap<String, String>> distribution = (ArrayList<HashMap<String, String>>)win.get("DownloadSpecifications");
                                for (HashMap<String, String> ds : distribution) {
                                    if( ds.get("PlatformCode").equals(UplayData.INSTANCE.pCode) ) {
                                        if (ds.get("Localisation") != null) {
                                            localisation = ds.get("Localisation").toString();
                                        } else {
                                            localisation = "false";
                                        }
                                        break;
                                    }
                                }

                                // Only purchased downloadable rewards get a Url, made by appending
                                // the localisation to rewardUrlString: a base B and a Localisation
                                // L give B followed by L.
                                if(type.equals("Downloadable") && purchased.equals("true"))  {
                                    urlImage = UplayData.INSTANCE.rewardUrlString+localisation;
                                    jsonObj.put("Url", urlImage);

                                }

                                // As with actions, one reward is kept as an object and several as
                                // an array under "Rewards".
                                json.accumulate("Rewards", jsonObj);
                            } catch (JSONException e) {
                                // A JSON error skips only the current reward.
                                LogUplay.e( "JSON Parser", "Error parsing data "+e.toString());
                            }
                        }
                        editor.putString("UplayRewardsDict", json.toString());
                        editor.commit();

                        if(callback!=null) {
                            // The callback receives the JSONObject itself, not the stored string.
                            callback.onResult(json);
                        }

                    }
                }
                else{

                    if(callback!=null) {
                        // A null result is reported as "" and the stored rewards are left
                        // unchanged.
                        callback.onResult("");
                    }
                }
            }
        });

        // Requests the "Rewards" data; the result arrives in the callback above.
        winService.getWinData("Rewards", id, usertoken, true, false);

    }
    /**
     * get the player rewards
     * @return the user rewards
     */
    public static ArrayList<HashMap<String, String>> getSavedRewardsInfo() {

        // With nothing stored the string is "", new JSONObject("") throws, and the method returns
        // null.
        String actionJSONString = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE).getString("UplayRewardsDict", "");
        ArrayList<HashMap<String, String>> savedList = new ArrayList<HashMap<String, String>>();

        try {
            JSONObject jsonObj = new JSONObject(actionJSONString);
            // accumulate keeps a single reward as an object, several as an array
            Object rewards = jsonObj.get("Rewards");
            // A single cached reward is an object and is wrapped so the loop handles both shapes.
            JSONArray jsonArray = rewards instanceof JSONArray ? new JSONArray(rewards.toString()) : new JSONArray().put(rewards);
            for(int i=0;i<jsonArray.length();i++){

                JSONObject jo_inside = jsonArray.getJSONObject(i);

                String rewardCode = "";
                String url = "";
                String purchased = "";
                // getString throws rather than returning null when RewardCode or Purchased is
                // missing, which turns the whole result into null; only Url is optional, through
                // has().
                if (jo_inside.getString("RewardCode") != null) {
                    rewardCode = jo_inside.getString("RewardCode").toString();
                }
                if (jo_inside.has("Url")) {
                    url = jo_inside.getString("Url").toString();
                }
                if (jo_inside.getString("Purchased") != null) {
                    purchased = jo_inside.getString("Purchased").toString();
                }

                HashMap<String,String> data = new HashMap<String,String>();
                data.put("RewardCode", rewardCode);
                // Url is "" for rewards that are not purchased downloadables.
                data.put("Url", url);
                data.put("Purchased", purchased);
                savedList.add(data);
            }


        } catch (JSONException e) {
            return null;
        }
        return savedList;
    }
    /**
     * Download secure url
     * @param url: download url
     * @param callback: returns the secure url
     */
    public static void getSecureRewardUrl(String url, final InGameResponse callback) {

        // Exchanges a reward URL for a secure link, using only the user token.
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        WinService winService = new WinService();
        winService.setgCode(UplayData.INSTANCE.gCode);
        winService.setpCode(UplayData.INSTANCE.pCode);
        String usertoken = prefs.getString("userToken","");

        winService.setWinServiceCallback( new WinServiceResponse() {

            public void onWinDataReceived(String error, ArrayList<HashMap<String, Object>> retour) {

                if(retour != null ){

                    // The secure link is taken from the first element of the result.
                    String secureLink = retour.get(0).get("Url").toString();

                    LogUplay.d("aaa ", " "+ retour);
                    if(callback!=null) {
                        callback.onResult(secureLink);
                    }
                }else{

                    if(callback!=null) {
                        // A null result is reported as "".
                        callback.onResult("");
                    }
                }

            }
        });

        winService.getSecureRewardUrl(url, usertoken, false);
    }
    /**
     * Download the reward behind the secure url and tell the user the result
     * @param activity the current activity
     * @param url the reward url
     */

    public static void getDownloadSecureRewardUrl(final Activity activity, String url) {

        // Reads the same "UPLAY" file through the given activity instead of the singleton's
        // context.
        SharedPreferences prefs = activity.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        WinService winService = new WinService();
        winService.setgCode(UplayData.INSTANCE.gCode);
        winService.setpCode(UplayData.INSTANCE.pCode);
        String usertoken = prefs.getString("userToken","");

        winService.setWinServiceCallback( new WinServiceResponse() {

            public void onWinDataReceived(String error, ArrayList<HashMap<String, Object>> retour) {

                // A null or empty result ends the call silently, with no dialog.
                if(retour != null && retour.size() > 0){
                    String tokenUrl = retour.get(0).get("Url").toString();
                    // Downloads the content behind the secure link; its outcome is used only to
                    // choose which dialog to show.
                    BitmapLoader bl = new BitmapLoader(UplayData.INSTANCE.getContext(), tokenUrl, 1);

                    bl.setmCallback(new HttpResponse() {
                        @Override
                        public void onTaskComplete(String iStreamOrError) {

                            // The dialog is built only while the activity is alive, since showing
                            // one on a finishing activity fails.
                            if (activity != null &&
                                    !activity.isFinishing()) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                // A null outcome or one starting with "Error" shows the error
                                // dialog; anything else shows the reward access message.
                                if (iStreamOrError == null || iStreamOrError.startsWith("Error")) {
                                    builder.setTitle(R.string.Title_Error).setMessage(R.string.ip_ParsingErrorMessage).setPositiveButton(R.string.Button_Ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });

                                }
                                else  {
                                    builder.setTitle(R.string.mob_DownloadableRewardTitle).setMessage(R.string.mob_DownloadableRewardAccess).setPositiveButton(R.string.Button_Ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });

                                }
                                AlertDialog alert = builder.create();
                                alert.show();

                            }
                        }
                    });

                    //execute the download
                    bl.execute();

                }
            }
        });

        winService.getSecureRewardUrl(url, usertoken, false);
    }

    /*************************************************************************************************************************************
     ** The friends methods
     ***************************************************************************************************
     */


    public static ArrayList<HashMap<String, Object>> getFriends() {
        // Synchronous form: blocks on the service and returns the list, or null when the network
        // check fails.
        return getFriends(null);
    }

    /**
     * Request presence status to players in your friends list
     *
     * @param callback if null, the request is synchronous and the friends are returned
     */
    public static ArrayList<HashMap<String, Object>> getFriends(final InGameResponse callback) {

        // Returns null without a request when SharedMethods.alertNetworkNotReachable reports true.
        ArrayList<HashMap<String, Object>> friends = null;
        if (SharedMethods.alertNetworkNotReachable(null)) {
            return null;
        }
        else {
            SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
            // The friends service uses userTokenByte, not userToken.
            final String usertoken = prefs.getString("userTokenByte", "");

            FriendsService friendsService = new FriendsService();

            // Without a callback the service's return value is returned directly.
            if (callback == null) {
                // Request presence
                friends = friendsService.getRelationshipsWithPresenceByToken(usertoken);

            } else {
                // With a callback the method returns null and the list is handed to the callback
                // when the service delivers it.
                friendsService
                        .setFriendsServiceCallback(new FriendsServiceResponse() {

                            @Override
                            public void onFriendsDataReceived(String error, ArrayList<HashMap<String, Object>> values) {
                                callback.onResult(values);
                            }
                        });

                friendsService.getRelationshipsWithPresenceByToken(usertoken);

            }
        }
        return friends;
    }

    /**************************************************************************************************************************************
     ** Display overlay method
     ***************************************************************************************************
     */
    /**
     * Display overlay
     * @param overlayType: type
     * @param itemTitle: different depending on the overlay type
     * @param itemUnit: different depending on the overlay type
     */
    public static void showOverlayOfType(String overlayType, String itemTitle, String itemUnit) {

        // Only "ACTION" uses the online layout; every other type, including "LOGIN", inflates the
        // offline one.
        LayoutInflater inflater = (LayoutInflater)UplayData.INSTANCE.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = null;
        if (overlayType.equals("ACTION")) {

            layout = inflater.inflate(R.layout.uplay_win_online_overlay,null);
        }
        else {
            layout = inflater.inflate(R.layout.uplay_win_offline_overlay,null);
        }

        // title: fill the title in general since it is the same meaning on most case
        String titleStr = "";
        // An unknown type leaves the title empty but still shows the toast.
        if (overlayType.equals("LOGIN")) {
            titleStr = UplayData.INSTANCE.getContext().getString(R.string.ip_InGameLoginOverlayTitle);
        }
        else if (overlayType.equals("ACTION") || overlayType.equals("ACTION_OFFLINE")) {
            titleStr = UplayData.INSTANCE.getContext().getString(R.string.ip_InGameActionOverlayTitle);
        }
        else if (overlayType.equals("ACHIEVEMENT")  || overlayType.equals("ACHIEVEMENT_OFFLINE")) {
            titleStr = UplayData.INSTANCE.getContext().getString(R.string.ip_InGameActionOverlayTitle);
        }


        TextView title = (TextView) layout.findViewById(R.id.overlayTitle);
        title.setText(titleStr);

        // description and unit: optional param for online overlay mainly
        if (!overlayType.equals("ACTION_OFFLINE") && !overlayType.equals("ACHIEVEMENT_OFFLINE")) {
            // For "LOGIN" this is the user name; for "ACTION" it is the action Name and itemUnit
            // its Value.
            String descriptionStr = itemTitle;
            if (descriptionStr != null && descriptionStr.length() >0 ) {
                TextView description = (TextView) layout.findViewById(R.id.overlayDescription);
                description.setText(descriptionStr);
            }
            if (itemUnit != null && itemUnit.length() >0 ) {
                TextView title_units = (TextView) layout.findViewById(R.id.overlayUnits);
                title_units.setText(itemUnit);
            }
        }

        // A custom-view toast anchored at the top, shown for the long duration, built on the
        // application context so it does not depend on the current activity.
        Toast toast = new Toast(UplayData.INSTANCE.getContext().getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * force close the current uplay activity to go back to game
     */
    public static void forceCloseUplay() {


        // Finishes the current activity with result code 122 and an empty intent, which the
        // starting activity receives in onActivityResult; if it is already finishing nothing
        // happens.
        if (!UplayData.INSTANCE.isActivityFinishing()) {
            Intent intent = new Intent();
            UplayData.INSTANCE.getCurrentActivity().setResult(122, intent);
            UplayData.INSTANCE.getCurrentActivity().finish();
        }
    }

    @Deprecated
    public static boolean isUplayLoggedIn() {
        // Checks userName, password and userToken, despite the variable name; a Facebook-only
        // login has no password, so it returns false.
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String email = prefs.getString("userName", "");
        String password = prefs.getString("password", "");
        String token = prefs.getString("userToken", "");
        if (email != null && password != null && token != null) {
            if ( (email.length() > 0 ) && (password.length() > 0 ) && (token.length() > 0 )) {
                return true;
            }
        }
        return false;
    }

    public static void forceUplayLogout() {

        // In-memory catalogues and the welcome flag are cleared first so no later read uses the
        // old account.
        UplayData.INSTANCE.actions = null;
        UplayData.INSTANCE.rewards = null;
        UplayData.INSTANCE.isWelcome = false;

        // Closes any open Facebook session before the stored token is removed below.
        logoutFB();

        CookieSyncManager.createInstance(UplayData.INSTANCE.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every WebView cookie in the app, not only those of this account.
        cookieManager.removeAllCookie();

        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        AuthenticationService authenticationService = new AuthenticationService();
        // The token is read before the editor removes it, so the server logout still receives the
        // current value.
        authenticationService.logout(prefs.getString("userToken", ""));

        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key this class writes, together with userID and WELCOME_USER_FIRST, so
        // canAutoLogin and isLoggedIn return false afterwards.
        editor.remove("userID");
        editor.remove("userName");
        editor.remove("userEmail");
        editor.remove("password");
        editor.remove("userGUID");
        editor.remove("userTokenByte");
        editor.remove("userToken");
        editor.remove("savedUplayActionsDict");
        editor.remove("UplayActionsDict");
        editor.remove("UplayRewardsDict");
        editor.remove("WELCOME_USER_FIRST");
        editor.remove("Ticket");
        editor.remove("fbAccessToken");
        editor.remove("externalUserToken");
        editor.remove("externalUserTokenByte");
        editor.commit();

        // Sent after commit, so receivers that read the preferences see the cleared state.
        Intent intent = new Intent("UplayUserDidLogout");
        LocalBroadcastManager.getInstance(UplayData.INSTANCE.getContext()).sendBroadcast(intent);
    }


    /***************************************************************************************************
     ** Stored user information
     ***************************************************************************************************
     */

    public static HashMap<String, String> getCredential() {

        // Both values are "" when no password login is stored.
        HashMap<String, String> map = new HashMap<String, String>();
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String userEmail = prefs.getString("userEmail", "");
        map.put("userEmail", userEmail);
        String pwd = prefs.getString("password", "");
        map.put("password", pwd);

        return map;

    }
    /**
     * "" until a password login has stored a Ticket.
     */
    public static String getTicket() {

        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String ticket = prefs.getString("Ticket", "");

        return ticket;

    }
    /**
     * The email stored by the password login, or "".
     */
    public static String getEmail() {

        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String email = prefs.getString("userEmail", "");

        return email;

    }
    /**
     * The account GUID stored by either login path, or "".
     */
    public static String getUserGUID() {

        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String guid = prefs.getString("userGUID", "");

        return guid;

    }
    /**
     * The display name from the last login path that wrote it, or "".
     */
    public static String getUserName() {

        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String name = prefs.getString("userName", "");

        return name;

    }
    public static String getUserPassword() {

        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String password = prefs.getString("password", "");

        return password;

    }
    /**
     * The session token refreshed by the password login or by a TOKEN_VALID answer, or "".
     */
    public static String getUserToken() {

        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String token = prefs.getString("userToken", "");

        return token;

    }
    /**
     * Returns "" when absent, unlike getFacebookAccessToken, which returns null.
     */
    public static String getFbAccessToken() {

        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String fbAccessToken = prefs.getString("fbAccessToken", "");

        return fbAccessToken;

    }

    /**
     * A user token is required first, then either password plus GUID or a Facebook token. A
     * Facebook login that reached TOKEN_VALID stores userToken and fbAccessToken, so it counts as
     * logged in.
     */
    public static boolean isLoggedIn() {

        boolean tokenExist = false;
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

        String userToken = prefs.getString("userToken", "");

        if (userToken != null && userToken.length() != 0) {
            String pwd = prefs.getString("password", "");
            String userGUID = prefs.getString("userGUID", "");
            String fbAccessToken = prefs.getString("fbAccessToken", "");

            if (pwd != null && userGUID != null && pwd.length() != 0 && userGUID.length() != 0) {
                tokenExist = true;
            }
            else if (fbAccessToken != null && fbAccessToken.length() > 0) {
                tokenExist = true;
            }
        }

        return tokenExist;
    }

    /***************************************************************************************************
     ** FB Methods
     ***************************************************************************************************
     */
    public static void loadLoginView() {

        // Starts the login activity for a result with request code 0, only from a live current
        // activity; otherwise nothing happens.
        Activity activity =  UplayData.INSTANCE.getCurrentActivity();
        if ( activity != null &&
                !activity.isFinishing()) {

            Intent intent = new Intent(UplayData.INSTANCE.getContext(),UplayLoginActivity.class );
            activity.startActivityForResult(intent, 0);
        }
    }

    public static void logoutFB() {

        // Only an active session that is not already closed is touched; the token in the "UPLAY"
        // file is left for forceUplayLogout to remove.
        Session session = Session.getActiveSession();

        if (session != null &&
                !session.isClosed()) {

            LogUplay.d( "InGameSharedMethods : logoutFB" ,"Clearing and close token");
            session.closeAndClearTokenInformation();
        }
    }
    /**
     * Handles each AuthenticationService answer in the external login, and registers itself as the
     * callback so a welcome sent here comes back into it. TOKEN_VALID stores the tokens and sends
     * welcomeUser; the welcome answer then re-enters with a WELCOME_* code, runs the post-welcome
     * steps, goes idle and notifies the caller.
     */
    public static void postLoginFB(final InGameResponse callback, final String result, final Map<String, Object> propertiesReturnedAfterCall) {

        String action = result;
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A new service each call; it sends a request only in the TOKEN_VALID branch.
        AuthenticationService authentication = new AuthenticationService();

        authentication.setCallback(new AuthenticationServiceResponse() {

            @Override
            public void onTaskComplete(String result, Map<String, Object> propertiesReturnedAfterCall) {
                postLoginFB(callback, result, propertiesReturnedAfterCall);

            }

        });
        LogUplay.w("Authentication Response", action);
        if (action.equals("WELCOME_USER_FIRST") || action.equals("WELCOME_USER_COMPLETED")) {

            // Same sticky OR as in autoLogin.
            UplayData.INSTANCE.isWelcome |= action.equals("WELCOME_USER_FIRST");
            submitSavedActionCompleted();
            saveActionsInfo();
            //Download all Rewards
            getUserRewards();

            showLoginOverlay();
        }
        else if (action.equals("WELCOME_USER_FAILED")) {
            LogUplay.e("Welcome response", "Failed");

            SharedMethods.showAlertError(UplayData.INSTANCE.getContext(),
                    UplayData.INSTANCE.getContext().getString(R.string.Title_Error),
                            UplayData.INSTANCE.getContext().getString(R.string.ip_LoginErrorMessage),
                            false);
        }
        else if (action.equals("TOKEN_VALID")) {
            LogUplay.d("Authenticationservice : token valid - ", "TOKEN_VALID");

            // The validated tokens become the main userTokenByte and userToken used by the other
            // requests.
            editor.putString("userTokenByte", propertiesReturnedAfterCall.get("userTokenByte").toString());
            editor.putString("userToken", propertiesReturnedAfterCall.get("userToken").toString());
            editor.commit();
            // Uses the GUID stored by postLoginExternal and the token just committed.
            authentication.welcomeUser(prefs.getString("userGUID", ""), prefs.getString("userToken", ""));
            // We suppose token is ok, now we welcome user explicitly
            return;
        }

        // Any result not handled above ends the flow with the code passed through unchanged.
        UplayData.INSTANCE.currentAction = "UplayIdle";
        if (callback != null) {
            callback.onResult(action);
        }

    }

    /**
     * Handles the answer to the Facebook-token login.
     */
    public static void postLoginExternal(final InGameResponse callback, final String result, final Map<String, Object> propertiesReturnedAfterCall) {

        String action = result;
        SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The external tokens are kept whenever properties come back, even when the result is not
        // "AUTHENTICATION_VALID".
        if (propertiesReturnedAfterCall != null) {
            editor.putString("externalUserTokenByte", propertiesReturnedAfterCall.get("userTokenByte").toString());
            editor.putString("externalUserToken", propertiesReturnedAfterCall.get("userToken").toString());
            editor.commit();
        }

        if (action.equals("AUTHENTICATION_VALID")) {

            LogUplay.e("Authenticationservice : linked", " hello");
            // Overwrites the name built from the Facebook profile with the server's UserName.
            editor.putString("userGUID", propertiesReturnedAfterCall.get("AccountId").toString());
            editor.putString("userName", (String) propertiesReturnedAfterCall.get("UserName"));
            editor.commit();

            AuthenticationService authentication = new AuthenticationService();
            authentication.setCallback(new AuthenticationServiceResponse() {

                @Override
                public void onTaskComplete(String result, Map<String, Object> propertiesReturnedAfterCall) {
                    postLoginFB(callback, result, propertiesReturnedAfterCall);
                }
            });
            // The external token is checked next; postLoginFB receives the answer and on
            // TOKEN_VALID copies the returned tokens into userToken and userTokenByte.
            authentication.isTokenValid(prefs.getString("externalUserTokenByte", ""));
        }
        else {
            // A failed external login goes idle and reports the code unchanged.
            UplayData.INSTANCE.currentAction = "UplayIdle";
            if (callback != null) {
                callback.onResult(action);
            }
        }


    }

    /**
     * Opens a Facebook session with the login UI allowed, attached to the current activity. The
     * status callback runs for each state change it receives, and every call with an opened
     * session starts a new /me request and login.
     */
    public static void onStartFbLogin(final InGameResponse callback) {

        fbSession = Session.openActiveSession(UplayData.INSTANCE.getCurrentActivity(), true, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    // make request to the /me API
                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {

                            LogUplay.d("authentication : onStartFbLogin", "response +"+response+"\n"+user);
                            if (user != null) {

                                // The token comes from the field set by openActiveSession; before
                                // that assignment it is "".
                                String fbAccessToken = fbSession == null ? "" : fbSession.getAccessToken();
                                SharedPreferences prefs = UplayData.INSTANCE.getCurrentActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("fbAccessToken", fbAccessToken);
                                editor.commit();

                                fbData = new LinkData();
                                // Email is optional in the profile and stays unset when absent.
                                if ( user.getProperty("email") != null )  {
                                    fbData.email = user.getProperty("email").toString();
                                }
                                fbData.first_name = user.getFirstName();
                                fbData.last_name = user.getLastName();

                                // First and last names are joined with no separator, so "Ann" and
                                // "Lee" give "AnnLee"; a null part is written as the text "null".
                                String userName = fbData.first_name + fbData.last_name;
                                editor.putString("userName", userName);
                                editor.commit();

                                AuthenticationService authentication = new AuthenticationService();
                                authentication.setCallback(new AuthenticationServiceResponse() {

                                    @Override
                                    public void onTaskComplete(String result, Map<String, Object> propertiesReturnedAfterCall) {
                                        postLoginExternal(callback, result, propertiesReturnedAfterCall);

                                    }
                                });
                                // Only the Facebook token is sent; the answer continues in
                                // postLoginExternal.
                                authentication.login(fbAccessToken);
                            }
                        }
                    }).executeAsync();
                }
                else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                    // cancelled or failed: the session never opened
                    UplayData.INSTANCE.currentAction = "UplayIdle";
                    // A failed or cancelled session reports "AUTHENTICATION_FAILED", which
                    // startLoginMethods turns into the login screen.
                    if (callback != null) {
                        callback.onResult("AUTHENTICATION_FAILED");
                    }
                }
            }
        });
    }

    public static String getFacebookAccessToken() {

        String token = null;
        // Tolerates a missing context and returns null instead of "".
        if (UplayData.INSTANCE != null) {
            Context context = UplayData.INSTANCE.getContext();
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
                token = prefs.getString("fbAccessToken", null);

            }
        }
        return token;
    }

    /**
     * Logs the Base64 SHA digest of each signing certificate of a fixed package, not the calling
     * app's own package; lookup or digest errors are only logged.
     */
    public static void displayKeyHash(Activity activity) {

        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    "com.uplaysdktest",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                LogUplay.d("FB KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUplay.d("Error", ""+e);

        } catch (NoSuchAlgorithmException e) {
            LogUplay.d("Error", ""+e);
        }

    }

}
