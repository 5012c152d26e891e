/*
 * Stand-in for the AdColony SDK's video ad (not served by any registry): a zone's ad with its listener.
 */
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {
    protected AdColonyAdListener listener;

    public AdColonyVideoAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
    }
}
