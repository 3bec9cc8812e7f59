// Stand-in (stubs/) for the Google Mobile Ads SDK (AdMob): only the members this app calls.
// Loads a moment later (or fails when stubs.failing names admob); show() opens and closes it.
package com.google.android.gms.ads;

import android.content.Context;

import stubs.StubAds;

public class InterstitialAd {
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        StubAds.later(() -> {
            if (StubAds.isFailing("admob")) {
                mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                mLoaded = true;
                mListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        mListener.onAdOpened();
        StubAds.later(mListener::onAdClosed);
    }
}
