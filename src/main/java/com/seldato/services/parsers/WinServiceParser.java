/*
 * Parses achievement and reward XML into maps, plus two responses that carry simple values.
 * parseWinResult keeps one map per Achievement or Reward and nests up to three lists of string
 * maps inside it, built from Platforms, ImagesLocalized and DownloadSpecifications sections whose
 * start and end tags open, fill and attach them. parseRedeemReward and parseSecureUrl collect the
 * text of every int or string element into single-key maps. Each method catches only I/O and
 * XmlPullParser exceptions and returns what was built so far; other runtime exceptions, such as a
 * NullPointerException from a null responseString, reach the caller.
 */
package com.seldato.services.parsers;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;
import static org.xmlpull.v1.XmlPullParser.TEXT;

import com.seldato.tools.LogUplay;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WinServiceParser {
	
	public WinServiceParser(){};
	
	/**
	 * Returns one map per Achievement or Reward whose values are either Strings or lists of String
	 * maps. Example:
	 * <Reward><Name>Hat</Name><Platforms><AchievementPlatform><PlatformCode>X</PlatformCode></AchievementPlatform></Platforms></Reward>
	 * gives {Name=Hat, Platforms=[{PlatformCode=X}]}.
	 */
	public ArrayList<HashMap<String,Object>> parseWinResult(String responseString ){		
		// tags to be found and parsed in response of server
		ArrayList<String> winTags = new ArrayList<String>();
		winTags.add("Name");
		winTags.add("Code");
		winTags.add("Description");
		winTags.add("GameCode");
		winTags.add("PlatformCode");
		winTags.add("Completed");
		winTags.add("Purchased");
		winTags.add("Value");
		winTags.add("Url");
		winTags.add("SpecificKey");
		
		winTags.add("PlatformShared");
		
		winTags.add("RewardTypeName");
		winTags.add("Localisation");
		
		ArrayList<HashMap<String,Object>> content = null;
		try{
			HashMap<String,Object> currentMap = null;
			ArrayList<HashMap<String,String>> platformsList = null;
			HashMap<String,String> platformMap = null;
			ArrayList<HashMap<String,String>> localizationList = null;
			HashMap<String,String> localizationMap = null;
			ArrayList<HashMap<String,String>> downloadList = null;
			HashMap<String,String> downloadMap = null;
			
			// Section flags decide where a listed field's text goes; each stays set until its
			// section's end tag.
			boolean isLocalization = false;
			boolean isPlatform = false;
			boolean isDownload = false;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput( new StringReader ( responseString ) );
			int eventType = parser.getEventType();
			
			while (eventType != END_DOCUMENT) {
				switch (eventType) {
					case START_DOCUMENT:
						content = new ArrayList<HashMap<String,Object>>();
						break;
					case START_TAG:
						String tagName = parser.getName();
						if (tagName.equalsIgnoreCase("Achievement") || tagName.equalsIgnoreCase("Reward")) {
							currentMap = new HashMap<String,Object>();
						} else if (tagName.equalsIgnoreCase("Platforms")) {
							isPlatform = true;
							platformsList = new ArrayList<HashMap<String,String>>();
						} else if (	tagName.equalsIgnoreCase("RewardPlatformDataContract") || tagName.equalsIgnoreCase("AchievementPlatform")) {
							platformMap = new HashMap<String,String>();
						} else if (tagName.equalsIgnoreCase("ImagesLocalized")) {
							localizationList = new ArrayList<HashMap<String,String>>();
							isLocalization=true;
						} else if (tagName.equalsIgnoreCase("ImageLocalized")) {
							localizationMap = new HashMap<String,String>();
						} else if (tagName.equalsIgnoreCase("DownloadSpecifications")) {
							downloadList = new ArrayList<HashMap<String,String>>();
							isDownload=true;
						} else if (tagName.equalsIgnoreCase("RewardDownloadSpecification")) {
							downloadMap = new HashMap<String,String>();
						} else {
							// Fields are read only after an Achievement or Reward start. Routing
							// checks platform first, then localization, then download, so a field
							// inside overlapping sections lands in the platform map.
							if(currentMap !=null && winTags.contains(tagName)) {
								String v=parser.nextText();
								if(isPlatform) {
									platformMap.put(tagName, v);
								} else if(isLocalization) {
									localizationMap.put(tagName, v);
								} else if(isDownload) {
									downloadMap.put(tagName, v);
								} else {
									currentMap.put(tagName,v);
								}
							}
						}
						break;
					case END_TAG:
						tagName = parser.getName();
						if (tagName.equalsIgnoreCase("Achievement") || tagName.equalsIgnoreCase("Reward")) {
							if (currentMap != null) {
								content.add(currentMap);
							}
						} else if (tagName.equalsIgnoreCase("ImagesLocalized")) {
							isLocalization=false;
							// Each sub-list is attached to the current record at its closing tag
							// and then nulled, so the next section starts fresh; these end tags
							// need an open record map.
							currentMap.put("ImagesLocalized",localizationList);
							localizationList = null;
						} else if (tagName.equalsIgnoreCase("Platforms")) {
							isPlatform = false;
							currentMap.put("Platforms",platformsList);
							platformsList = null;
						} else if (tagName.equalsIgnoreCase("ImageLocalized")) {
							localizationList.add(localizationMap);
							localizationMap = null;
						} else if (	tagName.equalsIgnoreCase("RewardPlatformDataContract") || tagName.equalsIgnoreCase("AchievementPlatform")) {
							platformsList.add(platformMap);
							platformMap = null;
						} else if (tagName.equalsIgnoreCase("DownloadSpecifications")) {
							isDownload=false;
							currentMap.put("DownloadSpecifications",downloadList);
							downloadList = null;
						} else if (tagName.equalsIgnoreCase("RewardDownloadSpecification")) {
							downloadList.add(downloadMap);
							downloadMap = null;
						}
						break;
					case TEXT:
						break;
				}
				eventType = parser.next();
			} // end while
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		// Null when the factory or setInput failed before START_DOCUMENT was dispatched.
		return content;
		
	};
	
	/**
	 * Each int element, at any depth, becomes its own map holding its text under Units; the list
	 * keeps document order.
	 */
	public ArrayList<HashMap<String,Object>> parseRedeemReward (String responseString){
		ArrayList<HashMap<String,Object>> content = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader (responseString));
			int eventType = xpp.getEventType();
			HashMap<String,Object> currentMap = null;
			while ( eventType != END_DOCUMENT ) {
				switch ( eventType ) {
					case START_DOCUMENT:
						content = new ArrayList<HashMap<String,Object>>();
						break;
					case START_TAG:
						String tagName = xpp.getName();
						// START_TAG has no break, but it is the last case, so control simply
						// leaves the switch.
						if ( tagName.equalsIgnoreCase("int") ) {
							currentMap = new HashMap<String,Object>();
							currentMap.put("Units",xpp.nextText().toString());
							content.add(currentMap);
						}
				}
				eventType = xpp.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		// Logs the collected list, including a null result, before returning.
		LogUplay.d("WinServiceParser", "parseRedeemReward end at  " + content);
		return content;
	};
	
	/**
	 * Each string element becomes a map with its text under Url; all other tags are passed over.
	 */
	public ArrayList<HashMap<String,Object>> parseSecureUrl (String responseString){
		ArrayList<HashMap<String,Object>> content = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader (responseString));
			int eventType = xpp.getEventType();
			HashMap<String,Object> currentMap = null;
			while ( eventType != END_DOCUMENT ) {
				switch ( eventType ) {
					case START_DOCUMENT:
						content = new ArrayList<HashMap<String,Object>>();
						break;
					case START_TAG:
						String tagName = xpp.getName();
						if ( tagName.equalsIgnoreCase("string") ) {
							currentMap = new HashMap<String,Object>();
							currentMap.put("Url",xpp.nextText().toString());
							content.add(currentMap);
						}
				}
				eventType = xpp.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		LogUplay.d("WinServiceParser", "parseGetCounts end at  " + content);
		return content;
	};
}
