// Stand-in (stubs/) for the Google Mobile Ads SDK (AdMob): only the members this app calls.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code a load gets when no ad can be served. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
