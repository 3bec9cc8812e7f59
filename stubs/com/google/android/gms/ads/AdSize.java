// Stand-in (stubs/) for the Google Mobile Ads SDK (AdMob): only the members this app calls.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
