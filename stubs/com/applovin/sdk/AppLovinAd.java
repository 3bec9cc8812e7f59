// Stand-in (stubs/) for the AppLovin SDK: only the members this app calls.
package com.applovin.sdk;

/** One served ad. */
public class AppLovinAd {
}
