// Stand-in (stubs/) for the Google Mobile Ads SDK (AdMob): only the members this app calls.
// A banner loads a moment later as a plain coloured strip saying "AdMob", or fails when
// stubs.failing names admob; like AdMob's, a loaded banner refreshes itself every minute.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import stubs.StubAds;

public class AdView extends FrameLayout {
    private static final long REFRESH_MILLIS = 60000;

    private AdListener mListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        StubAds.later(() -> {
            if (StubAds.isFailing("admob")) {
                mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                StubAds.fillBanner(this, "AdMob", Color.rgb(66, 133, 244));
                mListener.onAdLoaded();
                postDelayed(() -> {
                    if (isAttachedToWindow()) {
                        loadAd(request);
                    }
                }, REFRESH_MILLIS);
            }
        });
    }
}
