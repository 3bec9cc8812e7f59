// Stand-in (stubs/) for the AppLovin SDK: only the members this app calls.
// Loads answer a moment later, or fail when stubs.failing names applovin.
package com.applovin.sdk;

import stubs.StubAds;

public class AppLovinAdService {
    /** The error code a load gets when no ad can be served. */
    public static final int NO_FILL = 204;

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        StubAds.later(() -> {
            if (StubAds.isFailing("applovin")) {
                listener.failedToReceiveAd(NO_FILL);
            } else {
                listener.adReceived(new AppLovinAd());
            }
        });
    }
}
