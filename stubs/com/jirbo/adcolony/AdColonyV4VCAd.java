/*
 * Stand-in for the AdColony SDK's rewarded ("V4VC") video ad (not served by any registry). After a shown
 * placeholder ad the reward listeners hear of it, and no reward is granted (success false, amount 0).
 */
package com.jirbo.adcolony;

import java.util.ArrayList;

public class AdColonyV4VCAd extends AdColonyVideoAd {
    public AdColonyV4VCAd(String zoneId) {
        super(zoneId);
    }

    @Override
    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    void closed() {
        if (shown)
            for (AdColonyV4VCListener rewardListener : new ArrayList<AdColonyV4VCListener>(AdColony.v4vcListeners))
                rewardListener.onAdColonyV4VCReward(new AdColonyV4VCReward(false, "", 0));
    }
}
