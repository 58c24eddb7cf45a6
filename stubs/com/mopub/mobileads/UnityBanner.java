// Stand-in for MoPub's Unity mediation adapter (its package or its network's SDK is not served): only
// what MoPubAdvertising reads by reflection to name the network's ad unit.
package com.mopub.mobileads;

public class UnityBanner {
    private String placementId;
}
