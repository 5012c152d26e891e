/*
 * Reads XML game catalogues with an XmlPullParser into lists of ProfileData.GameOwned.
 * parseGameList handles ArrayOfGame/Game elements and parseGameOwnedList handles
 * ArrayOfGameOwned/GameOwned; both run the same event loop, where the current game plus at most
 * one open AgeRatingDescriptor or ImageLocalized decide where each child element's text is stored.
 * Whitelisted simple fields go into the game's map, descriptor and image children fill their own
 * objects, and each object is attached to its parent when its end tag arrives. A parse error stops
 * the loop and returns whatever was collected so far.
 */
package com.seldato.services.parsers;

import com.seldato.client.profile.ProfileData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GamesServiceParser {
	private int skipTag(XmlPullParser xpp) throws Exception {
		int depth = xpp.getDepth();
		String name = xpp.getName();
		int type;
		do {
			type = xpp.next();
		}while (  depth < xpp.getDepth() || name.equals(xpp.getName()));
		return type;
	}
	/**
	 * Returns null if the factory or parser cannot be created or setInput fails; otherwise the
	 * list holds every Game whose end tag was reached before any error.
	 */
	public ArrayList<ProfileData.GameOwned> parseGameList( String responseString ){
		ArrayList<ProfileData.GameOwned> content = null;
		HashMap<String, String> map = null;
		// Only these names are copied into the game's map, matched case-sensitively by contains,
		// while the structural tags below compare ignoring case; an element named state, for
		// example, is ignored.
		ArrayList<String> specialTags = new ArrayList<String>();
		ProfileData.GameOwned game = null;
		ProfileData.AgeRatingDescriptor ageRatingDescriptor = null;
		ProfileData.ImageLocalized imageLocalized = null;
		
		specialTags.add("AgeRatingSystem");
		specialTags.add("AgeRatingValue");
		specialTags.add("AgeRatingValueUrl");
		specialTags.add("AuthorizedRssChannels");
		specialTags.add("Code");
		specialTags.add("Id");
		specialTags.add("Name");
		specialTags.add("WebUrl");
		specialTags.add("MobileUrl");
		specialTags.add("State");
		specialTags.add("platformCode");
		
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput(new StringReader(responseString));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
			  switch(eventType){
			   case XmlPullParser.START_DOCUMENT:
				    content = new ArrayList<ProfileData.GameOwned>();
			   break;
			   case XmlPullParser.START_TAG:
				   String tag = xpp.getName();
		               
		               if (tag.equalsIgnoreCase("ArrayOfGame")) {
		               } else if (tag.equalsIgnoreCase("Game")) {
		            	   game = new ProfileData.GameOwned();
		            	   // map aliases the game's own map, so the puts below fill the game
		            	   // directly; clearing the descriptor and image slots keeps children of
		            	   // an earlier game from landing in this one.
		            	   map = game.map;
		            	   ageRatingDescriptor = null;
		            	   imageLocalized = null;
		               } else if (tag.equalsIgnoreCase("AgeRatingDescriptor")) {
		            	   ageRatingDescriptor = new ProfileData.AgeRatingDescriptor();
		            	   imageLocalized = null;
		               } else if (tag.equalsIgnoreCase("ImageLocalized")) {
		            	   ageRatingDescriptor = null;
		            	   imageLocalized = new ProfileData.ImageLocalized();
		               } else {
		            	   // Routing order matters because Name and Code are both whitelisted game
		            	   // fields and children of the sub-objects: while a descriptor is open,
		            	   // Name goes to ageRatingDescriptor.name, and while an image is open,
		            	   // Code goes to imageLocalized.code instead of the game map. Other tags
		            	   // inside an open sub-object are ignored.
		            	   if (ageRatingDescriptor != null) {
		            		   if (tag.equalsIgnoreCase("ImageUrl")) {
		            			   ageRatingDescriptor.imageUrl = xpp.nextText();
		            		   } else if (tag.equalsIgnoreCase("Name")) {
		            			   ageRatingDescriptor.name = xpp.nextText();
		            		   }
		            		   
		            	   } else if (imageLocalized != null) {
	            			   if (tag.equalsIgnoreCase("Code")) {
	            				   imageLocalized.code = xpp.nextText();
	            			   } else if (tag.equalsIgnoreCase("Description")) {
	            				   imageLocalized.description = xpp.nextText();
	            			   } else if (tag.equalsIgnoreCase("Url")) {
	            				   imageLocalized.url = xpp.nextText();
	            			   }
	            		   } else { 
		            		   // Container and unknown tags fall through here without action; the
		            		   // loop then descends into their children as ordinary events.
		            		   if (specialTags.contains(tag)) {
		            			   if (map != null) {
		            				   // nextText reads the element's text and leaves the parser
		            				   // on its end tag, so the following next call moves past it
		            				   // and the END_TAG case never sees these field names.
		            				   map.put(tag, xpp.nextText());
									   
		            			   }
		            			   ageRatingDescriptor = null;
		            			   imageLocalized = null;
		            		   }
		            	   }
		               }
			    break;
			   case XmlPullParser.END_TAG:
				   String tagName = xpp.getName();   
			        if (tagName.equalsIgnoreCase("ArrayOfGame")) {
			        } else if (tagName.equalsIgnoreCase("Game")) {
			       	    // The game is added on its end tag, not its start, so a game cut off by a
			       	    // parse error is not in the list; map is cleared so stray fields after it
			       	    // are dropped.
			       	    if (content != null && game != null) {
			        	    content.add(game);
			          	}
			          	map = null;
			            ageRatingDescriptor = null;
			            imageLocalized = null;
			        } else if (tagName.equalsIgnoreCase("AgeRatingDescriptor")) {
			        	// The finished descriptor is appended to the current game's
			        	// ageRatingDescriptor list; the ImageLocalized branch below does the same
			        	// for images.
			        	if (game != null && ageRatingDescriptor != null) {
			        		game.ageRatingDescriptor.add(ageRatingDescriptor);
			        	}
			          	ageRatingDescriptor = null;
			           	imageLocalized = null;
			        } else if (tagName.equalsIgnoreCase("ImageLocalized")) {
			         	if (game != null && imageLocalized != null) {
			         		game.imageLocalized.add(imageLocalized);
			         	}
			          	ageRatingDescriptor = null;
			          	imageLocalized = null;
			        } else if (tagName.equalsIgnoreCase("AgeRatingDescriptors")) {
			            // The plural container end tags only reset the open sub-object slots.
			            ageRatingDescriptor = null;
			            imageLocalized = null;
			        } else if (tagName.equalsIgnoreCase("ImagesLocalized")) {
			            ageRatingDescriptor = null;
			            imageLocalized = null;
			        }   
			        break;
			    }
			    eventType = xpp.next();
			  }//while
		}
		catch (Exception e)
		{
		}
		return content;
	}
	
	/**
	 * Same event loop as parseGameList, for ArrayOfGameOwned/GameOwned input; the whitelist adds
	 * IsOwned and omits MobileUrl, State and platformCode, so those fields never reach the map
	 * here.
	 */
	public ArrayList<ProfileData.GameOwned> parseGameOwnedList( String responseString ){
		ArrayList<ProfileData.GameOwned> content = null;
		HashMap<String, String> map = null;
		ArrayList<String> specialTags = new ArrayList<String>();
		ProfileData.GameOwned gameOwned = null;
		ProfileData.AgeRatingDescriptor ageRatingDescriptor = null;
		ProfileData.ImageLocalized imageLocalized = null;
		
		specialTags.add("AgeRatingSystem");
		specialTags.add("AgeRatingValue");
		specialTags.add("AgeRatingValueUrl");
		specialTags.add("AuthorizedRssChannels");
		specialTags.add("Code");
		specialTags.add("Id");
		specialTags.add("Name");
		specialTags.add("WebUrl");
		specialTags.add("IsOwned");
		
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput(new StringReader(responseString));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
			  switch(eventType){
			   case XmlPullParser.START_DOCUMENT:
				    content = new ArrayList<ProfileData.GameOwned>();
			   break;
			   case XmlPullParser.START_TAG:
				   String tag = xpp.getName();
		               
		               if (tag.equalsIgnoreCase("ArrayOfGameOwned")) {
		               } else if (tag.equalsIgnoreCase("GameOwned")) {
		            	   // A GameOwned start tag begins a fresh object whose map receives the
		            	   // whitelisted fields until the matching end tag.
		            	   gameOwned = new ProfileData.GameOwned();
		            	   map = gameOwned.map;
		            	   ageRatingDescriptor = null;
		            	   imageLocalized = null;
		               } else if (tag.equalsIgnoreCase("AgeRatingDescriptor")) {
		            	   ageRatingDescriptor = new ProfileData.AgeRatingDescriptor();
		            	   imageLocalized = null;
		               } else if (tag.equalsIgnoreCase("ImageLocalized")) {
		            	   ageRatingDescriptor = null;
		            	   imageLocalized = new ProfileData.ImageLocalized();
		               } else {
		            	   if (ageRatingDescriptor != null) {
		            		   if (tag.equalsIgnoreCase("ImageUrl")) {
		            			   ageRatingDescriptor.imageUrl = xpp.nextText();
		            		   } else if (tag.equalsIgnoreCase("Name")) {
		            			   ageRatingDescriptor.name = xpp.nextText();
		            		   }
		            		   
		            	   } else if (imageLocalized != null) {
	            			   if (tag.equalsIgnoreCase("Code")) {
	            				   imageLocalized.code = xpp.nextText();
	            			   } else if (tag.equalsIgnoreCase("Description")) {
	            				   imageLocalized.description = xpp.nextText();
	            			   } else if (tag.equalsIgnoreCase("Url")) {
	            				   imageLocalized.url = xpp.nextText();
	            			   }
		            	   } else {
		            		   if (specialTags.contains(tag)) {
		            			   if (map != null) {
		            				   map.put(tag, xpp.nextText());
		            			   }
		            			   ageRatingDescriptor = null;
		            			   imageLocalized = null;
		            		   }
		            	   }
		               }
			    break;
			   case XmlPullParser.END_TAG:
				   String tagName = xpp.getName();   
			        if (tagName.equalsIgnoreCase("ArrayOfGameOwned")) {
			        } else if (tagName.equalsIgnoreCase("GameOwned")) {
			       		// As in parseGameList, an entry joins content only when its end tag is
			       		// reached, so the result holds complete entries in document order.
			       		if (content != null && gameOwned != null) {
			        		content.add(gameOwned);
			        	}
				          map = null;
				          ageRatingDescriptor = null;
				          imageLocalized = null;
			        } else if (tagName.equalsIgnoreCase("AgeRatingDescriptor")) {
			        	if (gameOwned != null && ageRatingDescriptor != null) {
			        		gameOwned.ageRatingDescriptor.add(ageRatingDescriptor);
			        	}
				          ageRatingDescriptor = null;
				          imageLocalized = null;
			        } else if (tagName.equalsIgnoreCase("ImageLocalized")) {
			        	if (gameOwned != null && imageLocalized != null) {
			        		gameOwned.imageLocalized.add(imageLocalized);
			        	}
				          	ageRatingDescriptor = null;
				          	imageLocalized = null;
			        } else if (tagName.equalsIgnoreCase("AgeRatingDescriptors")) {
				            ageRatingDescriptor = null;
				            imageLocalized = null;
			        } else if (tagName.equalsIgnoreCase("ImagesLocalized")) {
				            ageRatingDescriptor = null;
				            imageLocalized = null;
			        }   
			        break;
			    }
			    eventType = xpp.next();
			  }//while
		}
		catch (Exception e)
		{
		}
		return content;
	}
}
