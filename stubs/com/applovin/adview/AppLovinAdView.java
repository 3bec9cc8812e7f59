// Stand-in (stubs/) for the AppLovin SDK: only the members this app calls.
// A banner loads a moment later as a plain coloured strip saying "AppLovin" and is displayed, or
// fails when stubs.failing names applovin.
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import stubs.StubAds;

public class AppLovinAdView extends FrameLayout {
    private AppLovinAdLoadListener mLoadListener;
    private AppLovinAdDisplayListener mDisplayListener;

    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        mLoadListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        mDisplayListener = listener;
    }

    /**
     * This stub drops the click and view-event listeners, so no click or fullscreen callback ever
     * reaches the app, unlike AppLovin, which calls them when those events happen.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener listener) {
    }

    public void loadNextAd() {
        AppLovinSdk.getInstance(getContext()).getAdService().loadNextAd(AppLovinAdSize.BANNER, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                StubAds.fillBanner(AppLovinAdView.this, "AppLovin", Color.rgb(0, 150, 136));
                mLoadListener.adReceived(ad);
                mDisplayListener.adDisplayed(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                mLoadListener.failedToReceiveAd(errorCode);
            }
        });
    }
}
