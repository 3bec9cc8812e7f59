// Stand-in (stubs/) for the AppLovin SDK: only the members this app calls.
// The SDK key is read from the manifest meta-data applovin.sdk.key, as the real SDK reads it.
package com.applovin.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppLovinSdk {
    private static AppLovinSdk sInstance;

    private final String mSdkKey;
    private final AppLovinAdService mAdService = new AppLovinAdService();

    private AppLovinSdk(String sdkKey) {
        mSdkKey = sdkKey;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            String key = null;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                key = info.metaData == null ? null : info.metaData.getString("applovin.sdk.key");
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            sInstance = new AppLovinSdk(key);
        }
        return sInstance;
    }

    public String getSdkKey() {
        return mSdkKey;
    }

    public void initializeSdk(SdkInitializationListener listener) {
        listener.onSdkInitialized(null);
    }

    public void setUserIdentifier(String userIdentifier) {
    }

    public AppLovinAdService getAdService() {
        return mAdService;
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(Object configuration);
    }
}
