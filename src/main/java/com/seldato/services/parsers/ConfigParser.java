/*
 * Extracts, from a JSON config response, the country codes listed under FacebookDisabledFor for
 * Android, choosing the uat or prod block by UplayData.INSTANCE.isUAT(). parseConfig walks
 * UplayMobileConfig down to that block and hands it to parsePlatformConfig, which flattens the
 * array into one comma-delimited string; any missing key, wrong type or parse error yields null.
 */
package com.seldato.services.parsers;

import com.seldato.general.UplayData;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigParser {
	
	public String parseConfig(String responseString) {
		JSONObject obj_response;
		JSONObject obj_config;
		JSONObject obj_platform;
		String config = null;
		
		try {
			obj_response = new JSONObject(responseString);
			if ((obj_response != null) && (obj_response.isNull("UplayMobileConfig") == false)) {
				obj_config = (JSONObject)obj_response.get("UplayMobileConfig");
				if (obj_config != null) {
					// The flag selects exactly one block; if that block is absent the other one is
					// not tried and null is returned.
					boolean isUAT = UplayData.INSTANCE.isUAT();
					if (isUAT == true && obj_config.isNull("uat") == false ) {
						obj_platform =(JSONObject) obj_config.get("uat");
						config = parsePlatformConfig(obj_platform, "Android");
						
					} else if (isUAT == false && obj_config.isNull("prod") == false) {
						obj_platform =(JSONObject) obj_config.get("prod");
						config = parsePlatformConfig(obj_platform, "Android");
					}
				}
				
			}
		} catch (Exception exception) {
			
		}
		
		return config;
	}
	
	private String parsePlatformConfig( JSONObject obj_platform, String platform) {
		JSONObject obj_platform_config;
		String config = null;
		String json_str;
		JSONArray countryArray;
		
		try {
			obj_platform_config = (JSONObject) obj_platform.get(platform);
			if (obj_platform_config != null && obj_platform_config.isNull("FacebookDisabledFor") == false) {
				countryArray = obj_platform_config.getJSONArray("FacebookDisabledFor");
				if (countryArray != null) {
					int len = countryArray.length();
					// An empty array leaves config null rather than producing a lone comma.
					if (len > 0) {
						String countries = "";
						for (int i = 0; i < len; i++) {
							json_str = (String) countryArray.get(i);
							if (json_str != null) {
								// Each entry gets a leading comma and one comma closes the string,
								// so ["US","FR"] becomes ",US,FR," and every code sits between two
								// commas.
								countries += ',' + json_str;
							}
						}
						countries += ",";
						config = countries;
					}
				}
			}
		} catch (Exception exception) {
		}
		
		return config;
	}

}
