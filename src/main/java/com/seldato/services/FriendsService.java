/*
 * Wraps JSON-over-POST calls for friend relationships, account linking, user search and username
 * lookup. Each public call picks its transport from a listener field. When that field is null, it
 * sends with HttpRequestSync, calls doInBackground directly and returns the parsed result.
 * Otherwise it sends with HttpRequest, returns a placeholder at once and delivers the outcome to
 * the listener. getRelationshipsWithPresenceByToken and search check mFriendsServiceCallback, and
 * the rest check mServiceCallback. Bodies are built by string concatenation from
 * UplayData.INSTANCE values and the arguments, and a reply that is null or begins with "Error"
 * counts as failure.
 */
package com.seldato.services;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.parsers.FriendsServiceParser;
import com.seldato.services.responses.FriendsServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FriendsService {
   /**
    * Listener for the list-returning calls. While it is null, those calls block and return their
    * list.
    */
   private FriendsServiceResponse mFriendsServiceCallback;
   /**
    * Shared parser used by getUsername in both modes. The other parsing calls create a new
    * FriendsServiceParser each time.
    */
   private FriendsServiceParser mParser = new FriendsServiceParser();
   /**
    * Listener for accept, decline, clear, request, link, searchAccount and getUsername, which
    * report VALID or INVALID through onTaskComplete.
    */
   private ServiceResponse mServiceCallback;

   /**
    * Fetches the friend list with presence for token. In blocking mode it returns the parsed list,
    * or null when the reply fails. In callback mode it returns null and passes the raw reply and
    * the parsed list to onFriendsDataReceived, or "Error" and null on failure.
    */
   public ArrayList<HashMap<String, Object>> getRelationshipsWithPresenceByToken(String token) {
      UplayData data = UplayData.INSTANCE;
      String url = data.friendsServiceUrl + "GetRelationshipsWithPresenceByToken";
      // token is inserted without quoting, so it must already be a valid JSON value, such as
      // a quoted string or an object. The genome id and locale are placed between quotes without
      // escaping, so they must not contain quotes or backslashes.
      String json = "{\"genomeId\":\"" + data.gameGenomeId + "\",\"token\":" + token + ",\"locale\":\"" + data
         .deviceLocale + "\"}";
      HttpRequestSync httpRequest;
      String result;
      if (mFriendsServiceCallback == null) {
         httpRequest = new HttpRequestSync(url);
         httpRequest.setmHttpMethod("POST");
         httpRequest.setHttpHeader("Content-Type", "application/json");
         httpRequest.setmRequestBody(json);
         result = httpRequest.doInBackground();
         if (result != null && !result.startsWith("Error")) {
            FriendsServiceParser friendsResponse = new FriendsServiceParser();
            ArrayList<HashMap<String, Object>> list = friendsResponse.parseFriendsResult(result);
            return list;
         }
      } else {
         HttpRequest request = new HttpRequest(url);
         request.setmHttpMethod("POST");
         request.setHttpHeader("Content-Type", "application/json");
         request.setmRequestBody(json);
         request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
               if (result != null && !result.startsWith("Error")) {
                  LogUplay.d("get friends response ", "Response : " + result);
                  FriendsServiceParser friendsResponse = new FriendsServiceParser();
                  ArrayList<HashMap<String, Object>> list = friendsResponse.parseFriendsResult(result);
                  mFriendsServiceCallback.onFriendsDataReceived(result, list);
               } else {
                  mFriendsServiceCallback.onFriendsDataReceived("Error", null);
               }
            }
         });
         request.execute();
      }

      return null;
   }

   /**
    * Sends the accept request for the given account. ubi_account_id is escaped with
    * JSONObject.quote, while token is inserted as a raw JSON value. Success is VALID: in
    * blocking mode it is returned, in callback mode the method returns INVALID at once and the
    * outcome arrives through the callback.
    */
   public String acceptFriendship(String token, String ubi_account_id) {
      UplayData data = UplayData.INSTANCE;
      String url = data.friendsServiceUrl + "AcceptFriendship";
      String json = "{\"genomeId\":\"" + data.gameGenomeId + "\",\"token\":" + token + ",\"ubiAccountIdTo\":" + JSONObject.quote(ubi_account_id) + "}";
      String status = "INVALID";
      HttpRequestSync httpRequest;
      String result;
      if (mServiceCallback == null) {
         httpRequest = new HttpRequestSync(url);
         httpRequest.setmHttpMethod("POST");
         httpRequest.setHttpHeader("Content-Type", "application/json");
         httpRequest.setmRequestBody(json);
         result = httpRequest.doInBackground();
         // Any reply that is non-null and does not start with "Error" is accepted, and the body
         // itself is not parsed.
         if (result != null && !result.startsWith("Error")) {
            status = "VALID";
         } else {
            status = "INVALID";
         }
      } else {
         HttpRequest request = new HttpRequest(url);
         request.setmHttpMethod("POST");
         request.setHttpHeader("Content-Type", "application/json");
         request.setmRequestBody(json);
         request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
               if (result != null && !result.startsWith("Error")) {
                  mServiceCallback.onTaskComplete("VALID", null);
               } else {
                  mServiceCallback.onTaskComplete("INVALID", null);
               }
            }
         });
         request.execute();
      }
      return status;
   }

   /**
    * Sends the decline request with the same body shape as acceptFriendship. Nothing is returned,
    * so only callback mode reports the outcome, as VALID or INVALID through mServiceCallback.
    */
   public void declineFriendship(String token, String ubi_account_id) {
      UplayData data = UplayData.INSTANCE;
      String url = data.friendsServiceUrl + "DeclineFriendship";
      String json = "{\"genomeId\":\"" + data.gameGenomeId + "\",\"token\":" + token + ",\"ubiAccountIdTo\":" + JSONObject.quote(ubi_account_id) + "}";
      HttpRequestSync httpRequest;
      String response;
      if (mServiceCallback == null) {
         httpRequest = new HttpRequestSync(url);
         httpRequest.setmHttpMethod("POST");
         httpRequest.setHttpHeader("Content-Type", "application/json");
         httpRequest.setmRequestBody(json);
         response = httpRequest.doInBackground();
         if (response != null) {
            response.startsWith("Error");
         }
      } else {
         HttpRequest request = new HttpRequest(url);
         request.setmHttpMethod("POST");
         request.setHttpHeader("Content-Type", "application/json");
         request.setmRequestBody(json);
         request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
               if (result != null && !result.startsWith("Error")) {
                  mServiceCallback.onTaskComplete("VALID", null);
               } else {
                  mServiceCallback.onTaskComplete("INVALID", null);
               }
            }
         });
         request.execute();
      }
   }

   /**
    * Sends the clear-relationship request. It builds the same body shape and reports its status
    * in the same way as acceptFriendship.
    */
   public String clearFriendship(String token, String ubi_account_id) {
      UplayData data = UplayData.INSTANCE;
      String url = data.friendsServiceUrl + "ClearRelationship";
      String json = "{\"genomeId\":\"" + data.gameGenomeId + "\",\"token\":" + token + ",\"ubiAccountIdTo\":" + JSONObject.quote(ubi_account_id) + "}";
      String status = "INVALID";
      HttpRequestSync httpRequest;
      String response;
      if (mServiceCallback == null) {
         httpRequest = new HttpRequestSync(url);
         httpRequest.setmHttpMethod("POST");
         httpRequest.setHttpHeader("Content-Type", "application/json");
         httpRequest.setmRequestBody(json);
         response = httpRequest.doInBackground();
         if (response != null && !response.startsWith("Error")) {
            status = "VALID";
         } else {
            status = "INVALID";
         }
      } else {
         HttpRequest request = new HttpRequest(url);
         request.setmHttpMethod("POST");
         request.setHttpHeader("Content-Type", "application/json");
         request.setmRequestBody(json);
         request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
               if (result != null && !result.startsWith("Error")) {
                  mServiceCallback.onTaskComplete("VALID", null);
               } else {
                  mServiceCallback.onTaskComplete("INVALID", null);
               }
            }
         });
         request.execute();
      }
      return status;
   }

   /**
    * Sends a friend request to ubi_account_id. It returns true only after a successful blocking
    * call. Callback mode returns false at once and reports VALID or INVALID through
    * mServiceCallback.
    */
   public boolean requestFriendship(String token, String ubi_account_id) {
      boolean status = false;
      UplayData data = UplayData.INSTANCE;
      String url = data.friendsServiceUrl + "RequestFriendship";
      String json = "{\"genomeId\":\"" + data.gameGenomeId + "\",\"token\":" + token + ",\"ubiAccountIdTo\":" + JSONObject.quote(ubi_account_id) + "}";
      HttpRequestSync httpRequest;
      String result;
      if (mServiceCallback == null) {
         httpRequest = new HttpRequestSync(url);
         httpRequest.setmHttpMethod("POST");
         httpRequest.setHttpHeader("Content-Type", "application/json");
         httpRequest.setmRequestBody(json);
         result = httpRequest.doInBackground();
         if (result != null && !result.startsWith("Error")) {
            status = true;
         } else {
            status = false;
         }
      } else {
         HttpRequest request = new HttpRequest(url);
         request.setmHttpMethod("POST");
         request.setHttpHeader("Content-Type", "application/json");
         request.setmRequestBody(json);
         request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
               if (result != null && !result.startsWith("Error")) {
                  mServiceCallback.onTaskComplete("VALID", null);
               } else {
                  mServiceCallback.onTaskComplete("INVALID", null);
               }
            }
         });
         request.execute();
      }

      return status;
   }

   /**
    * Links an external account by posting both tokens to the Link endpoint under
    * publicSignupServiceUrl, not friendsServiceUrl. It returns true only for a successful blocking
    * call. Callback mode returns false and reports through mServiceCallback.
    */
   public boolean linkAccount(String external_token, String ubi_account_token) {
      boolean status = false;
      UplayData data = UplayData.INSTANCE;
      String url = data.publicSignupServiceUrl + "Link";
      String ubi_token = ubi_account_token;
      // Every space is removed from the account token before it is inserted unquoted. For example,
      // {"a": 1} becomes {"a":1}, and spaces inside string values are removed too. external_token
      // is inserted as given, so both must already be valid JSON values.
      ubi_token = ubi_token.replace(" ", "");
      String json = "{\"genomeId\":\"" + data.gameGenomeId + "\",\"externalAccountUserToken\":" + external_token + ",\"ubiAccountToken\":" + ubi_token + "}";
      String response;
      HttpRequestSync httpRequest;
      if (mServiceCallback == null) {
         httpRequest = new HttpRequestSync(url);
         httpRequest.setmHttpMethod("POST");
         httpRequest.setHttpHeader("Content-Type", "application/json");
         httpRequest.setmRequestBody(json);
         response = httpRequest.doInBackground();
         if (response != null && !response.startsWith("Error")) {
            status = true;
         } else {
            status = false;
         }
      } else {
         HttpRequest request = new HttpRequest(url);
         request.setmHttpMethod("POST");
         request.setHttpHeader("Content-Type", "application/json");
         request.setmRequestBody(json);
         request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
               if (result != null && !result.startsWith("Error")) {
                  mServiceCallback.onTaskComplete("VALID", null);
               } else {
                  mServiceCallback.onTaskComplete("INVALID", null);
               }
            }
         });
         request.execute();
      }

      return status;
   }

   /**
    * Searches users by input_string, which is escaped with JSONObject.quote, while token is
    * inserted raw. Blocking mode returns the list from parseSearchFriendsResult, or null on
    * failure. Callback mode returns null and reports through onFriendsDataReceived in the same way
    * as the presence call.
    */
   public ArrayList<HashMap<String, Object>> search(String token, String input_string) {
      UplayData data = UplayData.INSTANCE;
      String url = data.publicSignupServiceUrl + "Search";
      String json = "{\"searchString\":" + JSONObject.quote(input_string) + ",\"token\":" + token + ",\"genomeId\":\"" + data.gameGenomeId + "\"}";
      HttpRequestSync httpRequest;
      String response;
      ArrayList<HashMap<String, Object>> results;
      if (mFriendsServiceCallback == null) {
         httpRequest = new HttpRequestSync(url);
         httpRequest.setmHttpMethod("POST");
         httpRequest.setHttpHeader("Content-Type", "application/json");
         // The search and lookup calls also send an Accept header asking for JSON, which the
         // relationship calls do not.
         httpRequest.setHttpHeader("Accept", "application/json");
         httpRequest.setmRequestBody(json);
         response = httpRequest.doInBackground();
         if (response != null && !response.startsWith("Error")) {
            FriendsServiceParser friendsResponse = new FriendsServiceParser();
            results = friendsResponse.parseSearchFriendsResult(response);
            return results;
         }

         return null;
      } else {
         HttpRequest request = new HttpRequest(url);
         request.setmHttpMethod("POST");
         request.setHttpHeader("Content-Type", "application/json");
         request.setHttpHeader("Accept", "application/json");
         request.setmRequestBody(json);
         request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
               if (result != null && !result.startsWith("Error")) {
                  FriendsServiceParser friendsResponse = new FriendsServiceParser();
                  ArrayList<HashMap<String, Object>> list = friendsResponse.parseSearchFriendsResult(result);
                  mFriendsServiceCallback.onFriendsDataReceived(result, list);
               } else {
                  mFriendsServiceCallback.onFriendsDataReceived("Error", null);
               }
            }
         });
         request.execute();
         return null;
      }
   }

   /**
    * Posts the same Search body as search but expects a single value, which
    * FriendsServiceParser.parseValue extracts from the reply. It checks mServiceCallback, so in
    * callback mode the method returns null and the value arrives as the second argument of
    * onTaskComplete, paired with VALID.
    */
   public String searchAccount(String token, String user_email) {
      UplayData data = UplayData.INSTANCE;
      String url = data.publicSignupServiceUrl + "Search";
      String json = "{\"searchString\":" + JSONObject.quote(user_email) + ",\"token\":" + token + ",\"genomeId\":\"" + data.gameGenomeId + "\"}";
      String value;
      HttpRequestSync httpRequest;
      String response;
      if (mServiceCallback == null) {
         httpRequest = new HttpRequestSync(url);
         httpRequest.setmHttpMethod("POST");
         httpRequest.setHttpHeader("Content-Type", "application/json");
         httpRequest.setHttpHeader("Accept", "application/json");
         httpRequest.setmRequestBody(json);
         response = httpRequest.doInBackground();
         if (response != null && !response.startsWith("Error")) {
            value = FriendsServiceParser.parseValue(response);
            return value;
         } else {
            return null;
         }
      } else {
         HttpRequest request = new HttpRequest(url);
         request.setmHttpMethod("POST");
         request.setHttpHeader("Content-Type", "application/json");
         request.setHttpHeader("Accept", "application/json");
         request.setmRequestBody(json);
         request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
               if (result != null && !result.startsWith("Error")) {
                  mServiceCallback.onTaskComplete("VALID", FriendsServiceParser.parseValue(result));
               } else {
                  mServiceCallback.onTaskComplete("INVALID", null);
               }
            }
         });
         request.execute();
      }

      return null;
   }

   /**
    * Looks up usernames for the given account ids. Blocking mode returns the map from
    * parseUserName, or null on failure. Callback mode returns null and delivers the map with
    * VALID, or INVALID with null.
    */
   public HashMap<String, String> getUsername(String[] users_id) {
      HashMap<String, String> userNames = null;
      UplayData data = UplayData.INSTANCE;
      String url = data.publicSignupServiceUrl + "LookupUsernamesByUbiAccountIDs";
      // The id list comes from getUserIds, so each id is escaped, and an empty users_id sends an
      // empty array.
      String json = "{\"genomeId\":\"" + data.gameGenomeId
              + "\",\"ubiaccountIds\":" + getUserIds(users_id) + "}";
      HttpRequestSync httpRequest;
      String response;
      if (mServiceCallback == null) {
         httpRequest = new HttpRequestSync(url);
         httpRequest.setmHttpMethod("POST");
         httpRequest.setHttpHeader("Content-Type", "application/json");
         httpRequest.setHttpHeader("Accept", "application/json");
         httpRequest.setmRequestBody(json);
         response = httpRequest.doInBackground();
         if (response != null && !response.startsWith("Error")) {
            userNames = mParser.parseUserName(response);
            return userNames;
         }
      } else {
         HttpRequest request = new HttpRequest(url);
         request.setmHttpMethod("POST");
         request.setHttpHeader("Content-Type", "application/json");
         request.setHttpHeader("Accept", "application/json");
         request.setmRequestBody(json);
         request.setmCallback(new HttpResponse() {
            @Override
            public void onTaskComplete(String result) {
               if (result != null && !result.startsWith("Error")) {
                  mServiceCallback.onTaskComplete("VALID", mParser.parseUserName(result));
               } else {
                  mServiceCallback.onTaskComplete("INVALID", null);
               }
            }
         });
         request.execute();
      }

      return null;
   }

   /**
    * Builds a JSON array literal by quoting each id with JSONObject.quote and putting commas
    * between entries. For example, the ids 12 and a"b become ["12","a\"b"], and an empty array
    * gives []. A null users_id makes the length read throw a NullPointerException.
    */
   private String getUserIds(String[] users_id) {
      String json = "[";

      for (int i = 0; i < users_id.length; ++i) {
         json = json + (i != 0 ? "," : "") + JSONObject.quote(users_id[i]);
      }

      json = json + "]";
      return json;
   }

   public ServiceResponse getCallback() {
      return mServiceCallback;
   }

   /**
    * A non-null callback switches accept, decline, clear, request, link, searchAccount and
    * getUsername to callback mode, and passing null switches them back to blocking mode.
    */
   public void setCallback(ServiceResponse a_callback) {
      mServiceCallback = a_callback;
   }

   /**
    * A non-null listener switches getRelationshipsWithPresenceByToken and search to callback mode,
    * and null restores blocking mode.
    */
   public void setFriendsServiceCallback(FriendsServiceResponse friendsServiceCallback) {
      mFriendsServiceCallback = friendsServiceCallback;
   }
}
