/*
 * Turns XML response strings into plain maps and lists, with one XmlPullParser pass per parse
 * method. Each parse method builds its own namespace-aware parser over the string and creates the
 * result container on START_DOCUMENT. Most of them open a record map at a record start tag, fill
 * it from listed child tags via nextText, and append it at the matching end tag. Flags local to
 * each call track which section is open, so the methods share no state besides the two tag-name
 * constants. Any exception ends the walk, and the method returns whatever was collected, or null
 * if parsing never reached START_DOCUMENT.
 */
package com.seldato.services.parsers;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;
import static org.xmlpull.v1.XmlPullParser.TEXT;

import com.seldato.client.profile.ProfileData;
import com.seldato.tools.LogUplay;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProfileServiceParser {
	/**
	 * Root and per-entry element names, read only by parseShareUserResult; an entry map is opened
	 * at TAG_SHARE_USER and added at its end tag.
	 */
	final String TAG_ARRAY = "ArrayOfExternalAccountInfoClient";
	final String TAG_SHARE_USER = "ExternalAccountInfoClient";
	public ProfileServiceParser(){};
	
	// advances past the current tag and anything nested in it
	private int skipTag(XmlPullParser xpp) throws Exception{
		int event = 0;
		// Depth and name are captured before moving, so a deeper child with the same name does not
		// end the skip; for example, in <a><a/></a> only the outer </a> matches.
		int depth = xpp.getDepth();
		String name = xpp.getName();
		for(;;){
			event = xpp.next();
			// Loops until this tag's END_TAG (same depth and name), past any text and nested
			// tags, and returns it; callers store it as the next event and skip their own next()
			// call.
			if(event == END_TAG && depth == xpp.getDepth() && name.equals(xpp.getName())){
				break;
			}
		}
		return event;
	}
	
	/**
	 * Reads User elements into maps keyed by field tag name, and puts a Quote found in a Profile
	 * block into the last User map. Example: <User><Email>x</Email><Foo>..</Foo></User> yields one
	 * map {Email=x}, and Foo is skipped whole.
	 */
	public ArrayList<HashMap<String,String>> parseUserResult(String responseString ){		
		// tags to be found and parsed in response of server
		ArrayList<String> userTags = new ArrayList<String>();
		userTags.add("BirthDate");
		userTags.add("CountryCode");
		userTags.add("Email");
		userTags.add("FirstName");
		userTags.add("LastName");
		userTags.add("Gender");
		userTags.add("Id");
		userTags.add("UserName");
		userTags.add("OptInThirdParty");
		userTags.add("OptInUbisoft");
		userTags.add("IsUplayUser");
		userTags.add("IsInvalidUbiAccount");
		userTags.add("PreferredLanguage");
		ArrayList<HashMap<String,String>> content = null;
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader ( responseString ) );
			int eventType = xpp.getEventType();
			HashMap<String,String> currentMap = null;
			// isProfile and isUserProfileData limit where the quote is looked for; isQuote is
			// raised by a TEXT event reading exactly Quote and consumed by the next Value start
			// tag.
			boolean isProfile = false;
			boolean isUserProfileData = false;
			boolean isQuote = false;
			String attr = null;
			while ( eventType != END_DOCUMENT ) {
				switch ( eventType ) {
				case START_DOCUMENT:
					content = new ArrayList<HashMap<String,String>>();
					break;
				case START_TAG:
					String tagName = xpp.getName();
					// Inside Profile, tags are descended into rather than skipped, so the Quote
					// label and its Value can sit at any depth below UserProfileData.
					if(isProfile){
						if (!isUserProfileData && tagName.equalsIgnoreCase("UserProfileData")) {
							isUserProfileData = true;
						}
						if(isQuote && tagName.equalsIgnoreCase("Value")){
							// The quote goes into the map of the most recent User; with none yet,
							// currentMap is null, the put throws, and the outer catch ends
							// parsing.
							currentMap.put("Quote", xpp.nextText());
							isQuote = false;
						}
					}else{
						if ( tagName.equalsIgnoreCase("Profile" ) ){
							isProfile = true;
						}else {
							if ( tagName.equalsIgnoreCase("User") ){
								currentMap = new HashMap<String,String>();
							} else {
								// nextText only succeeds for an element holding plain text; on a
								// nested element it throws, and the catch skips it instead.
								if(userTags.contains(tagName)) {
									try{
										attr = xpp.nextText();
										if (currentMap != null)
										currentMap.put(tagName, attr);
									} catch (Exception e){
										eventType = skipTag(xpp);
										// continue bypasses the loop's next(), so the END_TAG
										// returned by skipTag is itself dispatched by the switch.
										continue;
									}
								}
								else {
									// An unlisted tag outside Profile is skipped with all its
									// content, the document root included, so a User element is
									// reached only when it is not nested inside such a tag.
									eventType = skipTag(xpp);
									continue;
								}
							}
						}
					}
					break;
				case END_TAG:
					tagName = xpp.getName();
					if(isProfile){
						if(tagName.equalsIgnoreCase("Profile")){
							isProfile = false;
							isUserProfileData = false;
						}else if(tagName.equalsIgnoreCase("UserProfileData")){
							isUserProfileData = false;
						}
					}else{
						// A User end tag inside Profile is ignored; outside it, the current map is
						// appended.
						if ( tagName.equalsIgnoreCase("User") && currentMap !=null ){
							content.add(currentMap);
						} 
					}
					break;
				case TEXT:
					String text = xpp.getText();
					// The whole text node must equal Quote, so surrounding whitespace prevents the
					// match.
					if ((isUserProfileData) &&  (text.equals("Quote"))) {
						isQuote= true;
					}
				}
				eventType = xpp.next();
			} // end while
		} catch(Exception e){
		}
		// Null only when an exception came before START_DOCUMENT, for example a null
		// responseString making the StringReader constructor throw.
		return content;
		
	};
	
	/**
	 * Same as the three-argument form with no current user, so every record that has a UserId gets
	 * IsUser=false.
	 */
	public ArrayList<HashMap<String,String>> parseGlobalStats(String responseString){
		return parseGlobalStats(responseString, null, false);
	}
	
	/**
	 * Builds one map per UserGlobalStatsClient. Listed fields nested in LastActionCompleted or
	 * LastRewardBought get an ACT_ or REW_ prefix, so they don't overwrite the record's own
	 * fields. Example: <LastRewardBought><Name>Hat</Name></LastRewardBought> stores REW_Name=Hat
	 * beside a plain Name.
	 */
	public ArrayList<HashMap<String,String>> parseGlobalStats(String responseString,
			String currentUserId, boolean extractCurrentUser) {		
		boolean isLastActionCompleted = false;
		boolean isLastRewardBought = false;
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("CreatedDate");
		tags.add("PlatformCode");
		tags.add("GameCode");
		tags.add("Name");
		tags.add("Code");
		tags.add("Date");
		// Logs the whole raw response at debug level before parsing.
		LogUplay.d("ProfileServiceParser","Start document"+responseString);
		ArrayList<HashMap<String,String>> content = null;
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader ( responseString ) );
			int eventType = xpp.getEventType();
			HashMap<String,String> currentMap = null;
			while ( eventType != END_DOCUMENT ) {
				switch ( eventType ) {
				case START_DOCUMENT:
					content = new ArrayList<HashMap<String,String>>();
					break;
				case START_TAG:
					String tagName = xpp.getName();
					if(!tagName.equalsIgnoreCase("ArrayOfUserGlobalStatsClient")){
						if(tagName.equalsIgnoreCase("UserId")){
							if(currentMap != null){
								String userId=xpp.nextText();
								currentMap.put(tagName,userId);
								boolean isUser=false;
								// IsUser is true only when extraction is requested, an id was
								// given, and it equals this record's UserId exactly, case
								// included.
								if(extractCurrentUser&&currentUserId!=null)
								{
									if(userId.equals(currentUserId))
										isUser=true;
								}
								currentMap.put("IsUser", isUser?"true":"false");
							}
						}else if(tagName.equalsIgnoreCase("UserGlobalStatsClient")){
							currentMap = new HashMap<String,String>();
						}else{
							if (tagName.equalsIgnoreCase("LastActionCompleted")){
								isLastActionCompleted=true;
							}else{
								if(tagName.equalsIgnoreCase("LastRewardBought")){
									isLastRewardBought=true;
								}else{
									if(currentMap != null && tags.contains(tagName)){
										String prefix="";
										// If both section flags are set, ACT_ takes precedence.
										if(isLastActionCompleted){
											prefix="ACT_";
										}else{
											if(isLastRewardBought){
												prefix="REW_";
											}
										}
										currentMap.put(prefix+tagName, xpp.nextText());
									}
								}
							}
						}
					}
					break;
				case END_TAG:
					tagName = xpp.getName();
					if(!tagName.equalsIgnoreCase("ArrayOfUserGlobalStatsClient")){
						if(tagName.equalsIgnoreCase("UserGlobalStatsClient")){
							// currentMap is cleared, so fields between records fail the null check
							// above instead of landing in the stored map.
							content.add(currentMap);
							currentMap=null;
						}else{
							if(tagName.equalsIgnoreCase("LastActionCompleted")){
								isLastActionCompleted=false;
							}else{
								if(tagName.equalsIgnoreCase("LastRewardBought")){
									isLastRewardBought=false;
								}
							}
						}
					}
					break;
				case TEXT:
					break;
				}
				eventType = xpp.next();
			} // end while
		} catch(Exception e){
		}
		return content;
		
	};	
	
	/**
	 * Fills the five count lists of an AllCounts from the Actions, ActionsCompleted, GamesOwned,
	 * Rewards and RewardsPurchased sections, each holding CountPerPlatform entries with a Count
	 * and a PlatformCode. Example:
	 * <Rewards><CountPerPlatform><Count>5</Count></CountPerPlatform></Rewards> adds a Count of 5
	 * with the default platform to rewards.
	 */
	public ProfileData.AllCounts parseAllCounts(String responseString ){		
		ProfileData.AllCounts content = null;
		try{
			// These defaults apply when an entry lacks Count or PlatformCode; they are reset at
			// each CountPerPlatform start, so values don't carry over from the previous entry.
			String countColumn="0";
			String countPlatform = "Ubisoft";
			ArrayList<ProfileData.Count> countList=null;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader ( responseString ) );
			int eventType = xpp.getEventType();
			while ( eventType != END_DOCUMENT ) {
				switch ( eventType ) {
				case START_DOCUMENT:
					content = new ProfileData.AllCounts();
					break;
				case START_TAG:
					String tagName = xpp.getName();
					if(!tagName.equalsIgnoreCase("AllCountsPerPlatform")){
						if(tagName.equalsIgnoreCase("Actions")){
							// countList stays on this list after the section ends, so entries
							// before any section are dropped, but later entries outside a section
							// go to the last section seen.
							countList = content.actions;
						}else{
							if(tagName.equalsIgnoreCase("ActionsCompleted")){
								countList =content.actionsCompleted;
							}else{
								if(tagName.equalsIgnoreCase("GamesOwned")){
									countList=content.gamesOwned;
								}else{
									if(tagName.equalsIgnoreCase("Rewards")){
										countList=content.rewards;
									}else{
										if(tagName.equalsIgnoreCase("RewardsPurchased")){
											countList=content.rewardsPurchased;
										}else{
											if(tagName.equalsIgnoreCase("CountPerPlatform")){
												countColumn="0";
												countPlatform="Ubisoft";
											}else{
												if(tagName.equalsIgnoreCase("Count")){
													countColumn=xpp.nextText();
												}else{
													if(tagName.equalsIgnoreCase("PlatformCode")){
														countPlatform=xpp.nextText();
													}
												}
											}
										}
									}
								}
							}
						}
					}
					break;
				case END_TAG:
					tagName = xpp.getName();
					if(!tagName.equalsIgnoreCase("AllCountsPerPlatform")){
						if(tagName.equalsIgnoreCase("CountPerPlatform")){
							if(countList!=null){
								// The Count uses the values read in this entry or the defaults,
								// and is appended only at the closing tag.
								countList.add(new ProfileData.Count(countColumn, countPlatform));
							}
						}
					}
					break;
				case TEXT:
					break;
				}
				eventType = xpp.next();
			} // end while
		} catch(Exception e ){
		}
		return content;
		
	};

	/**
	 * Collects the text of every int element, at any depth, as a map with the single key Units, in
	 * document order; other tags are ignored.
	 */
	public ArrayList<HashMap<String, String>> parseGetCounts (String responseString){
		ArrayList<HashMap<String, String>> content = null;
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader ( responseString ) );
			int eventType = xpp.getEventType();
			HashMap<String,String> currentMap = null;
			while ( eventType != END_DOCUMENT ) {
				switch ( eventType ) {
					case START_DOCUMENT:
						content = new ArrayList<HashMap<String,String>>();
						break;
					case START_TAG:
						String tagName = xpp.getName();
						if ( tagName.equalsIgnoreCase("int") ) {
							currentMap = new HashMap<String,String>();
							currentMap.put("Units",xpp.nextText().toString());
							content.add(currentMap);
						}
						break;
				}
				eventType = xpp.next();
			}
		} catch(Exception e) {
		}
		return content;
	};
	
	/**
	 * Builds one map per UserHistory from the listed child tags; listed tags seen before the first
	 * UserHistory are ignored because currentMap is still null.
	 */
	public ArrayList<HashMap<String,String>> parseUnitHistory(String responseString ){
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("Code");
		tags.add("Date");
		tags.add("Description");
		tags.add("GameCode");
		tags.add("GameName");
		tags.add("Name");
		tags.add("PlatformCode");
		tags.add("PlatformName");
		tags.add("Type");
		tags.add("Value");
		ArrayList<HashMap<String,String>> content = null;
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader ( responseString ) );
			int eventType = xpp.getEventType();
			HashMap<String,String> currentMap = null;
			while ( eventType != END_DOCUMENT ) {
				switch ( eventType ) {
				case START_DOCUMENT:
					content = new ArrayList<HashMap<String,String>>();
					break;
				case START_TAG:
					String tagName = xpp.getName();
					if(tagName.equalsIgnoreCase("UserHistory")){
						currentMap = new HashMap<String,String>();
					}else{
						if(currentMap != null && tags.contains(tagName)){
							currentMap.put(tagName, xpp.nextText());
						}
					}
					break;
				case END_TAG:
					tagName = xpp.getName();
					if(tagName.equalsIgnoreCase("UserHistory")){
						if(currentMap!=null){
							content.add(currentMap);
						}
					}
					break;
				case TEXT:
					break;
				}
				eventType = xpp.next();
			} // end while
		} catch(Exception e){
		}
		return content;
		
	};
	
	/**
	 * Follows the same scheme as parseUserResult without the Profile handling. Each
	 * ExternalAccountInfoClient becomes a map of its UserId and Quote texts, the array root is
	 * walked through, and every other tag is skipped whole.
	 */
	public ArrayList<HashMap<String,String>> parseShareUserResult(String responseString ){		
		ArrayList<String> userTags = new ArrayList<String>();
		userTags.add("UserId");
		userTags.add("Quote");
		ArrayList<HashMap<String,String>> content = null;
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader ( responseString ) );
			int eventType = xpp.getEventType();
			HashMap<String,String> currentMap = null;
			String attr = null;
			while ( eventType != END_DOCUMENT ) {
				switch ( eventType ) {
				case START_DOCUMENT:
					content = new ArrayList<HashMap<String,String>>();
					break;
				case START_TAG:
					String tagName = xpp.getName();
					if(!tagName.equalsIgnoreCase(TAG_ARRAY)){
								if ( tagName.equalsIgnoreCase(TAG_SHARE_USER) ){
									currentMap = new HashMap<String,String>();
								} else {
									if(userTags.contains(tagName)) {
										try{
											attr = xpp.nextText();
											if (currentMap != null)
											currentMap.put(tagName, attr);
										} catch (Exception e){
											// The unreadable element is skipped, and its END_TAG
											// is handed straight to the switch without calling
											// next().
											eventType = skipTag(xpp);
											continue;
										}
									}
									else {
										eventType = skipTag(xpp);
										continue;
									}
								}
					}
					break;
				case END_TAG:
					tagName = xpp.getName();
					if(!tagName.equalsIgnoreCase(TAG_ARRAY)){
								if ( tagName.equalsIgnoreCase(TAG_SHARE_USER) && currentMap !=null ){
									content.add(currentMap);
								} 
							}
					break;
				case TEXT:
					break;
				}
				eventType = xpp.next();
			} // end while
		} catch(Exception e){
		}
		return content;
	};
}
