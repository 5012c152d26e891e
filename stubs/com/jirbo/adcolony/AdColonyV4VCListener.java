/*
 * Stand-in for the AdColony SDK's reward listener (not served by any registry).
 */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
