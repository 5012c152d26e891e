/*
 * Stand-in for the AdColony SDK's ad base class (not served by any registry).
 */
package com.jirbo.adcolony;

public class AdColonyAd {
    protected final String zoneId;
    protected boolean shown = false;

    protected AdColonyAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public boolean shown() {
        return shown;
    }
}
