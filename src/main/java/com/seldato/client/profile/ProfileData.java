/*
 * Holds the profile-screen data loaded from the API: user rows, global stats, owned games, and the
 * user's action and reward lists, plus per-platform counts and an error flag. The lists are public
 * and filled from outside. The lookup methods here scan them linearly and return the first match,
 * or null (or "" for game names) when a list or key is missing. AllCounts turns per-platform
 * string counts into int totals once countAll is called.
 */
package com.seldato.client.profile;

import com.seldato.general.UplayData;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProfileData {

	// flag of error
	boolean mError;
	
    public static class AgeRatingDescriptor
    {
        public AgeRatingDescriptor(){}
        
        public AgeRatingDescriptor(String aImageUrl, String aName) {
            imageUrl = aImageUrl;
            name = aName;
        }
        public String name;
        public String imageUrl;
    }

    /**
     * The code field is the key that GameOwned.getImageLocalizedUrl matches against.
     */
    public static class ImageLocalized
    {
        public ImageLocalized(){}
        
        public ImageLocalized(String aCode, String aDescription, String aUrl) {
            code = aCode;
            description = aDescription;
            url = aUrl;
        }
        
        public String code;
        public String description;
        public String url;
    }

    /**
     * The count is kept as text; AllCounts.countSum parses it when totalling.
     */
    public static class Count
    {
        public Count(String aCount, String aPlatform){
            count       = aCount;
            platform    = aPlatform;
        }
        
        public String count;
        public String platform;
    }
	
    // data as yields from the API
    public  List<HashMap<String, String>>   mUserData;
    /**
     * Searched by getGlobalStats, which matches rows on their "UserId" value.
     */
    public  List<HashMap<String, String>>   mGlobalStats;
    /**
     * Searched by getGameFullName and getLastGameImageUrl through each entry's map.
     */
    public  List<GameOwned>                 mGameOwnedList;

    // custom attributes
    public  List<HashMap<String, Object>>   mWinActionList; // a list of actions done by user
    public  List<HashMap<String, Object>>   mWinRewardList; // a list of rewards of the user
    public  AllCounts                       mAllCounts;     // all possible counts, as counted here
    
    String mAvatarUrl;
    String mAccountBalance;
    
    /**
     * Each list holds one Count per platform. The int fields are totals that only change when
     * countAll runs.
     */
    public static class AllCounts
    {
        public ArrayList<Count> actions             = new ArrayList<Count>();
        public ArrayList<Count> rewards             = new ArrayList<Count>();
        public ArrayList<Count> gamesOwned          = new ArrayList<Count>();
        public ArrayList<Count> actionsCompleted    = new ArrayList<Count>();
        public ArrayList<Count> rewardsPurchased    = new ArrayList<Count>();
        
        public int countActions;
        public int countRewards;
        public int countGamesOwned;
        public int countActionsCompleted;
        public int countRewardsPurchased;
        
        /**
         * Empties the lists but leaves the int totals as they were, so countAll must run again to
         * bring them back to zero.
         */
        public void clear(){
            actions.clear();
            actionsCompleted.clear();
            gamesOwned.clear();
            rewards.clear();
            rewardsPurchased.clear();
        }
        
        /**
         * Adds the parsed counts and silently skips any entry that does not parse. Counts "3", "x"
         * and "4" give 7. A null or empty list gives 0.
         */
        public int countSum(List<Count> list){
            int res = 0;
            if(list != null){
                for(Count elem : list){
                    try
                    {
                        res += Integer.parseInt(elem.count);
                    } catch (Exception e) { }
                }
            } else
                res = 0;
            
            return res;
        }
        
        /**
         * Call this after filling the lists; it recomputes every total from its list.
         */
        public void countAll(){
            countActions            = countSum(actions);
            countActionsCompleted   = countSum(actionsCompleted);
            countGamesOwned         = countSum(gamesOwned);
            countRewards            = countSum(rewards);
            countRewardsPurchased   = countSum(rewardsPurchased);
        }
    }


	/**
	 * Holds one owned game: its API fields in map (such as "Id", "Code", "platformCode", "Name"),
	 * its age-rating descriptors and its localized images.
	 */
	public static class GameOwned
	{
        public HashMap<String, String>  map                  = new HashMap<String, String>();
        public ArrayList<AgeRatingDescriptor>   ageRatingDescriptor = new ArrayList<AgeRatingDescriptor>();
        public ArrayList<ImageLocalized>        imageLocalized  = new ArrayList<ImageLocalized>();

        public void clear (){
            map.clear();
            ageRatingDescriptor.clear();
            imageLocalized.clear();
        }

        /**
         * Returns the URL of the first image whose code equals the given code. It returns null
         * when none matches or the code is null.
         */
        public String getImageLocalizedUrl(String code){
            if(imageLocalized != null && code != null){
                for (ImageLocalized elem : imageLocalized){
                    if(code.equals(elem.code)) return elem.url;
                }
            }

            return null;
        }
	}

    /**
     * mError is a plain flag: setError and clearError flip it, and hasError reports it.
     */
    public void clearError(){
        mError = false;
    }
    
    public void setError(){
        mError = true;
    }
	
	public boolean hasError() {
		return mError;
	};

    /**
     * Matches rows on "Id" and falls back to "UserId" only when a row has no "Id". It returns the
     * first row whose id equals userId.
     */
    public HashMap<String, String> getUserData(String userId)
    {
        if(mUserData != null && userId != null)
        {
            for(HashMap<String, String> elem : mUserData)
            {
                String id = elem.get("Id");
                if(id == null) id = elem.get("UserId");
                if(id != null && id.equals(userId)) return elem;
            }
        }
        return null;
    }

	/**
	 * Unlike getUserData, only the "UserId" key is checked here.
	 */
	public HashMap<String, String> getGlobalStats(String userId)
	{
		if(mGlobalStats != null && userId != null)
		{
			for(HashMap<String, String> elem : mGlobalStats)
			{
				String id = elem.get("UserId");
				if(id != null && id.equals(userId)) return elem;
			}
		}
		return null;
	}

    /**
     * General form of the lookups above. It returns the first map whose value under userKey equals
     * userValue, or null if any argument is null or nothing matches.
     */
    public static HashMap<String, String> getMapDataForUser(List<HashMap<String, String>> list,
                                                            String userKey,
                                                            String userValue){
        if(list != null && userKey != null && userValue != null){
            for (HashMap<String, String> elem : list){
                String val = elem.get(userKey);
                if(val != null && val.equals(userValue)) return elem;
            }
        }

        return null;
    }
    
    /**
     * A game matches only when both its "Code" and "platformCode" equal the arguments. A null
     * platformCode therefore never matches, because equals(null) is false.
     */
    public String getGameFullName(String code, String platformCode) {
        if(mGameOwnedList != null && code != null){
            for(GameOwned elem : mGameOwnedList){
                HashMap<String, String> hash = elem.map;
                if(hash != null){
                    String theCode = hash.get("Code");
                    String theCodePlatform = hash.get("platformCode");
                    if(theCode != null && theCode.equals(code) && theCodePlatform != null && theCodePlatform.equals(platformCode)){
                        String theName = hash.get("Name");
                        if(theName != null)
                            return theName;
                    }
                }
            }
        }
        
        // An empty string, not null, means no game name was found.
        return "";
    }

    /**
     * Finds the owned game whose map "Id" equals gameId and builds its thumbnail URL. It logs the
     * list size first.
     */
    public String getLastGameImageUrl(String gameId, List<GameOwned> gameList) {
        LogUplay.e("size of", " " + gameList.size());
        for(GameOwned elem : gameList) {
            HashMap<String, String> hash = elem.map;
            if(hash == null)
                continue;

            String id = hash.get("Id");
            if(gameId != null && gameId.equals(id)) {
                // The full URL is the shared icon base string followed by the game's
                // "mobileThumbnail" image URL.
                return UplayData.INSTANCE.iconImageUrlString + elem.getImageLocalizedUrl("mobileThumbnail");
            }
        }
       
        return null;
    }

	
	/**
	 * Scans the list for the first entry whose GameCode starts with productData and whose Name
	 * equals actionName. It then returns the Url of that entry's first "iPhone" image. Every entry
	 * scanned must have non-null Name, Description, Value and GameCode values, because each one
	 * has toString called on it.
	 */
	public String getActionImageUrl(String productData, String actionName, List<HashMap<String, Object>> actionList) {
		String res = null;
		for (HashMap<String, Object> resultHash : actionList) {
			String name = resultHash.get("Name").toString();
			String desc = resultHash.get("Description").toString();
			String value = resultHash.get("Value").toString();
			String gameCode = resultHash.get("GameCode").toString();

			// A prefix match: productData "AB" accepts GameCode "ABC" as well as "AB".
			if ( gameCode.startsWith(productData) && actionName.equals(name) )
			{
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, String>> imagesLocalizedArray = (ArrayList<HashMap<String, String>>) resultHash.get("ImagesLocalized");
				if ( imagesLocalizedArray != null )
				{
					for ( HashMap<String, String> imageHash : imagesLocalizedArray )
					{
						String code = imageHash.get("Code");
						if ( code != null && code.equals("iPhone") )
						{
							String url = imageHash.get("Url");
							if ( url != null ) res = url.toString();
							break;
						}
					}
				}
				// The search ends at the first entry that matches, so if that entry has no iPhone
				// image the result is null even when a later entry has one.
				break;
			}
		}
		
		return res;
	}

	/**
	 * Same search as getActionImageUrl, run over the reward list with rewardName.
	 */
	public String getRewardImageUrl(String productData, String rewardName, List<HashMap<String, Object>> rewardList) {
		String res = null;
		for (HashMap<String, Object> resultHash : rewardList) {
			String name = resultHash.get("Name").toString();
			String desc = resultHash.get("Description").toString();
			String value = resultHash.get("Value").toString();
			String gameCode = resultHash.get("GameCode").toString();

			if ( gameCode.startsWith(productData) && rewardName.equals(name) )
			{
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, String>> imagesLocalizedArray = (ArrayList<HashMap<String, String>>) resultHash.get("ImagesLocalized");
				if ( imagesLocalizedArray != null )
				{
					for ( HashMap<String, String> imageHash : imagesLocalizedArray )
					{
						String code = imageHash.get("Code");
						if ( code != null && code.equals("iPhone") )
						{
							String url = imageHash.get("Url");
							if ( url != null ) res = url.toString();
							break;
						}
					}
				}
				break;
			}
		}
		
		return res;
	}

	/**
	 * Holds the avatar URL separately from the lists, for callers to set and read directly.
	 */
	public void setAvatar(String avatarUrl) {
		mAvatarUrl = avatarUrl;
	}

	public String getAvatar() {
		return mAvatarUrl;
	}

}
