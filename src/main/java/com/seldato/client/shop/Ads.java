/*
 * Describes one advertisement, built either from separate values or from a JSON object, and turns
 * its button type string into a numeric id. The JSON constructor reads each field with lenient
 * helpers that yield 0 or null instead of throwing. It then picks the link block named by
 * UplayData.getAndroidTag() and keeps only that block's images for the device's two-letter
 * language, "default" or "en". The shop and event checks compare AdType with fixed names.
 */
package com.seldato.client.shop;

import com.seldato.general.UplayData;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Ads
{
	public final static int ADS_LIMIT = 190;

	public static final String TYPE_NO_LINK = "NoLink";
	public static final String TYPE_EXTERNAL_LINK = "ExternalLink";
	public static final String TYPE_SHOP_LINK = "ShopLink";
	
	public static final String TYPE_ADS_SHOP 	= "Shop";
	public static final String TYPE_ADS_EVENT = "Event";
	
	/**
	 * Numeric ids for the ButtonType strings; parseButtonTypeId never assigns TYPE_ID_SHOP.
	 */
	public static final int TYPE_ID_NO_LINK = 0;
	public static final int TYPE_ID_EXTERNAL_LINK = 1;
	public static final int TYPE_ID_SHOP_LINK = 2;
	public static final int TYPE_ID_SHOP = 3;
	
	public String 	ButtonType;
	/**
	 * Set from ButtonType by parseButtonTypeId; stays 0, the no-link id, for "NoLink", null or any
	 * unknown value.
	 */
	public int 	ButtonTypeId;
	public int 	StartDate;
	public int 	EndDate;
	public String 	AdType;
	public String 	TrackingTag;
	public int	version;
	public String 	type;
	
	/**
	 * Link and localized images for this platform; null when the block or its ButtonLink is
	 * missing, or when no accepted key has a value.
	 */
	public AdsLink Android;
	
	public Ads() {}
	
	/**
	 * A null object leaves every field at its default, including ButtonTypeId 0.
	 */
	public Ads(JSONObject jsonAds)
	{
		if(jsonAds != null)
		{
			this.AdType 	= jsonGetStr(jsonAds, "AdType");
			this.version 	= jsonGetInt(jsonAds, "version");
			this.TrackingTag= jsonGetStr(jsonAds, "TrackingTag");
			this.StartDate 	= jsonGetInt(jsonAds, "StartDate");
			this.EndDate 	= jsonGetInt(jsonAds, "EndDate");
			this.ButtonType = jsonGetStr(jsonAds, "ButtonType");
			this.Android = parseAdsLinkIOS(jsonAds, UplayData.getAndroidTag());
			parseButtonTypeId();
		}
	}
	
	/**
	 * Only this constructor sets type; the JSON constructor leaves it null.
	 */
	public Ads(	String type,
			String AdType, 
			int version,
			String TrackingTag,
			int StartDate,
			int EndDate,
			String ButtonType)
	{
		this.type = type;
		this.AdType 	= AdType;
		this.version 	= version;
		this.TrackingTag= TrackingTag;
		this.StartDate 	= StartDate;
		this.EndDate 	= EndDate;
		this.ButtonType = ButtonType;
		parseButtonTypeId();
	}

	/**
	 * Example: "ShopLink" gives 2 and "ExternalLink" gives 1; anything else keeps the current id,
	 * which is 0 since this runs only from the constructors.
	 */
	void parseButtonTypeId()
	{
		if(this.ButtonType != null)
		{
			if(this.ButtonType.equals(TYPE_EXTERNAL_LINK))
				this.ButtonTypeId = TYPE_ID_EXTERNAL_LINK;
			else if(this.ButtonType.equals(TYPE_SHOP_LINK) )
				this.ButtonTypeId = TYPE_ID_SHOP_LINK;
		}
	}
	
	public static class AdsLink
	{
		/**
		 * Image values keyed by the language key they were found under.
		 */
		public HashMap<String, String> Image = new HashMap<String, String>();
		public String ButtonLink;
		
		public AdsLink() {}
		public void clear()	{ Image.clear(); }
	}

	/**
	 * Returns 0 when the object is null, the key is absent or JSON null, or the value can't be
	 * read as an int; every exception is swallowed.
	 */
	public static int jsonGetInt(JSONObject jsonObj, String name)
	{
		int nRet = 0;
		
		try
		{
			if(jsonObj != null && !jsonObj.isNull(name))
				nRet = jsonObj.getInt(name);
		}
		catch(Exception e)
		{}
		
		return(nRet);
	}
	
	
	/**
	 * Same rules as jsonGetInt, but yields null instead of 0.
	 */
	public static String jsonGetStr(JSONObject jsonObj, String name)
	{
		String szRet = null;
		
		try
		{
			if(jsonObj != null && !jsonObj.isNull(name))
				szRet = jsonObj.getString(name);
		}
		catch(Exception e)
		{}
		
		return(szRet);
	}

	private AdsLink parseAdsLinkAndroid(JSONObject jsonAds, String what)
	{AdsLink al = null;
	
		String l2 =  UplayData.INSTANCE.getDeviceLanguage2();
		
		try
		{
			JSONObject objIOS = (JSONObject)jsonAds.get(what);
			
			String buttonLink = jsonGetStr(objIOS, "ButtonLink");
			
			if(buttonLink != null)
			{
				JSONObject objImage = (JSONObject)objIOS.get("Image");
				
				if(objImage != null)
				{
					for (Iterator iter = objImage.keys(); iter.hasNext();)
					{
						String key = (String)iter.next();
						
						if(key != null && (key.equals(l2) || key.equals("default") || key.equals("en")))
						{
							String screenSize = UplayData.getScreenSizeTag();
							
							JSONObject objImageDev = (JSONObject)objImage.get(key);
							
							if(objImageDev != null)
							{								 						
								for (Iterator iterDev = objImageDev.keys(); iterDev.hasNext();)
								{
									String keyDev = (String)iterDev.next();
									
									if(keyDev != null && keyDev.equals(screenSize))
									{
										String value = jsonGetStr(objImageDev, keyDev);
										
										if(value != null)
										{
											if(al == null)
											{
												al = new AdsLink();
												al.ButtonLink = buttonLink;
											}
											
											al.Image.put(key, value);
											
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{ }
		return(al);
	}
	
	/**
	 * Reads jsonAds[what].Image as a flat map from language key to value. An AdsLink is created
	 * only when ButtonLink is present and an accepted key holds a non-null value. Any failure,
	 * such as a missing block or a value that isn't an object, ends the parse and returns whatever
	 * was collected so far, possibly null.
	 */
	private AdsLink parseAdsLinkIOS(JSONObject jsonAds, String what)
	{
		AdsLink al = null;
		
		try
		{
			String l2 =  UplayData.INSTANCE.getDeviceLanguage2();

			JSONObject objIOS = (JSONObject)jsonAds.get(what);
			
			String buttonLink = jsonGetStr(objIOS, "ButtonLink");
			
			if(buttonLink != null)
			{
				JSONObject objImage = (JSONObject)objIOS.get("Image");
				
				if(objImage != null)
				{
					for (Iterator iter = objImage.keys(); iter.hasNext();)
					{
						String key = (String)iter.next();
						
						// Up to three entries can be kept; for example, with l2 "fr" and all three
						// keys present, "fr", "default" and "en" are all stored, while with l2
						// "en" that key is stored once.
						if(key != null && (key.equals(l2) || key.equals("default") || key.equals("en")))
						{
							String value = jsonGetStr(objImage, key);
							
							if(value != null)
							{
								if(al == null)
								{
									al = new AdsLink();
									al.ButtonLink = buttonLink;
								}
								
								al.Image.put(key, value);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{ }
		
		return al;
	}

	public boolean isDateValid()
	{
		boolean ok = true;
		
		return ok;
	}
	/**
	 * Needs a non-null AdType; the JSON constructor leaves it null when the key is absent.
	 */
	public boolean isShopAds()
	{
		return this.AdType.equals(TYPE_ADS_SHOP);
	}
	public boolean isShopEvent()
	{
		return this.AdType.equals(TYPE_ADS_EVENT);
	}
	
}
