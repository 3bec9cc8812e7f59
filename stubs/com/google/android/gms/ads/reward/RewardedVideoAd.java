// Stand-in (stubs/) for the Google Mobile Ads SDK (AdMob): only the members this app calls.
// Loads a moment later (or fails when stubs.failing names admob); show() plays it: opened,
// started, completed, rewarded with stubs.reward.amount, closed.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

import stubs.StubAds;

public class RewardedVideoAd {
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        StubAds.later(() -> {
            if (StubAds.isFailing("admob")) {
                mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                mLoaded = true;
                mListener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        mListener.onRewardedVideoAdOpened();
        mListener.onRewardedVideoStarted();
        StubAds.later(() -> {
            mListener.onRewardedVideoCompleted();
            mListener.onRewarded(new RewardItem(StubAds.rewardAmount()));
            mListener.onRewardedVideoAdClosed();
        });
    }
}
