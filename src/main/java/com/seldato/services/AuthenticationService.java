/*
 * Signs users in against remote account services, checks a user's first-time welcome, validates
 * tokens and logs out, all by sending HttpRequest calls whose response handlers turn server JSON
 * into a status string plus a value map for the registered AuthenticationServiceResponse.
 * Credential login posts Basic-auth headers to a sessions endpoint, while ticket login goes
 * through the generic LogIn poster, which also reports whether a linked account exists. The
 * welcome check reads a SharedPreferences flag, then fetches server UTC time and then the
 * achievement record, so the three steps always run in that order. Tokens move between a Base64
 * form and a bracketed decimal byte-list form through the two conversion helpers. setCallback must
 * come before any request except logout, because every other response handler reports through the
 * callback.
 */
package com.seldato.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.tools.DateHelper;
import com.seldato.tools.LogUplay;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationService {

    /**
     * These session fields are written only by their setters and by clear; no request method
     * stores results here, since results go to the callback instead.
     */
    private String accountId;
    private String accountName;
    /**
     * Holds the byte-list form of the token, such as "[1, 255]", as opposed to the Base64 form
     * kept in userToken.
     */
    private String userTokenByte;
    private AuthenticationResponse responseStatus;
    private String userToken;

    public static AuthenticationService getInstance() {
        return null;
    }

    /**
     * Only responseStatus uses this enum; callbacks receive plain strings, some matching these
     * names and others such as AUTHENTICATION_NOT_LINK or TOKEN_VALID.
     */
    public enum AuthenticationResponse {
        AUTHENTICATION_VALID,
        AUTHENTICATION_FAILED
    }

    /**
     * Receives every result except logout's; it is null until setCallback runs and again after
     * clear.
     */
    private AuthenticationServiceResponse mUplayCallback;

    /**
     * Credential login goes straight to the sessions endpoint, not through the generic LogIn
     * poster.
     */
    public void login(String mail, String password) {
        loginUbi(mail, password);
    }

    /**
     * Clearing also drops the callback, so setCallback must be called again before the next
     * request.
     */
    public void clear() {
        this.accountId = null;
        this.accountName = null;
        this.userTokenByte = null;
        this.userToken = null;
        this.responseStatus = null;
        this.mUplayCallback = null;
    }

    /**
     * Ticket login: builds the JSON body and hands it to the generic poster with the public online
     * user service base URL, which turns on the linked-account check there.
     */
    public void login(String externalToken) {

        final UplayData uplayData = UplayData.INSTANCE;

        JSONObject body = new JSONObject();

        try {
            body.put("externalAccountTicket", externalToken).put("externalAccountType", "7")
                    .put("genomeId", uplayData.gameGenomeId);

            LogUplay.d("AuthenticationService : external login - body ", body.toString());

        } catch (JSONException e1) {
            // On a JSONException the body is still sent, holding whichever keys were added before
            // the failure.
            LogUplay.e("AuthenticationService : external login - JSON Parser", "Error parsing data " + e1.toString());
        }

        this.login(body, uplayData.publicOnlineUserService);

    }

    /**
     * Posts to the profiles/sessions endpoint with the game's genome id as the app id and reports
     * through the callback without blocking the caller.
     */
    public void loginUbi(String name, String pwd) {

        final UplayData uplayData = UplayData.INSTANCE;

        String url = uplayData.ubiServicesUrl + uplayData.ubiServicesVersion + "/profiles/sessions";

        LogUplay.d("AuthenticationService : url at ", url);

        final HttpRequest httpRequest = new HttpRequest(url);

        httpRequest.setmHttpMethod("POST");
        httpRequest.setHttpHeader("Content-Type", "application/json");

        // Basic auth takes "name:pwd" in Base64; for name "a" and pwd "b" the header is "Basic
        // YTpi". getBytes uses the platform default charset.
        String authWithLogPass = name + ":" + pwd;
        byte[] credentials = authWithLogPass.getBytes();
        httpRequest.setHttpHeader("Ubi-AppId", uplayData.gameGenomeId);

        // NO_WRAP stops line breaks in longer credentials, which a header value cannot hold.
        String authorizationString = "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);

        httpRequest.setHttpHeader("Authorization", authorizationString);

        // The credentials travel only in the header, so the body is an empty JSON object.
        httpRequest.setmRequestBody("{}");

        httpRequest.setmCallback(new HttpResponse() {

            @Override
            public void onTaskComplete(String response) {

                // A null or empty response counts as a failed login.
                if (response != null && response.length() > 0) {

                    try {

                        final UplayData uplayData = UplayData.INSTANCE;

                        JSONObject responseObject = new JSONObject(response);

                        Map<String, Object> responseValues = new HashMap<String, Object>();

                        // Success depends only on the token key; ticket, userId and username are
                        // optional extras.
                        if (!responseObject.isNull("token")) {

                            responseValues.put("userToken", responseObject.getString("token").toString());
                            // The server token is Base64, so userToken keeps it as is and
                            // userTokenByte gets the byte-list form made by decodeTokenBase64Str.
                            responseValues.put("userTokenByte",
                                    AuthenticationService.decodeTokenBase64Str(responseObject.getString("token").toString()));

                            if (!responseObject.isNull("ticket")) {
                                // These keys are capitalised differently from the response fields,
                                // so callers must read "Ticket", "AccountId" and "AccountName".
                                responseValues.put("Ticket", responseObject.getString("ticket").toString());
                            }

                            if(!responseObject.isNull("userId")){
                                responseValues.put("AccountId", responseObject.getString("userId").toString());
                            }

                            if(!responseObject.isNull("username")){
                                responseValues.put("AccountName", responseObject.getString("username").toString());
                            }

                            mUplayCallback.onTaskComplete("AUTHENTICATION_VALID", responseValues);

                        } else {

                            mUplayCallback.onTaskComplete("AUTHENTICATION_FAILED", null);

                        }

                    } catch (Exception e) {

                        // Any exception, including bad JSON or a token that is not valid Base64,
                        // reports a failed login.
                        mUplayCallback.onTaskComplete("AUTHENTICATION_FAILED", null);

                    }

                } else {

                    mUplayCallback.onTaskComplete("AUTHENTICATION_FAILED", null);
                }
            }
        });

        httpRequest.execute();

    }

    /**
     * Generic login: posts the body to url plus "LogIn" and waits for the request to finish before
     * returning.
     */
    public void login(JSONObject body, final String url) {

        String loginUrl = url + "LogIn";

        LogUplay.d("AuthenticationService : url at ", loginUrl);

        final HttpRequest httpRequest = new HttpRequest(loginUrl);

        httpRequest.setmHttpMethod("POST");
        httpRequest.setHttpHeader("Content-Type", "application/json");
        httpRequest.setmRequestBody(body.toString());

        httpRequest.setmCallback(new HttpResponse() {

            @Override
            public void onTaskComplete(String responseString) {

                if (responseString != null && responseString.length() > 0) {

                    try {

                        final UplayData uplayData = UplayData.INSTANCE;

                        JSONObject responseObject = new JSONObject(responseString);

                        // A missing or null LogInResult means the credentials were refused.
                        if (responseObject.isNull("LogInResult")) {
                            mUplayCallback.onTaskComplete("AUTHENTICATION_FAILED", null);

                        } else {

                            Map<String, Object> responseValues = new HashMap<String, Object>();

                            JSONObject loginResult = responseObject.getJSONObject("LogInResult");

                            if (!loginResult.isNull("AccountName")) {
                                responseValues.put("AccountName", loginResult.getString("AccountName"));
                            }

                            if (!loginResult.isNull("AccountId")) {
                                responseValues.put("AccountId", loginResult.getString("AccountId"));
                            }

                            if (!loginResult.isNull("Token")) {

                                // Here the server sends the byte-list form, so it is stored raw as
                                // userTokenByte and encoded to Base64 for userToken; a list that
                                // does not parse throws and ends in AUTHENTICATION_FAILED.
                                responseValues.put("userTokenByte", loginResult.getString("Token").toString());
                                responseValues.put("userToken",
                                        encodeTokenBase64Str(loginResult.getString("Token").toString()));

                            }

                            // The check uses the base URL passed in, before "LogIn" was appended,
                            // so only logins sent to the public online user service check for a
                            // linked account.
                            if (url.equals(uplayData.publicOnlineUserService)) {

                                if (loginResult.isNull("UbiAccount")) {

                                    // The values map is still passed on, so the caller keeps the
                                    // token and account data while learning there is no linked
                                    // account.
                                    mUplayCallback.onTaskComplete("AUTHENTICATION_NOT_LINK", responseValues);

                                } else {
                                    JSONObject ubiAccount = loginResult.getJSONObject("UbiAccount");

                                    if (!loginResult.isNull("UbiAccount")) {

                                        if (!ubiAccount.isNull("Id")) {
                                            // The linked account's Id replaces the AccountId read
                                            // from LogInResult.
                                            responseValues.put("AccountId", ubiAccount.getString("Id"));
                                        }

                                        if (!ubiAccount.isNull("UserName")) {
                                            // The linked name is stored under "UserName", separate
                                            // from the "AccountName" key.
                                            responseValues.put("UserName", ubiAccount.getString("UserName"));
                                        }

                                        LogUplay.w("-- ubiAccount response at", ubiAccount.toString());
                                        // The whole linked-account object goes into the map as a
                                        // JSONObject, so readers must not expect a String for this
                                        // key.
                                        responseValues.put("UbiAccount", loginResult.getJSONObject("UbiAccount"));
                                    }

                                    mUplayCallback.onTaskComplete("AUTHENTICATION_VALID", responseValues);
                                }

                            } else {

                                mUplayCallback.onTaskComplete("AUTHENTICATION_VALID", responseValues);
                            }

                        }

                    } catch (Exception e) {

                        mUplayCallback.onTaskComplete("AUTHENTICATION_FAILED", null);
                    }

                } else {
                    mUplayCallback.onTaskComplete("AUTHENTICATION_FAILED", null);
                }
            }
        });
        try {
            // get() waits for the request task, so this method blocks its caller; interruption and
            // execution failures are swallowed and only the callback reports an outcome.
            httpRequest.execute().get();
            LogUplay.w("login response at", "done");
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }

    }

    /**
     * Reports WELCOME_USER_FIRST or WELCOME_USER_COMPLETED through the callback; it needs a
     * current activity for SharedPreferences.
     */
    public void welcomeUser(final String userId, final String token) {

        final UplayData uplayData = UplayData.INSTANCE;

        uplayData.setLocale();

        // Ask the server only if the welcome has not been recorded on this device yet.
        SharedPreferences settings = uplayData.getCurrentActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        // A missing flag reads as the empty string, which takes the network path below.
        String welcomeUserFirst = settings.getString("WELCOME_USER_FIRST", "");

        if (welcomeUserFirst.equals("true")) {

            // With the flag set, no achievement lookup happens; the UTC request is left to
            // DateHelper and the answer is COMPLETED straight away.
            DateHelper.requestUtcDate(token);

            mUplayCallback.onTaskComplete("WELCOME_USER_COMPLETED", null);

        } else {

            // Server time is fetched first, so the two-minute window later is measured against the
            // server clock instead of the device clock.
            String utcUrl = uplayData.externalServiceUrl + "GetUtcDateTime/";

            final HttpRequest httpRequest = new HttpRequest(utcUrl);
            httpRequest.setmHttpMethod("GET");
            httpRequest.setHttpHeader("Content-Type", "application/json");
            httpRequest.setHttpHeader("Token", token);

            httpRequest.setmCallback(new HttpResponse() {

                @Override
                public void onTaskComplete(String rawUTCDateTime) {

                    // The device clock is the fallback whenever the server time cannot be read.
                    long timeUTC = System.currentTimeMillis();

                    // Responses starting with "Error" or with fault number 22 are treated as
                    // having no usable time.
                    if (rawUTCDateTime != null && !rawUTCDateTime.startsWith("Error")
                            && !rawUTCDateTime.startsWith("<FaultContract><FaultNum>22")) {

                        // <string xmlns="http://schemas.microsoft.com/2003/10/Serialization/">01/10/2012 11:45:02 PM</string>

                        try {
                            // Removes the XML string wrapper, leaving only the date text for the
                            // parser.
                            String stringDateUTC = rawUTCDateTime
                                    .replace(
                                            "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">",
                                            "").replace("</string>", "");

                            // Day comes before month and hours use a 12-hour clock with an AM/PM
                            // marker, read as UTC.
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));

                            Date parsedDateUTC = format.parse(stringDateUTC);

                            if (parsedDateUTC != null) {
                                timeUTC = parsedDateUTC.getTime();

                                // Device and server start times are stored as a pair only when
                                // parsing succeeds; a failed parse leaves DateHelper unchanged.
                                DateHelper.mStartTimeMillisDevice = System.currentTimeMillis();
                                DateHelper.mStartTimeMillisUTC = timeUTC;
                            }

                        } catch (Exception e) {

                        }
                    }

                    // Runs on every path, with server time when available and device time
                    // otherwise.
                    requestWelcomeUserService(userId, token, timeUTC);

                }
            });

            httpRequest.execute();

        }
    }

    /**
     * Looks up the WELCOMEPLATFORM achievement for this user and platform, then decides first
     * versus completed welcome from its first completion date.
     */
    public void requestWelcomeUserService(String userId, String token, long timeUTC) {

        final UplayData uplayData = UplayData.INSTANCE;

        uplayData.setLocale();

        // Final copy so the response handler can read it.
        final long timeUTCFin = timeUTC;

        // The achievement code, device locale and platform code are all part of the path or query,
        // so the server answers for this game's platform only.
        String url = uplayData.uplayWinServices + "GetAchievementByUserId/" + userId + "/" + "WELCOMEPLATFORM" + "/"
                + uplayData.deviceLocale + "/?" + "pCode=" + uplayData.pCode;

        final HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.setmHttpMethod("GET");
        httpRequest.setHttpHeader("User-Agent", "Uplay-iPhone");
        httpRequest.setHttpHeader("Token", token);

        httpRequest.setmCallback(new HttpResponse() {

            @Override
            public void onTaskComplete(String response) {

                // A null response is reported as a first welcome, not as completed.
                if (response != null) {

                    try {

                        JSONObject jsonObj = new JSONObject(response);

                        JSONArray jsonArr = jsonObj.getJSONArray("Platforms");
                        boolean reported = false;

                        // Only the entry of this game's platform decides the welcome, and it is
                        // reported once.
                        for (int i = 0; i < jsonArr.length() && !reported; i++) {

                            JSONObject json = jsonArr.getJSONObject(i);

                            String platformCode = json.getString("PlatformCode");
                            // The achievement code comes from the root object, not the platform
                            // entry, so it is the same on each pass.
                            String achievementCode = jsonObj.getString("Code");

                            if (platformCode != null && achievementCode != null) {

                                platformCode = platformCode.toUpperCase();
                                achievementCode = achievementCode.toUpperCase();

                                // Platform codes match case-insensitively with pCode.
                                if (achievementCode.equals("WELCOMEPLATFORM") && platformCode.equalsIgnoreCase(uplayData.pCode)) {

                                    reported = true;

                                    JSONArray jsonArrDates = json.getJSONArray("CompletedDates");
                                    // Only the first completion date counts; an empty array throws
                                    // JSONException and the result is COMPLETED.
                                    String dateStr = (String) jsonArrDates.get(0);

                                    // Completed within the last two minutes counts as a first welcome
                                    long milliseconds = DateHelper.milliSeconds(dateStr);
                                    // With server time 1,000,000 ms and completion at 950,000 ms
                                    // the gap is 50,000, under 120,000, so FIRST; a completion
                                    // later than the reference time gives a negative gap and also
                                    // counts as FIRST.
                                    if ((timeUTCFin - milliseconds) < 120 * 1000) {

                                        mUplayCallback.onTaskComplete("WELCOME_USER_FIRST", null);

                                    } else {

                                        mUplayCallback.onTaskComplete("WELCOME_USER_COMPLETED", null);
                                    }

                                    try {

                                        SharedPreferences settings = UplayData.INSTANCE.getCurrentActivity().getSharedPreferences(
                                                "UPLAY", Context.MODE_PRIVATE);

                                        SharedPreferences.Editor editor = settings.edit();
                                        // Stored whichever result was sent, so the next
                                        // welcomeUser skips the network lookup; a failure here is
                                        // swallowed and the next call asks again.
                                        editor.putString("WELCOME_USER_FIRST", "true");
                                        editor.commit();

                                    } catch (Exception e) {

                                    }

                                }

                            }
                        }

                        // No entry for this platform: nothing to welcome, as with no completed date.
                        if (!reported)
                            mUplayCallback.onTaskComplete("WELCOME_USER_COMPLETED", null);

                    } catch (JSONException e) {

                        // Missing keys or malformed JSON count as completed, so no welcome is
                        // shown.
                        mUplayCallback.onTaskComplete("WELCOME_USER_COMPLETED", null);
                    }

                } else {

                    mUplayCallback.onTaskComplete("WELCOME_USER_FIRST", null);

                }
            }
        });

        httpRequest.execute();

    }

    /**
     * Fire-and-forget: the response is only logged and the callback is never used, so logout works
     * with no callback set.
     */
    public void logout(String token) {

        final UplayData uplayData = UplayData.INSTANCE;

        String url = uplayData.publicSignupServiceUrl + "Logout";

        // Both values are sent as JSON strings; the token is the Base64 form.
        String jsonString = "{\"genomeId\":\"" + uplayData.gameGenomeId + "\", \"token\":\"" + token + "\"}";

        final HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.setmRequestBody(jsonString);
        httpRequest.setmHttpMethod("POST");
        httpRequest.setHttpHeader("Content-Type", "application/json");

        httpRequest.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String response) {

                try {
                    // Wrapped so that a logging failure, for example on a null response, stays
                    // inside the handler.
                    LogUplay.w("Logout", response);
                } catch (Exception e) {
                }
            }
        });

        httpRequest.execute();
    }

    /**
     * Asks the online user service whether the given token is still valid.
     */
    public void isTokenValid(String token) {

        final UplayData uplayData = UplayData.INSTANCE;

        // Reports TOKEN_VALID or TOKEN_INVALID through the callback.
        String url = uplayData.publicOnlineUserService + "ValidateToken";

        // Unlike logout, the token is inserted without quotes, so it must already be JSON text,
        // such as the byte-list form "[1, 255]", which reads as a JSON array.
        String jsonString = "{\"genomeId\":\"" + uplayData.gameGenomeId + "\", \"token\":" + token + "}";

        LogUplay.d("Authentication : isTokenValid", url);

        final HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.setmRequestBody(jsonString);
        httpRequest.setmHttpMethod("POST");
        httpRequest.setHttpHeader("Content-Type", "application/json");

        httpRequest.setmCallback(new HttpResponse() {

            @Override
            public void onTaskComplete(String responseString) {

                try {

                    // A null response means the token could not be confirmed.
                    if (responseString == null) {

                        mUplayCallback.onTaskComplete("TOKEN_INVALID", null);

                    } else {

                        JSONObject responseObject = new JSONObject(responseString);

                        // A null ValidateTokenResult is how the server marks a rejected token.
                        if (responseObject.isNull("ValidateTokenResult")) {

                            mUplayCallback.onTaskComplete("TOKEN_INVALID", null);

                        } else {

                            Map<String, Object> responseValues = new HashMap<String, Object>();

                            JSONObject validateTokenResult = responseObject.getJSONObject("ValidateTokenResult");

                            if (!validateTokenResult.isNull("TokenId")) {
                                responseValues.put("userTokenByte", validateTokenResult.getString("TokenId").toString());
                                responseValues.put("userToken",
                                        encodeTokenBase64Str(validateTokenResult.getString("TokenId").toString()));
                            }

                            // TOKEN_VALID is sent even when TokenId is absent, with an empty map.
                            mUplayCallback.onTaskComplete("TOKEN_VALID", responseValues);
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                    // Bad JSON, or a TokenId list that will not parse, also ends as invalid.
                    mUplayCallback.onTaskComplete("TOKEN_INVALID", null);

                }
            }
        });

        httpRequest.execute();
    }

    /**
     * Turns a byte-list string into Base64: brackets are removed, the text is split on commas, and
     * each piece must be a plain decimal integer, or parseInt throws NumberFormatException; "[]"
     * leaves one empty piece and throws as well.
     */
    public String encodeTokenBase64Str(String str){

        String[] byteStrAr;
        str = str.replace("[", "");
        str = str.replace("]", "");
        byteStrAr = str.split(",");

        byte[] byteArray = new byte[byteStrAr.length];
        for(int x = 0; x < byteStrAr.length; x++){

            if(byteStrAr[x] != null){
                int intStr = Integer.parseInt(byteStrAr[x]);
                // The cast keeps the low eight bits: 255 becomes -1 and 256 becomes 0.
                byte bite = (byte)intStr;
                byteArray[x] = bite;
            }
        }

        // NO_WRAP keeps the token on one line, so it can go in a request header.
        return Base64.encodeToString(byteArray,Base64.NO_WRAP);

    }

    /**
     * Turns Base64 into a byte-list string; masking with 0xFF maps each signed byte into 0 to 255,
     * so "Af8=" becomes "[1, 255]".
     */
    public static String decodeTokenBase64Str(String str){
        byte[] decodedb64Str = Base64.decode(str, Base64.DEFAULT);
        int len = decodedb64Str.length;
        int[] intUserToken = new int[len];
        for (int i = 0; i < len; i++)
            intUserToken[i] = decodedb64Str[i] & 0xFF;

        // Arrays.toString puts a space after each comma, which is the shape the byte-list keys
        // carry.
        String tokenByteStr = Arrays.toString(intUserToken);
        return tokenByteStr;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getUserTokenByte() {
        return userTokenByte;
    }

    public void setUserTokenByte(String userTokenByte) {
        this.userTokenByte = userTokenByte;
    }

    public AuthenticationResponse getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(AuthenticationResponse responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * Must be called before any request except logout, and again after clear.
     */
    public void setCallback(AuthenticationServiceResponse callback) {
        mUplayCallback = callback;
    }

}
