// Stand-in for MoPub's Vungle mediation adapter (its package or its network's SDK is not served): only
// what MoPubAdvertising reads by reflection to name the network's ad unit.
package com.mopub.mobileads;

public class VungleInterstitial {
    private String mPlacementId;
}
