// Stand-in for AdColony's interstitial (the AdColony SDK is not served): only the zone id that
// MoPubAdvertising reads by reflection.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private String zoneId;

    public String getZoneID() {
        return zoneId;
    }
}
