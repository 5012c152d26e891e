/*
 * Holds one user's profile summary as strings: name and id, quote, balance, action/reward/game
 * counts, details of the last action and last reward, last game played and avatar and icon URLs.
 * It is Parcelable, so writeToParcel and the Parcel constructor must move the same fields in the
 * same order. setDataFromHash fills only the id, name and last-game fields from a nested response
 * map. The other fields are set one by one through the setters.
 */
package com.seldato.client.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class Profile implements Parcelable {

	int mStep = 0;
	
	String mQuote = "";
	String mAccountBalance = "";
	
	/**
	 * The three counts are kept as strings, not numbers, and start as "0" both here and in the
	 * default constructor.
	 */
	String sAct = "0";	// actions
	String sRew = "0";  // rewards
	String sGame = "0";  // games
    
    private String actPlatformCode;
    private String actGameCode;
	String actName = "";
	String actDesc = "";
	
	private String rewPlatformCode;
    private String rewGameCode;
	String rewName = "";
	String rewDesc = "";

    private String mUserId;
    private String mUserName;

	String mLastGameId;
	String mLastGameName;
	String mLastGameDate;
	String mLastGameUrl;
	String mAvatarUrl;
	
	String actIconUrl;
	String rewIconUrl;
	
	/**
	 * Android builds instances through this creator when a Profile is read back from a Parcel.
	 */
	public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>()
	{
		
		@Override
		public Profile createFromParcel(Parcel source) {
			// A null source gives a null Profile instead of an exception.
			if (source != null) {
				Profile p = new Profile(source);
				return p;
			} else {
				return null;
			}
		}

		@Override
		public Profile[] newArray(int size) {
			return new Profile[size];
		}
	};
	
	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * The write order here is the wire format. Every field added or moved must be matched at the
	 * same position in the Parcel constructor, or each later read picks up the wrong value. Null
	 * strings are allowed, since Parcel.writeString accepts null and readString returns it.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {

		parcel.writeInt(mStep);
        parcel.writeString(getUserId());
        parcel.writeString(getUserName());
        parcel.writeString(mQuote);
        parcel.writeString(mAccountBalance);
        parcel.writeString(sAct);
        parcel.writeString(sRew);
        parcel.writeString(sGame);
        parcel.writeString(getActPlatformCode());
        parcel.writeString(getActGameCode());
        parcel.writeString(actName);
        parcel.writeString(actDesc);
        parcel.writeString(getRewPlatformCode());
        parcel.writeString(getRewGameCode());
        parcel.writeString(rewName);
        parcel.writeString(rewDesc);
        parcel.writeString(mLastGameId);
        parcel.writeString(mLastGameName);
        parcel.writeString(mLastGameDate);
        parcel.writeString(mLastGameUrl);
        parcel.writeString(mAvatarUrl);

        parcel.writeString(actIconUrl);
        parcel.writeString(rewIconUrl);
	}

	/**
	 * Sets the text fields to empty and the counts to "0". The user id, last-game fields, avatar
	 * and the two icon URLs stay null until set.
	 */
	public Profile() {
		mStep = 0;
		setUserName("");
		mQuote = "";
		mAccountBalance = "";
		
		setActPlatformCode("");
		setActGameCode("");
		actName = "";
		actDesc = "";
	
		setRewPlatformCode("");
        setRewGameCode("");
		rewName = "";
		rewDesc = "";

		sAct = "0";
		sRew = "0";
		sGame = "0";
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them: step, id, name, quote,
	 * balance, the three counts, then the action, reward, last-game and URL strings.
	 */
	public Profile(Parcel in) {

		mStep = in.readInt();
        setUserId(in.readString());
        setUserName(in.readString());
        mQuote = in.readString();
        mAccountBalance = in.readString();
        sAct = in.readString();
        sRew = in.readString();
        sGame = in.readString();
        setActPlatformCode(in.readString());
        setActGameCode(in.readString());
        actName = in.readString();
        actDesc = in.readString();
        setRewPlatformCode(in.readString());
        setRewGameCode(in.readString());
        rewName = in.readString();
        rewDesc = in.readString();
        mLastGameId = in.readString();
        mLastGameName = in.readString();
        mLastGameDate = in.readString();
        mLastGameUrl = in.readString();
        mAvatarUrl = in.readString();
        actIconUrl = in.readString();
        rewIconUrl = in.readString();
	}
	
	public int getStep() {
		return mStep;
	}

	public void setStep(int mStep) {
		this.mStep = mStep;
	}
	
	
	/**
	 * Expects "UbiAccountIdTo" and "UbiAccountUsernameTo" at the top level, plus an optional
	 * "UbiAccountPresenceTo" map holding "LastSeen" and an optional "ProductInfo" map. Fields
	 * whose keys are not present keep their previous values. A null hash changes nothing.
	 */
	@SuppressWarnings("unchecked")
	public void setDataFromHash(HashMap<String, Object> dataHash)
	{
		// get data
		if ( dataHash != null ) {
			setUserId((String) dataHash.get("UbiAccountIdTo"));
			setUserName((String) dataHash.get("UbiAccountUsernameTo"));
			// get last game data
	
			HashMap<String, Object> presenceHash = (HashMap<String, Object>) dataHash.get("UbiAccountPresenceTo");
			if (presenceHash != null)
			{
				// LastSeen is stored as the last game date even when there is no product info, so
				// the date can be set while the game id and name keep older values.
				String lastSeen = presenceHash.get("LastSeen").toString();
				HashMap<String, Object> productInfoHash = (HashMap<String, Object>) presenceHash.get("ProductInfo");
				String lastGameId;
				String lastGameName;
				if ( productInfoHash != null )
				{
					lastGameId = productInfoHash.get("ProductId").toString();
					lastGameName = productInfoHash.get("ProductName").toString();
					setLastGameId(lastGameId);
					setLastGameName(lastGameName);
				}
				setLastGameDate(lastSeen);
			}
		}
	}
	
	public String getUserId() {
		return mUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getQuote() {
		return mQuote;
	}

	/**
	 * Returns the stored string unchanged, so callers that need a number must parse it.
	 */
	public String getActionCounts() {
		return sAct;
	}

	public String getRewardCounts() {
		return sRew;
	}

	public String getGamesCounts() {
		return sGame;
	}

	public String getLastActionName() {
		return actName;
	}

	public String getLastActionDesc() {
		return actDesc;
	}

	public String getLastActionIconUrl() {
		return actIconUrl;
	}

	public String getLastRewardName() {
		return rewName;
	}

	public String getLastRewardDesc() {
		return rewDesc;
	}

	public String getLastRewardIconUrl() {
		return rewIconUrl;
	}


    public String getActGameCode() { return actGameCode; }

	public String getActPlatformCode() { return actPlatformCode; }

    public String getRewGameCode() { return rewGameCode; }

	public String getLastGameId() {
		return mLastGameId;
	}

	public String getLastGameName() {
		return mLastGameName;
	}

	public String getLastGameDate() {
		return mLastGameDate;
	}

	public String getLastGameUrl() {
		return mLastGameUrl;
	}


	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public void setQuote(String quote) {
		mQuote = quote;
	}
	
	public void setActionCounts(String action) {
		 sAct = action;
	}

	public void setRewardCounts(String reward) {
		sRew = reward;
	}

	public void setGamesCounts(String game) {
		sGame = game;
	}
	

	public void setLastActionName(String name) {
		actName = name;
	}

	public void setLastActionDesc(String desc) {
		actDesc = desc;
	}

	public void setLastActionIconUrl(String url) {
		actIconUrl = url;
	}

	public void setLastRewardName(String name) {
		rewName = name;
	}

	public void setLastRewardDesc(String desc) {
		rewDesc = desc;
	}

	public void setLastRewardIconUrl(String url) {
		rewIconUrl = url;
	}


	public void setActGameCode(String gameCode) {
        this.actGameCode = gameCode;
    }

    public void setActPlatformCode(String platformCode) {
        this.actPlatformCode = platformCode;
    }

    public void setRewGameCode(String gameCode) {
        this.rewGameCode = gameCode;
    }

    public String getRewPlatformCode() {
        return rewPlatformCode;
    }

    public void setRewPlatformCode(String platformCode) { this.rewPlatformCode = platformCode;}

	public void setLastGameId(String lastGameId) {
		mLastGameId = lastGameId;
	}


	public void setLastGameName(String lastGameName) {
		mLastGameName = lastGameName;
	}

	public void setLastGameDate(String lastGameDate) {
		mLastGameDate = lastGameDate;
	}

	public void setLastGameUrl(String lastGameUrl) {
		mLastGameUrl = lastGameUrl;
	}

	/**
	 * The avatar is stored as a URL string and is also written to the parcel.
	 */
	public void setAvatar(String avatarUrl) {
		mAvatarUrl = avatarUrl;
	}

	public String getAvatar() {
		return mAvatarUrl;
	}

}
