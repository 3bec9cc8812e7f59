// Stand-in (stubs/) for the Google Mobile Ads SDK (AdMob): only the members this app calls.
package com.google.android.gms.ads.reward;

public class RewardItem {
    private final int mAmount;

    RewardItem(int amount) {
        mAmount = amount;
    }

    public int getAmount() {
        return mAmount;
    }
}
