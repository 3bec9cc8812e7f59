// Stand-in (stubs/) for the AppLovin SDK: only the members this app calls.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
