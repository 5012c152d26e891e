/*
 * Turns JSON responses of the friends service into Java collections: a Key-to-Value name map,
 * lists of per-user maps built with JsonHelper.toMap for relationships and for searches, and a raw
 * string scan for a single Value field. Each method parses its own response independently and the
 * class keeps no state between calls.
 */
package com.seldato.services.parsers;

import com.seldato.tools.JsonHelper;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsServiceParser {

	/**
	 * Returns null when the response is not JSON or lacks LookupUsernamesByUbiAccountIDsResult;
	 * entries missing Key or Value are skipped, and a repeated Key keeps the last Value seen.
	 */
	public HashMap<String,String> parseUserName(String responseString) {
		JSONObject respObject;
		JSONArray userArray;
		HashMap<String, String> content;
		
		try {
			respObject = new JSONObject(responseString);
			if (respObject.isNull("LookupUsernamesByUbiAccountIDsResult")) {
				return null;
			}
			content = new HashMap<String, String>();
		}catch (JSONException e) {
			return null;
		}
		
		try {
			userArray = respObject.getJSONArray("LookupUsernamesByUbiAccountIDsResult");
			
			for (int i = 0; i < userArray.length(); i++) {
				JSONObject user = (JSONObject) userArray.get(i);
				if (user.isNull("Key") == false && user.isNull("Value") == false) {
					content.put(user.getString("Key"), user.getString("Value"));
				}
			}			
		
		} catch (JSONException e) {
			
			return null;
		}
		
		return content;
	}
	
	public ArrayList<HashMap<String, Object>> parseFriendsResult(String responseString) {
		JSONObject respObject;
		JSONArray userArray;
		ArrayList<HashMap<String, Object>> listData;
		
		listData = new ArrayList<HashMap<String, Object>>();
	
		try {
			
			respObject = new JSONObject(responseString);

			// A missing result key or a JSON error (which is logged) gives null, while an empty
			// result array gives an empty list.
			if (respObject.isNull("GetRelationshipsWithPresenceByTokenResult") == false) {
				userArray = respObject.getJSONArray("GetRelationshipsWithPresenceByTokenResult");
				
				for (int i = 0; i < userArray.length(); i++) {
				    JSONObject user = (JSONObject) userArray.get(i);
				    HashMap<String, Object> friend = JsonHelper.toMap(user);
				    if (false == user.isNull("UbiAccountPresenceTo")) {
				        JSONObject presenceData = user.getJSONObject("UbiAccountPresenceTo");
				        friend.remove("UbiAccountPresenceTo"); // remove JSONObject and write working HashMap object instead
				        friend.put("UbiAccountPresenceTo", JsonHelper.toMap(presenceData));
				    }
					listData.add(friend);
				}
			} else {
				return null;
			}
				
		} catch (JSONException e) {
			LogUplay.e("JSON error"," "+e);
			return null;
		}

		return listData;

	}
	
	public ArrayList<HashMap<String, Object>> parseSearchFriendsResult(String responseString) {
		JSONObject respObject;
		JSONArray userArray;
		ArrayList<HashMap<String, Object>> listData;
		
		listData = new ArrayList<HashMap<String, Object>>();
		
		try {
			
			respObject = new JSONObject(responseString);
			if (respObject.isNull("SearchResult") == false) {
				userArray = respObject.getJSONArray("SearchResult");
				
				// Unlike parseFriendsResult, an empty search result returns null instead of an
				// empty list.
				if (userArray.length() <= 0) {
					return null;
				}
				
				for (int i = 0; i < userArray.length(); i++) {
					JSONObject user = (JSONObject) userArray.get(i);
					HashMap<String, Object> friend = JsonHelper.toMap(user);
					listData.add(friend);
				}
			} else {
				return null;
			}
			
		} catch (JSONException e) {
			LogUplay.e("JSON error"," "+e);
			return null;
		}
		
		return listData;
		
	}

    /**
     * Scans the text without JSON parsing: the value runs from just after the 9-character marker
     * "Value":" up to the last double quote in the whole response, so {"Key":"k","Value":"bob"}
     * yields bob. Escape sequences stay as written, and a response without the marker yields null.
     */
    public static String parseValue(String response)
    {
        String value = null;
        int valueStart = response.indexOf("\"Value\":\"");
        if (valueStart >= 0)
        {
            int valueEnd = response.lastIndexOf('"');
            value = response.substring(valueStart + 9, valueEnd);
        }
        
        return value;
    }

}
