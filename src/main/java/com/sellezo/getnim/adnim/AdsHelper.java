/*
 * Shows a rewarded banner at the bottom of the current activity, and interstitials when asked, and
 * reports each impression to a rewards service that answers with an amount and a cooldown. All
 * state is static and shared by the whole process. init must run first to set up the preferences
 * and subscriptions, and setActivity then binds an activity and a process lifecycle observer that
 * pauses and resumes ads. When a unit ID or key is missing or a load fails, the banner source is
 * demoted from AdMob to AppLovin to an A-Ads web banner, and interstitials move from AdMob to
 * AppLovin. Each reward answer is stored as an epoch-millisecond timestamp, and scheduleAd calls
 * showAd again at that time. A transparent full-screen view watches touches to keep the user
 * marked active and to limit taps on the banner.
 */
package com.sellezo.getnim.adnim;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.IdRes;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.crashlytics.android.Crashlytics;
import com.crossbowffs.remotepreferences.RemotePreferences;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sellezo.getnim.adnim.model.Response;
import com.sellezo.getnim.adnim.model.Reward;
import com.sellezo.getnim.adnim.network.NetworkUtil;
import com.sellezo.getnim.adnim.utils.Settings;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AdsHelper {

    /**
     * Preference key under which the user ID is read from the shared remote preferences; getUserId
     * defaults to an empty string, which hasCredentials treats as logged out.
     */
    public static final String ID = "id";

    private static final String TAG = "AdsHelper";

    private static final String AMOUNT = "amount";

    private static final String COOLDOWN_TIME = "cooldown_time";

    private static final String SHOW_DO_NOT_TAP_ADS = "show_do_not_tap_ads";

    /**
     * Name of the preferences store opened through RemotePreferences in init; the user ID, rewards
     * token and all reward and tap timestamps live there, not in the host app's own preferences.
     */
    private static final String GETNIM_API_PREFERENCES = "GetNIM API Preferences";

    /**
     * Type codes sent in each Reward. The three banner codes are also kept in mCurrentAdBannerType
     * so that the visible banner can be rewarded again without knowing its source.
     */
    private static final int ADMOB_BANNER = 0;

    private static final int ADMOB_INTERSTITIAL = 1;

    private static final int AADS_BANNER = 2;

    private static final int APPLOVIN_BANNER = 3;

    private static final int APPLOVIN_INTERSTITIAL = 4;

    /**
     * Both keys hold an absolute epoch-millisecond time before which showAd or showInterstitialAd
     * will not ask for a new reward; a missing value reads as 0, meaning available now.
     */
    private static final String NEXT_REWARD_TIMESTAMP = "next_reward_timestamp";

    private static final String NEXT_REWARD_TIMESTAMP_INTERSTITIAL = "next_reward_timestamp_interstitial";

    private static final String REWARDS_TOKEN = "rewards_token";

    /**
     * Holds the epoch-millisecond end of the current tap window; a tap on the banner before that
     * time is consumed by the tracker view.
     */
    @SuppressLint("ApplySharedPref")
    private static final String INTERACTION_TIMESTAMP = "interaction_timestamp";

    /**
     * 600000 ms is ten minutes: after one tap on the banner passes through, further taps are
     * swallowed for this long.
     */
    private static final long INTERACTION_COOLDOWN_TIME = 600000;

    private static final String GETNIM_PACKAGE_NAME = "com.getnimapp.getnim";

    public static final double LUNAS_PER_NIM = 100000.0D;

    public static final String EARN_UNITS = "NIM";

    /**
     * Set once the package settings callback has run, so checkPackageVersion queries and prompts
     * at most once per process.
     */
    private static boolean mHasLatestAvailableVersion;

    /**
     * Set by showAd and cleared only by hideAd. The ad timer, touches, setLayout, setActivity,
     * resumeAds and updateLoginProgress call showAd again only while it is set.
     */
    private static boolean mShouldShowAd;

    private static boolean mIsAdPaused;

    /**
     * Starts true; the inactivity timer sets it false after a minute without touches, and showAd
     * and showInterstitialAd refuse to run until a touch sets it back.
     */
    private static boolean mIsUserActive = true;

    /**
     * Guards against starting a second banner load while one is in flight; the load and page
     * callbacks clear it.
     */
    private static boolean mIsShowingAd;

    /**
     * True once the current banner produced an impression; during a cooldown it lets showAd show
     * the existing banner again instead of loading a new one.
     */
    private static boolean mAdLoaded;

    /**
     * Limits each banner load to one successful reward; showAd clears it before a new load and
     * only the success path of rewardBannerAd sets it.
     */
    private static boolean mBannerAdRewarded;

    private static boolean mInterstitialAdRewarded;

    private static boolean mIsValidUser;

    /**
     * True while a banner reward request is in flight; showAd returns early while it is set, so no
     * new banner loads until the server answers.
     */
    private static boolean mRewardingBannerAd;

    private static boolean mRewardingInterstitialAd;

    /**
     * Set while the process is in the background (lifecycle ON_STOP) so that showAd and
     * showInterstitialAd do nothing until ON_START clears it.
     */
    private static boolean mMovedToBackground;

    /**
     * -1 means no layout ID is waiting; setLayout stores an ID here when no activity is bound yet,
     * and setActivity resolves and clears it.
     */
    private static int mLayoutId = -1;

    private static CompositeSubscription mSubscriptions;

    private static BannerType mBannerType = BannerType.ADMOB;

    private static InterstitialType mInterstitialType = InterstitialType.ADMOB;

    private static String mAdMobBannerUnitId;

    private static String mAdMobInterstitialUnitId;

    private static String mAppLovinSdkKey;

    private static AdRequest mAdMobAdRequest;

    private static InterstitialAd mAdMobInterstitialAd;

    private static AppLovinInterstitialAdDialog mAppLovinInterstitialAd;

    /**
     * The AppLovin interstitial that has been received and is ready to render;
     * showAppLovinInterstitialAd needs both this and the dialog, and adHidden clears both.
     */
    private static AppLovinAd mAppLovinLoadedAd;

    /**
     * Source of the last banner passed to rewardBannerAd, reused by the no-argument overload when
     * a cooldown ends with the same banner still loaded.
     */
    private static int mCurrentAdBannerType;

    /**
     * A single progress dialog shared by login and updateLoginProgress; the null checks before
     * creating one keep at most one on screen.
     */
    private static ProgressDialog mProgress;

    private static SharedPreferences mSharedPreferences;

    /**
     * Weak references so the helper does not keep the application context or the activity alive;
     * every use must check get() for null first.
     */
    private static WeakReference<Context> mContext;

    private static WeakReference<Activity> mActivity;

    private static AdImpressionListener mAdImpressionListener;

    /**
     * The banner view currently inside mLayout; its class (AdView, AppLovinAdView or WebView)
     * tells the show methods whether an existing view can be reused.
     */
    private static ViewGroup mBannerAdView;

    /**
     * Container the banner is added to; either given by setLayout or built by showAd as a
     * bottom-aligned frame over the activity content.
     */
    private static FrameLayout mLayout;

    private static Timer mAdTimer;

    private static Timer mUserInactiveTimer;

    /**
     * Transparent view over the whole content area that sees every touch first; it is created once
     * per activity, since setActivity resets it.
     */
    private static View mActivityTrackerView;

    private static LifecycleObserver mLifecycleObserver;

    /**
     * Parallel arrays from resources: entry i describes one A-Ads banner by unit, CSS width, CSS
     * height and orientation (0 portrait, 1 landscape).
     */
    private static String[] mUnits;

    private static int[] mWidths;

    private static int[] mHeights;

    private static int[] mOrientations;

    private enum BannerType {ADMOB, APPLOVIN, AADS}

    private enum InterstitialType {ADMOB, APPLOVIN}

    public interface AdImpressionListener {
        void onAdImpression(int amount);
    }

    /**
     * Each call stores the application context again, but preferences, subscriptions and the
     * banner arrays are created only on the first call. This must run before any method that reads
     * mSharedPreferences or sends a reward request.
     */
    public static void init(Context context) {
        mContext = new WeakReference<>(context.getApplicationContext());
        if (mSubscriptions == null) {
            mSubscriptions = new CompositeSubscription();
        }
        if (mSharedPreferences == null) {
            mSharedPreferences = new RemotePreferences(context, "com.getnimapp.getnim.preferences", GETNIM_API_PREFERENCES, true);
        }
        if (mUnits == null) {
            mUnits = context.getResources().getStringArray(R.array.a_ads_units);
        }
        if (mWidths == null) {
            mWidths = context.getResources().getIntArray(R.array.a_ads_widths);
        }
        if (mHeights == null) {
            mHeights = context.getResources().getIntArray(R.array.a_ads_heights);
        }
        if (mOrientations == null) {
            mOrientations = context.getResources().getIntArray(R.array.a_ads_orientation);
        }
    }

    /**
     * Acts only when the given activity differs from the bound one, so calling it again from the
     * same activity is harmless. A new activity gets a fresh lifecycle observer, a reset tracker
     * view and, if an ad was wanted, a new showAd.
     */
    public static void setActivity(Activity activity) {

        if (mActivity == null || mActivity.get() == null || mActivity.get().equals(activity) == false) {

            mActivity = new WeakReference<>(activity);
            // The observer of the previous activity is replaced, so each move runs its checks once.
            if (mLifecycleObserver != null) {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(mLifecycleObserver);
            }
            mLifecycleObserver = new LifecycleObserver() {

                @SuppressWarnings("WeakerAccess")
                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                protected void onMoveToForeground() {

                    // app moved to foreground
                    if (hasCredentials()) {
                        // Back in the foreground, a logged-in user's status is refreshed (and the
                        // banner reshown) via updateLoginProgress; otherwise login prompts the
                        // user to sign in through the companion app.
                        updateLoginProgress();
                    } else {
                        login();
                    }
                    mMovedToBackground = false;
                    // resumeAds runs after the background flag is cleared, because showAd returns
                    // at once while mMovedToBackground is set.
                    resumeAds();
                }

                @SuppressWarnings("WeakerAccess")
                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                protected void onMoveToBackground() {

                    // app moved to background
                    mMovedToBackground = true;
                    // Cancels the pending ad timer so no banner is loaded or rewarded while the
                    // app is not visible.
                    pauseAds();
                }
                //Listen to Lifecycle events in ProcessLifecycleOwner and notify the AdHelper accordingly
            };
            ProcessLifecycleOwner.get().getLifecycle().addObserver(mLifecycleObserver);
            // Views made in an earlier activity stay there; showAd makes them anew in this one.
            if (mLayout != null && mLayout.getContext() != activity) {
                mLayout = null;
                mBannerAdView = null;
            }
            mActivityTrackerView = null;
            // A layout ID passed to setLayout before any activity was bound is looked up now in
            // the new activity.
            if (mLayoutId != -1) {
                mLayout = activity.findViewById(mLayoutId);
                mLayoutId = -1;
            }
            if (mShouldShowAd) {
                showAd();
            }
        }
    }

    /**
     * Picks the A-Ads unit that best fits the screen for the current orientation, scales it to
     * full screen width, and loads it in a hidden WebView that becomes the banner only after a
     * page finishes without error. At least one entry must match the current orientation, since
     * bestIndex would otherwise stay -1.
     */
    private static void showAAdsBanner() {

        // 1 IN LANDSCAPE, 0 IN PORTRAIT, AS USED BY THE ORIENTATION ARRAY
        int orientation =
            mActivity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                1 : 0;

        Point screenSize = new Point();
        mActivity.get().getWindowManager().getDefaultDisplay().getSize(screenSize);

        float density = mActivity.get().getResources().getDisplayMetrics().density;
        int bestIndex = -1;
        if (orientation == 0) {

            // START FROM LAST ITEM OF ARRAY AND GO BACK AS WE WANT LARGEST BANNER THAT FITS
            // IF NONE FITS, THE SMALLEST IS TAKEN
            for (int i = mWidths.length - 1; i >= 0; i--) {
                if (mOrientations[i] != orientation) {
                    continue;
                }
                bestIndex = i;
                if ((mWidths[i] * density) <= screenSize.x) {
                    break;
                }
            }
        } else {
            // In landscape the array is walked forwards. Each landscape entry that fits is taken,
            // up to the first one that is too wide; if even the first is too wide, it is taken.
            for (int i = 0; i < mWidths.length; i++) {
                if (mOrientations[i] != orientation) {
                    continue;
                }
                if (bestIndex < 0 || mWidths[i] * density <= screenSize.x) {
                    bestIndex = i;
                } else {
                    break;
                }
            }
        }
        String unit = mUnits[bestIndex];
        int requiredWidth = mWidths[bestIndex];
        int requiredHeight = mHeights[bestIndex];
        // Scales from the banner's CSS width to the full screen width in physical pixels, e.g. a
        // 1080 px screen and a 468 x 60 banner give ratio 2.3077, a view height of round(138.46) =
        // 138 px and an initial scale of 230 percent.
        float ratio = (float) screenSize.x / requiredWidth;
        int newHeight = Math.round(requiredHeight * ratio);

        WebView webView = new WebView(mActivity.get());
        // The view starts transparent and GONE, so a failed or empty page never becomes visible;
        // onPageFinished shows it only on success.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVisibility(View.GONE);
        webView.setScrollbarFadingEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The view is added before its layout params are read, because the parent assigns them on
        // addView and an unattached view has none.
        mLayout.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.LOW);
        webSettings.setJavaScriptEnabled(true);
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        layoutParams.height = newHeight;
        webView.setInitialScale((int) Math.floor(ratio * 100));
        webView.setWebViewClient(new WebViewClient() {

            // Set by any of the error callbacks below; onPageFinished reads it to tell a real load
            // from a page that finished after an error.
            Boolean failedToLoad = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Taps inside the banner that open an http or https page leave the WebView and go
                // to whatever app handles the URL; other schemes stay in the WebView.
                if (url != null && url.matches("^https?://.*$")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // THIS MAY ALSO BE CALLED WITHOUT A CONNECTION, SO WE NEED TO CHECK NETWORK AVAILABILITY
                if (isNetworkAvailable() == true && failedToLoad == false) {
                    Log.d(TAG, "Ad impression");

                    mAdLoaded = true;
                    view.setVisibility(View.VISIBLE);
                    rewardBannerAd(AADS_BANNER);

                    // The first successful page, or a new one replacing an older banner, becomes
                    // mBannerAdView. The old view is removed 100 ms later on the UI thread, so the
                    // new banner is already visible, and mIsShowingAd is released only after that
                    // swap.
                    if (mBannerAdView != view) {
                        if (null != mBannerAdView) {
                            ViewGroup currentBannerAdView = mBannerAdView;
                            Timer temporaryTimer = new Timer();
                            //noinspection MissingPermission
                            temporaryTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (mActivity != null && mActivity.get() != null) {
                                        mActivity.get().runOnUiThread(() -> {
                                            if (mLayout != null) {
                                                mLayout.removeView(currentBannerAdView);
                                            }
                                        });
                                        mIsShowingAd = false;
                                    }
                                }
                            }, 100);
                        } else {
                            mIsShowingAd = false;
                        }
                        // Recorded only after a successful load, so a failing replacement leaves
                        // the previous banner in place.
                        mBannerAdView = view;
                    }
                } else {
                    // A page that failed is dropped, so the next showAd loads a banner again.
                    if (mLayout != null) {
                        mLayout.removeView(view);
                    }
                    mIsShowingAd = false;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                failedToLoad = true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                failedToLoad = true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // Anything that is not http or https (for example the inline data page itself) is
                // left to the WebView's default handling.
                if (url.matches("^https?://.*$") == false) {
                    return super.shouldInterceptRequest(view, url);
                }
                // LOAD THROUGH A NORMAL CONNECTION, GUESSING THE MIME TYPE FROM THE FILE EXTENSION
                try {

                    URL targetUrl = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) targetUrl.openConnection();
                    String encoding = "UTF-8";
                    // The MIME type comes from the extension only when the last dot follows the
                    // last slash, e.g. a path ending in a/b.png gives png, while a path ending in
                    // a slash keeps text/html.
                    int lastCharacterIndexOfDot = url.lastIndexOf('.');
                    int lastCharacterIndexOfSlash = url.lastIndexOf('/');
                    String mimeType = "text/html";
                    if (lastCharacterIndexOfDot > lastCharacterIndexOfSlash) {
                        String extension = url.substring(lastCharacterIndexOfDot + 1);
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    // This method runs on a WebView worker thread, so opening the stream here
                    // blocks that thread, not the UI; every such response is labelled UTF-8.
                    return new WebResourceResponse(mimeType, encoding, urlConnection.getInputStream());
                } catch (Exception e) {
                    failedToLoad = true;
                }
                // After a failure the flag is set and null is returned, which lets the WebView
                // attempt the request itself; the page will still be treated as failed.
                return null;
            }
        });

        // The page holds one iframe at the banner's native CSS size, centred with no margins; the
        // initial scale set above stretches it to the screen width.
        String baseCode = "";
        baseCode +=
            "<html>" +
                "<head>" +
                "<style type='text/css'>" +
                "body { margin: 0; background-color: transparent; } " +
                "iframe { display:block; margin: 0 auto; background-color: transparent; }" +
                "</style>" +
                "</head>" +
                "<body>";
        baseCode += "<iframe data-aa='" + unit + "' src='https://ad.a-ads.com/" + unit + "?size=" +
            requiredWidth + "x" + requiredHeight + "' scrolling='no' style='" +
            "width:" + requiredWidth + "px; height:" + requiredHeight + "px; border:0px; padding:0; overflow:hidden' allowtransparency='true'></iframe>";
        baseCode += "</body></html>";

        webView.loadData(baseCode, "text/html", null);
    }

    /**
     * A single request object is shared by banner and interstitial loads; the failure paths set it
     * to null so the next load builds a new one.
     */
    private static void setupAdMobRequest() {

        mAdMobAdRequest = new AdRequest.Builder().build();
    }

    /**
     * Without an AdMob unit ID this only switches the type to AppLovin and returns; the next
     * showAd call then uses the new type. An existing AdView is only made visible again, since the
     * AdMob view refreshes on its own and is not reloaded here.
     */
    private static void showAdMobBanner() {

        if (mAdMobBannerUnitId == null || mAdMobBannerUnitId.isEmpty() == true) {
            useAppLovinBannerAd();
            return;
        }
        if (mAdMobAdRequest == null) {
            setupAdMobRequest();
        }
        if ((mBannerAdView instanceof AdView) == false) {
            AdView adView = new AdView(mActivity.get());
            adView.setAdUnitId(mAdMobBannerUnitId);
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "Ad impression");

                    // The impression is counted when an ad loads, and the reward request goes out
                    // before the in-flight guard is released.
                    mAdLoaded = true;
                    rewardBannerAd(ADMOB_BANNER);
                    mIsShowingAd = false;
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    // On failure the banner source is demoted, the failed view and the shared
                    // request are dropped, and showAd is called again at once so the next source
                    // is tried. The in-flight guard is cleared first because showAd would
                    // otherwise return.
                    useAppLovinBannerAd();
                    mIsShowingAd = false;

                    // REMOVE BANNER AD VIEW IF IT EXISTS
                    if (mBannerAdView != null) {
                        mLayout.removeView(mBannerAdView);
                        mBannerAdView = null;
                    }
                    if (mAdMobAdRequest != null) {
                        mAdMobAdRequest = null;
                    }
                    showAd();
                }
            });
            adView.setAdSize(AdSize.SMART_BANNER);
            mLayout.addView(adView);
            adView.loadAd(mAdMobAdRequest);
            mBannerAdView = adView;
        } else {
            if (mBannerAdView.getVisibility() != View.VISIBLE) {
                mBannerAdView.setVisibility(View.VISIBLE);
            }
            mIsShowingAd = false;
        }
    }

    /**
     * Loads an interstitial in advance for the current source so that showInterstitialAd can show
     * it at once. Each successful close reloads the next one while a network is present.
     */
    public static void prepareInterstitial() {

        switch (mInterstitialType) {
            case ADMOB:
                prepareAdMobInterstitial();
                break;
            case APPLOVIN:
            default:
                prepareAppLovinInterstitial();
                break;
        }
    }

    private static void prepareAdMobInterstitial() {

        // Without a unit ID the type is switched before the recursive call, so the second call
        // takes the AppLovin branch and cannot loop.
        if (mAdMobInterstitialUnitId == null || mAdMobInterstitialUnitId.isEmpty() == true) {
            useAppLovinInterstitialAd();
            prepareInterstitial();
            return;
        }
        if (mAdMobAdRequest == null) {
            setupAdMobRequest();
        }
        // Only one AdMob interstitial is prepared at a time; onAdClosed clears it so the following
        // prepare builds a new one.
        if ((mAdMobInterstitialAd instanceof InterstitialAd) == false) {
            InterstitialAd interstitialAd = new InterstitialAd(mContext.get());
            interstitialAd.setAdUnitId(mAdMobInterstitialUnitId);
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // The banner is paused while the interstitial covers the screen and resumed
                    // when it closes.
                    pauseAds();
                }

                @Override
                public void onAdClosed() {
                    // Cleared before the reward and the reload, so the prepareInterstitial call
                    // below creates a fresh ad instead of keeping the used one.
                    mAdMobInterstitialAd = null;
                    rewardInterstitialAd(ADMOB_INTERSTITIAL);
                    resumeAds();
                    if (isNetworkAvailable()) {
                        prepareInterstitial();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // After a load failure the type is APPLOVIN, so this call prepares an AppLovin
                    // interstitial instead.
                    useAppLovinInterstitialAd();
                    prepareInterstitial();
                }
            });
            interstitialAd.loadAd(mAdMobAdRequest);
            mAdMobInterstitialAd = interstitialAd;
        }
    }

    private static void prepareAppLovinInterstitial() {

        if (mAppLovinSdkKey == null || mAppLovinSdkKey.isEmpty() == true) {
            return;
        }

        // If the SDK's current key differs from the configured one, ignoring case, setupAppLovin
        // initialises it again before use.
        if (mAppLovinSdkKey.equalsIgnoreCase(AppLovinSdk.getInstance(mContext.get()).getSdkKey()) == false) {
            setupAppLovin();
        }

        // The dialog and the ad are loaded separately: adReceived stores the ad, and showing needs
        // both, so a failed load leaves nothing to show until prepare runs again.
        if ((mAppLovinInterstitialAd instanceof AppLovinInterstitialAdDialog) == false) {
            AppLovinInterstitialAdDialog appLovinInterstitialAd =
                AppLovinInterstitialAd.create(AppLovinSdk.getInstance(mContext.get()), mContext.get());
            AppLovinSdk.getInstance(mContext.get().getApplicationContext()).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL,
            new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    Log.d(TAG, "Interstitial Loaded");
                    mAppLovinLoadedAd = appLovinAd;
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    Log.d(TAG, "Interstitial failed to load with error code " + errorCode);
                }
            });
            appLovinInterstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    Log.d(TAG, "Interstitial Displayed");
                    pauseAds();
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    Log.d(TAG, "Interstitial Hidden");
                    // Both are cleared on hide so that the next prepareInterstitial builds a new
                    // dialog and loads a new ad.
                    mAppLovinInterstitialAd = null;
                    mAppLovinLoadedAd = null;
                    rewardInterstitialAd(APPLOVIN_INTERSTITIAL);
                    resumeAds();
                    if (isNetworkAvailable()) {
                        prepareInterstitial();
                    }
                }
            });
            appLovinInterstitialAd.setAdClickListener((ad) -> {
                Log.d(TAG, "Interstitial Clicked");
            });
            appLovinInterstitialAd.setAdVideoPlaybackListener(new AppLovinAdVideoPlaybackListener() {
                @Override
                public void videoPlaybackBegan(AppLovinAd ad) {
                    Log.d(TAG, "Video Started");
                }

                @Override
                public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
                    Log.d(TAG, "Video Ended");
                }
            });
            mAppLovinInterstitialAd = appLovinInterstitialAd;
        }
    }

    /**
     * Without an SDK key the type jumps straight to A-Ads and nothing is loaded in this call. An
     * existing AppLovin view is reused and asked for a new ad on every call.
     */
    private static void showAppLovinBanner() {

        if (mAppLovinSdkKey == null || mAppLovinSdkKey.isEmpty() == true) {
            mBannerType = BannerType.AADS;
            return;
        }

        if (mAppLovinSdkKey.equalsIgnoreCase(AppLovinSdk.getInstance(mContext.get()).getSdkKey()) == false) {
            setupAppLovin();
        }

        if ((mBannerAdView instanceof AppLovinAdView) == false) {

            // Tablets get the leaderboard size and phones the standard banner.
            AppLovinAdSize applovinAdSize = AppLovinAdSize.BANNER;
            if (AppLovinSdkUtils.isTablet(mContext.get())) {
                applovinAdSize = AppLovinAdSize.LEADER;
            }
            AppLovinAdView adView = new AppLovinAdView(applovinAdSize, mContext.get());

            adView.setAdLoadListener(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    Log.i(TAG, "Banner loaded");
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    Log.i(TAG, "Banner failed to load with error code " + errorCode);

                    // A failed load demotes to A-Ads, drops the view and the shared AdMob request,
                    // and calls showAd again so the web banner is tried at once.
                    useAAdsBannerAd();
                    mIsShowingAd = false;

                    // REMOVE BANNER AD VIEW IF IT EXISTS
                    if (mBannerAdView != null) {
                        mLayout.removeView(mBannerAdView);
                        mBannerAdView = null;
                    }
                    if (mAdMobAdRequest != null) {
                        mAdMobAdRequest = null;
                    }
                    showAd();
                }
            });
            adView.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    Log.i(TAG, "Banner Displayed");

                    Log.d(TAG, "Ad impression");
                    // Unlike AdMob, the impression here is counted when the ad is displayed, not
                    // when it is received.
                    mAdLoaded = true;
                    rewardBannerAd(APPLOVIN_BANNER);
                    mIsShowingAd = false;
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    Log.i(TAG, "Banner Hidden");
                }
            });
            adView.setAdClickListener((appLovinAd) -> {
                Log.i(TAG, "Banner Clicked");
            });
            adView.setAdViewEventListener(new AppLovinAdViewEventListener() {
                @Override
                public void adOpenedFullscreen(AppLovinAd appLovinAd, AppLovinAdView appLovinAdView) {
                    Log.i(TAG, "Banner opened fullscreen");
                }

                @Override
                public void adClosedFullscreen(AppLovinAd appLovinAd, AppLovinAdView appLovinAdView) {
                    Log.i(TAG, "Banner closed fullscreen");
                }

                @Override
                public void adLeftApplication(AppLovinAd appLovinAd, AppLovinAdView appLovinAdView) {
                    Log.i(TAG, "Banner left application");
                }

                @Override
                public void adFailedToDisplay(AppLovinAd appLovinAd, AppLovinAdView appLovinAdView, AppLovinAdViewDisplayErrorCode appLovinAdViewDisplayErrorCode) {
                    Log.i(TAG, "Banner failed to display with error code " + appLovinAdViewDisplayErrorCode);
                }
            });

            mLayout.addView(adView);
            adView.loadNextAd();
            mBannerAdView = adView;
        } else {
            if (mBannerAdView.getVisibility() != View.VISIBLE) {
                mBannerAdView.setVisibility(View.VISIBLE);
            }
            ((AppLovinAdView) mBannerAdView).loadNextAd();
        }
    }

    /**
     * The user identifier given to the SDK is the host's package name, not the user ID from the
     * preferences.
     */
    private static void setupAppLovin() {

        AppLovinSdk.getInstance(mContext.get()).initializeSdk(configuration -> {});
        AppLovinSdk.getInstance(mContext.get()).setUserIdentifier(mContext.get().getApplicationContext().getPackageName());
    }

    /**
     * time is an absolute epoch-millisecond moment, not a delay; a moment already in the past
     * makes the task run at once. Any pending schedule is cancelled first, so at most one timer is
     * waiting.
     */
    private static void scheduleAd(long time) {

        if (mAdTimer != null) {
            mAdTimer.cancel();
        }
        mAdTimer = new Timer();
        //noinspection MissingPermission
        mAdTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs off the UI thread. It re-checks mShouldShowAd so that a hideAd
                // issued in the meantime still wins. The reference is cleared first, so a timer
                // that the posted showAd schedules stays known.
                mAdTimer = null;
                if (mShouldShowAd && mActivity != null && mActivity.get() != null) {
                    mActivity.get().runOnUiThread(() -> showAd());
                }
            }
        }, new Date(time));
    }

    /**
     * The three helpers below demote only from the expected state and nothing sets a type back, so
     * a demotion lasts for the rest of the process.
     */
    private static void useAppLovinBannerAd() {

        if (mBannerType == BannerType.ADMOB) {
            mBannerType = BannerType.APPLOVIN;
        }
    }

    private static void useAAdsBannerAd() {

        if (mBannerType == BannerType.APPLOVIN) {
            mBannerType = BannerType.AADS;
        }
    }

    private static void useAppLovinInterstitialAd() {

        if (mInterstitialType == InterstitialType.ADMOB) {
            mInterstitialType = InterstitialType.APPLOVIN;
        }
    }

    /**
     * Without a bound activity the ID is kept for setActivity; otherwise the view is looked up now
     * and the other overload applies it.
     */
    public static void setLayout(@IdRes int layoutId) {

        if (mActivity == null || mActivity.get() == null) {
            mLayoutId = layoutId;
        } else {
            setLayout((FrameLayout) mActivity.get().findViewById(layoutId));
        }
    }

    /**
     * A layout supplied here replaces any container built by showAd; the banner is requested again
     * at once if an ad is wanted.
     */
    public static void setLayout(FrameLayout layout) {

        mLayout = layout;
        if (mShouldShowAd) {
            showAd();
        }
    }

    public static void setAdImpressionListener(AdImpressionListener adImpressionListener) {

        mAdImpressionListener = adImpressionListener;
    }

    public static void setAdMobBannerUnitId(String bannerUnitId) {

        mAdMobBannerUnitId = bannerUnitId;
    }

    public static void setAdMobInterstitialUnitId(String interstitialUnitId) {

        mAdMobInterstitialUnitId = interstitialUnitId;
    }

    public static void setAppLovinSdkKey(String sdkKey) {

        mAppLovinSdkKey = sdkKey;
    }

    /**
     * Records the wish to show a banner, then loads one only when an activity, network,
     * credentials, an active user and a listener are present and no reward is in flight. During a
     * reward cooldown it reshows any loaded banner and waits for the cooldown to end. The first
     * successful call also installs the touch tracker and the inactivity timer.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void showAd() {

        // Set before the checks so that a later foreground, touch, timer or setLayout call can
        // retry when the blocking condition is gone.
        mShouldShowAd = true;
        if (mActivity == null || mActivity.get() == null || isNetworkAvailable() == false || hasCredentials() == false ||
            mIsUserActive == false || mAdImpressionListener == null || mRewardingBannerAd == true || mMovedToBackground == true) {
            return;
        }

        // If the timestamp cannot be read the value stays 0, which treats the reward as available
        // now.
        long nextBannerRewardAvailability = 0;
        try {
            nextBannerRewardAvailability = getNextRewardTimestampBanner();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        if (System.currentTimeMillis() < nextBannerRewardAvailability) {
            if (mBannerAdView != null && mAdLoaded == true) {
                mBannerAdView.setVisibility(View.VISIBLE);
                // This resends a reward only when the last request for this banner failed, since a
                // success sets mBannerAdRewarded and blocks a second one.
                rewardBannerAd();
            }
            // The timer posts showAd at the end of the cooldown, which then loads a fresh banner.
            scheduleAd(nextBannerRewardAvailability);
            return;
        }

        if(mIsShowingAd == true) {
            return;
        }
        mIsShowingAd = true;
        mBannerAdRewarded = false;
        mAdLoaded = false;

        // Without a given layout, a RelativeLayout is added to the activity content and a
        // FrameLayout aligned to its bottom becomes the banner container.
        if (mLayout == null) {

            //noinspection ConstantConditions
            RelativeLayout relativeLayout = new RelativeLayout(mActivity.get());
            ((FrameLayout) mActivity.get().findViewById(android.R.id.content)).addView(relativeLayout);
            mLayout = new FrameLayout(mActivity.get());
            relativeLayout.addView(mLayout);
            ((RelativeLayout.LayoutParams) mLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        switch (mBannerType) {
            case ADMOB:
                showAdMobBanner();
                break;
            case APPLOVIN:
                showAppLovinBanner();
                break;
            case AADS:
            default:
                showAAdsBanner();
                break;
        }

        // The tracker is added to the content frame after the banner container, so it sits on top
        // and sees each touch first. Returning false lets the touch pass to the views below;
        // returning true swallows it.
        if (mActivityTrackerView == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            //noinspection ConstantConditions
            mActivityTrackerView = new View(mActivity.get());
            ((FrameLayout) mActivity.get().findViewById(android.R.id.content)).addView(mActivityTrackerView, layoutParams);
            //noinspection Convert2Lambda
            mActivityTrackerView.setOnTouchListener((view, motionEvent) -> {

                // Every touch anywhere restarts the one-minute inactivity countdown and marks the
                // user active before showAd is retried.
                startInactivityTimer();
                mIsUserActive = true;
                if (mShouldShowAd) {
                    showAd();
                }
                if (mActivityTrackerView != null && mBannerAdView != null && mBannerAdView.getVisibility() == View.VISIBLE) {
                    Rect viewRect = new Rect();
                    mBannerAdView.getGlobalVisibleRect(viewRect);

                    Rect trackerRect = new Rect();
                    mActivityTrackerView.getGlobalVisibleRect(trackerRect);
                    // Touch coordinates are relative to the tracker, so its top-left corner is
                    // added to compare with the banner's screen rectangle, e.g. a touch at (100,
                    // 50) on a tracker at (0, 210) tests the point (100, 260).
                    if (viewRect
                        .contains(((int) motionEvent.getX() + trackerRect.left), ((int) motionEvent.getY() + trackerRect.top))) {
                        long now = System.currentTimeMillis();
                        try {
                            if (now <= mSharedPreferences.getLong(INTERACTION_TIMESTAMP, 0)) {

                                // DO NOT TRIGGER CLICK IF IN CLICK COOLDOWN TIME
                                return true;
                            }
                            // The first tap after the window ends passes through and starts a new
                            // ten-minute window; commit writes synchronously so the next tap sees
                            // it.
                            mSharedPreferences.edit().putLong(INTERACTION_TIMESTAMP, now + INTERACTION_COOLDOWN_TIME).commit();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            // If the preferences cannot be read or written, the tap is swallowed
                            // instead of letting it through.
                            return true;
                        }
                    }
                }
                return false;
            });

            // INACTIVITY TIMER
            startInactivityTimer();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public static void showInterstitialAd() {

        // Unlike showAd, this returns if reading the timestamp fails.
        if (mActivity == null || mActivity.get() == null || isNetworkAvailable() == false || hasCredentials() == false ||
            mIsUserActive == false || mAdImpressionListener == null || mRewardingInterstitialAd == true || mMovedToBackground == true) {
            return;
        }

        long nextInterstitialRewardAvailability = 0;
        try {
            nextInterstitialRewardAvailability = getNextRewardTimestampInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return;
        }
        if (System.currentTimeMillis() < nextInterstitialRewardAvailability) {
            return;
        }

        // Cleared so the interstitial about to be shown can earn one reward when it closes.
        mInterstitialAdRewarded = false;

        switch (mInterstitialType) {
            case ADMOB:
                showAdMobInterstitialAd();
                break;
            case APPLOVIN:
            default:
                showAppLovinInterstitialAd();
                break;
        }
    }

    /**
     * Without a unit ID the type is switched and showInterstitialAd runs again with the AppLovin
     * source. An ad that has not finished loading is not shown.
     */
    private static void showAdMobInterstitialAd() {

        if (mAdMobInterstitialUnitId == null || mAdMobInterstitialUnitId.isEmpty() == true) {
            useAppLovinInterstitialAd();
            showInterstitialAd();
            return;
        }

        if ((mAdMobInterstitialAd instanceof InterstitialAd) == false) {
            return;
        }
        if (mAdMobInterstitialAd.isLoaded()) {
            mAdMobInterstitialAd.show();
        } else {
            if (isNetworkAvailable()) {
                prepareInterstitial();
            }
        }
    }

    /**
     * Shows only when both the dialog and a received ad are present; otherwise it asks for a new
     * prepare while a network is available.
     */
    private static void showAppLovinInterstitialAd() {

        if (mAppLovinSdkKey == null || mAppLovinSdkKey.isEmpty() == true) {
            return;
        }

        if (mAppLovinInterstitialAd != null && mAppLovinLoadedAd != null) {
            mAppLovinInterstitialAd.showAndRender(mAppLovinLoadedAd);
        } else {
            if (isNetworkAvailable()) {
                prepareInterstitial();
            }
        }
    }

    /**
     * One minute (60000 ms) without a touch on the tracker marks the user inactive and pauses ads;
     * each call cancels the previous countdown so only the latest touch counts.
     */
    private static void startInactivityTimer() {

        if (mUserInactiveTimer != null) {
            mUserInactiveTimer.cancel();
        }
        mUserInactiveTimer = new Timer();
        //noinspection MissingPermission
        mUserInactiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                Log.w(TAG, "User is inactive");
                mUserInactiveTimer = null;
                mIsUserActive = false;
                // This runs on the timer thread; pauseAds posts its view change to the UI thread.
                pauseAds();
            }
        }, 60000);
    }

    /**
     * True only while a banner view exists and is VISIBLE; a banner that is loaded but paused or
     * hidden counts as not visible.
     */
    public static boolean isAdVisible() {

        return mBannerAdView != null && mBannerAdView.getVisibility() == View.VISIBLE;
    }

    private static String getUserId() {

        return mSharedPreferences.getString(ID, "");
    }

    private static String getRewardsToken() {

        return mSharedPreferences.getString(REWARDS_TOKEN, "");
    }

    /**
     * Rewards the banner still on screen using the source recorded by the last reward request.
     */
    private static void rewardBannerAd() {

        rewardBannerAd(mCurrentAdBannerType);
    }

    /**
     * Sends one reward request per banner load and, on either outcome, stores the next allowed
     * time and schedules showAd for it. Nothing is sent after finishActivityTracker, because
     * mSubscriptions is then null.
     */
    private static void rewardBannerAd(int adType) {

        if (mBannerAdRewarded == false && mSubscriptions != null) {
            mRewardingBannerAd = true;

            mCurrentAdBannerType = adType;
            final Reward reward = new Reward();
            reward.setType(adType);
            // The request runs on the IO scheduler and its result is delivered on the main thread,
            // so the callbacks can touch views and the listener.
            mSubscriptions.add(NetworkUtil.getRetrofit(getRewardsToken()).rewardUser(getUserId(), reward)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    mBannerAdRewarded = true;
                    // Defaults to one minute. A server reply of amount 50 and cooldown_time 300000
                    // reports 50 to the listener and sets the next reward five minutes from now.
                    long cooldownTime = System.currentTimeMillis() + 60000;
                    try {
                        // If the amount cannot be parsed, the cooldown parse below is skipped too
                        // and the one-minute default is kept.
                        mAdImpressionListener.onAdImpression(Integer.parseInt(response.getData().get(AMOUNT)));
                        long cooldownTimeInMilliseconds = Long.parseLong(response.getData().get(COOLDOWN_TIME));
                        cooldownTime = System.currentTimeMillis() + cooldownTimeInMilliseconds;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    setNextRewardTimestampBanner(cooldownTime);
                    scheduleAd(cooldownTime);
                    // Cleared last, after the timestamp is stored and the timer set, so showAd
                    // stays blocked until the new cooldown is in place.
                    mRewardingBannerAd = false;
                }, throwable -> {
                // Errors also default to one minute. For an HTTP error whose body has code 1002,
                // the data field is used as the absolute next timestamp, not as an offset.
                long cooldownTime = System.currentTimeMillis() + 60000;
                if (throwable instanceof HttpException) {
                    Gson gson = new GsonBuilder().create();
                    try {
                        Response tokenResponse = gson.fromJson(((HttpException) throwable).response().errorBody().string(), Response.class);
                        if (tokenResponse.getCode().equals("1002")) {
                            cooldownTime = Long.parseLong(tokenResponse.getStringData());
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Crashlytics.logException(e1);
                    }
                }
                setNextRewardTimestampBanner(cooldownTime);
                scheduleAd(cooldownTime);
                mRewardingBannerAd = false;
            }));
        }
    }

    /**
     * Same flow as the banner reward with a two-minute (120000 ms) default, except that no timer
     * is set, since an interstitial is shown only when the caller asks.
     */
    private static void rewardInterstitialAd(int adType) {

        if (mInterstitialAdRewarded == false && mSubscriptions != null) {
            mRewardingInterstitialAd = true;

            final Reward reward = new Reward();
            reward.setType(adType);
            mSubscriptions.add(NetworkUtil.getRetrofit(getRewardsToken()).rewardUser(getUserId(), reward)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    mInterstitialAdRewarded = true;
                    long cooldownTime = System.currentTimeMillis() + 120000;
                    try {
                        mAdImpressionListener.onAdImpression(Integer.parseInt(response.getData().get(AMOUNT)));
                        long cooldownTimeInMilliseconds = Long.parseLong(response.getData().get(COOLDOWN_TIME));
                        cooldownTime = System.currentTimeMillis() + cooldownTimeInMilliseconds;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    setNextRewardTimestampInterstitial(cooldownTime);
                    mRewardingInterstitialAd = false;
                }, throwable -> {
                long cooldownTime = System.currentTimeMillis() + 120000;
                if (throwable instanceof HttpException) {
                    Gson gson = new GsonBuilder().create();
                    try {
                        Response tokenResponse = gson.fromJson(((HttpException) throwable).response().errorBody().string(), Response.class);
                        if (tokenResponse.getCode().equals("1002")) {
                            cooldownTime = Long.parseLong(tokenResponse.getStringData());
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Crashlytics.logException(e1);
                    }
                }
                setNextRewardTimestampInterstitial(cooldownTime);
                mRewardingInterstitialAd = false;
            }));
        }
    }

    /**
     * Only hides the banner and cancels the pending reload; the view stays in the layout, so a
     * later showAd can show it again or reuse it.
     */
    public static void hideAd() {

        mShouldShowAd = false;

        if (mAdTimer != null) {
            mAdTimer.cancel();
            mAdTimer = null;
        }
        if (mBannerAdView != null) {
            mBannerAdView.setVisibility(View.GONE);
        }
    }

    public static void setNextRewardTimestampBanner(long nextRewardTimeStamp) {

        // commit writes synchronously, so an immediate read by showAd sees the new cooldown.
        mSharedPreferences.edit().putLong(NEXT_REWARD_TIMESTAMP, nextRewardTimeStamp).commit();
    }

    public static long getNextRewardTimestampBanner() {

        return mSharedPreferences.getLong(NEXT_REWARD_TIMESTAMP, 0);
    }

    public static void setNextRewardTimestampInterstitial(long nextRewardTimeStamp) {

        mSharedPreferences.edit().putLong(NEXT_REWARD_TIMESTAMP_INTERSTITIAL, nextRewardTimeStamp).commit();
    }

    public static long getNextRewardTimestampInterstitial() {

        return mSharedPreferences.getLong(NEXT_REWARD_TIMESTAMP_INTERSTITIAL, 0);
    }

    public static boolean isNetworkAvailable() {

        // Any active network counts, whether or not it reaches the internet.
        return mActivity != null && ((ConnectivityManager) mActivity.get().getSystemService( // sometimes mActivity may be null
            Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    /**
     * Drops the activity, context, listener and views and cancels timers and in-flight requests.
     * After this, reward and login requests are skipped until init creates the subscriptions
     * again.
     */
    public static void finishActivityTracker() {

        mContext = null;
        mActivity = null;

        if (mSubscriptions.isUnsubscribed() == true || mSubscriptions.hasSubscriptions() == true) {
            mSubscriptions.unsubscribe();
        }
        mSubscriptions = null;

        mAdImpressionListener = null;

        mBannerAdView = null;

        mLayout = null;

        if (mAdTimer != null) {
            mAdTimer.cancel();
            mAdTimer = null;
        }

        mActivityTrackerView = null;
        if (mUserInactiveTimer != null) {
            mUserInactiveTimer.cancel();
            mUserInactiveTimer = null;
        }
    }

    /**
     * Shows one of three dialogs depending on the companion app: not installed (offer the store),
     * older than version 2.1 as judged by Settings.compareVersions (offer an update), or installed
     * (offer login). Login opens the app's deep link with request code 1001 and leaves a progress
     * dialog up for updateLoginProgress to dismiss.
     */
    private static void login() {

        if (mActivity == null || mActivity.get() == null ||
                mActivity.get().isFinishing() == true || mActivity.get().isDestroyed() == true) {
            return;
        }
        PackageManager packageManager = mActivity.get().getPackageManager();
        try {
            if (Settings.compareVersions(packageManager.getPackageInfo(GETNIM_PACKAGE_NAME, 0).versionName,
                "2.1") < 0) {
                new AlertDialog.Builder(new ContextThemeWrapper(mActivity.get(),
                    android.R.style.Theme_DeviceDefault_Light))
                    .setMessage(String.format(mActivity.get().getResources().getString(R.string.newer_getnim_version_needed),
                        "2.1"))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        if (mActivity != null && mActivity.get() != null) {
                            openStore(mActivity.get(), GETNIM_PACKAGE_NAME);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setOnCancelListener(dialog -> dialog.dismiss())
                    .create()
                    .show();
            } else {
                new AlertDialog.Builder(new ContextThemeWrapper(mActivity.get(),
                    android.R.style.Theme_DeviceDefault_Light))
                    .setMessage(mActivity.get().getResources().getString(R.string.need_to_be_logged_in))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        if (mActivity != null && mActivity.get() != null) {
                            if (mProgress == null) {
                                //noinspection ConstantConditions
                                mProgress = new ProgressDialog(new ContextThemeWrapper(mActivity.get(),
                                    android.R.style.Theme_DeviceDefault_Light));
                                mProgress.setMessage(mActivity.get().getResources().getString(R.string.retrieving_data));
                                mProgress.show();
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("getnimapp://login/"));
                            // The result arrives in the host activity's onActivityResult with
                            // request code 1001.
                            mActivity.get().startActivityForResult(intent, 1001);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setOnCancelListener(dialog -> dialog.dismiss())
                    .create()
                    .show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            //noinspection ConstantConditions
            new AlertDialog.Builder(mActivity.get(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(mActivity.get().getResources().getString(R.string.need_getnim))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (mActivity != null && mActivity.get() != null) {
                        openStore(mActivity.get(), GETNIM_PACKAGE_NAME);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setOnCancelListener(dialog -> dialog.dismiss())
                .create()
                .show();
        }
    }

    /**
     * Compares the host app's version name with the one fetched by Settings.getPackageSettings and
     * offers the store page when the installed one is older. The flag is set in the callback, so a
     * second call before the first answer queries again.
     */
    public static void checkPackageVersion(final Context context) {

        if (mHasLatestAvailableVersion == false) {
            Settings.getPackageSettings(context, result -> {

                mHasLatestAvailableVersion = true;
                try {
                    if (Settings.compareVersions(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName, result) < 0) {
                        new android.support.v7.app.AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.please_update_app))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                                openStore(context, context.getPackageName());
                            })
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                            .setOnCancelListener(dialog -> dialog.dismiss())
                            .create()
                            .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Reshows the banner if one is wanted, then confirms the login. Inside the companion app
     * itself, with no progress dialog open, it only shows the tap notice. Elsewhere it fetches the
     * user's email once per process, shows a checkmark with that email for two seconds, and on
     * failure offers to log in again.
     */
    public static void updateLoginProgress() {

        if (mActivity == null ||mActivity.get() == null || mSubscriptions == null) {
            return;
        }
        if (mShouldShowAd) {
            showAd();
        }
        // Inside the companion app the user is taken as logged in, so only the do-not-tap notice
        // may appear.
        if (mProgress == null && mActivity.get().getApplicationContext().getPackageName().equals(GETNIM_PACKAGE_NAME)) {
            if (mActivity.get().getSharedPreferences(mActivity.get().getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(SHOW_DO_NOT_TAP_ADS, true)) {
                showDoNotTapAds();
            }
            return;
        }
        if (mIsValidUser == false) {
            mSubscriptions.add(NetworkUtil.getRetrofit(getRewardsToken()).getEmail(getUserId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(email -> {
                  mIsValidUser = true;
                  try {
                      TypedArray ta = (new ContextThemeWrapper(mActivity.get(),
                          android.R.style.Theme_DeviceDefault_Light)).obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
                      // The theme's accent color tints the checkmark; 0 is used when the attribute
                      // is missing.
                      int color = ta.getColor(0, 0);

                      ta.recycle();
                      Drawable checkmark = mActivity.get().getResources().getDrawable(R.drawable.checkmark);
                      checkmark.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                      if (mProgress == null) {
                          mProgress = new ProgressDialog(new ContextThemeWrapper(mActivity.get(),
                              android.R.style.Theme_DeviceDefault_Light));
                          mProgress.show();
                      }

                      ProgressBar spinner = mProgress.findViewById(android.R.id.progress);
                      // The checkmark takes the spinner drawable's bounds so it is drawn at the
                      // same size in its place.
                      checkmark.setBounds(spinner.getIndeterminateDrawable().getBounds());
                      spinner.setIndeterminateDrawable(checkmark);

                      mProgress.setMessage(String.format(mActivity.get().
                          getResources().getString(R.string.logged_in_with_account), email));

                      // The timer task runs off the UI thread; showDoNotTapAds posts its dialog to
                      // the UI thread itself.
                      new Timer().schedule(new TimerTask() {
                          @Override
                          public void run() {
                              if (mProgress != null) {
                                  mProgress.dismiss();
                                  mProgress = null;
                              }
                              if (mActivity.get().getSharedPreferences(mActivity.get().getPackageName(), Context.MODE_PRIVATE)
                                  .getBoolean(SHOW_DO_NOT_TAP_ADS, true)) {
                                  showDoNotTapAds();
                              }
                          }
                      }, 2000);
                  } catch (Exception e1) {
                      e1.printStackTrace();
                      Crashlytics.logException(e1);
                  }
                }, throwable -> {
                if (mProgress != null) {
                    mProgress.dismiss();
                    mProgress = null;
                }
                try {
                    new AlertDialog.Builder(new ContextThemeWrapper(mActivity.get(),
                        android.R.style.Theme_DeviceDefault_Light))
                        .setMessage(mActivity.get().getResources().getString(R.string.could_not_get_user_information))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            // Retrying calls login, which shows the sign-in flow again.
                            login();
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .setOnCancelListener(dialog -> dialog.dismiss())
                        .create()
                        .show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Crashlytics.logException(e1);
                }
            }));
        }
    }

    /**
     * Asks the user not to tap ads for rewards. Pressing OK stores false in the host app's own
     * private preferences so it is not shown again, while cancelling stores nothing, so the notice
     * returns next time.
     */
    private static void showDoNotTapAds() {

        mActivity.get().runOnUiThread(() ->
            new AlertDialog.Builder(new ContextThemeWrapper(mActivity.get(), android.R.style.Theme_DeviceDefault_Light))
            .setMessage(mActivity.get().getResources().getString(R.string.please_dont_tap_ads_for_rewards))
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
                SharedPreferences.Editor sharedPreferencesEditor = mActivity.get().getSharedPreferences(mActivity.get().getPackageName(),
                    Context.MODE_PRIVATE).edit();
                sharedPreferencesEditor.putBoolean(SHOW_DO_NOT_TAP_ADS, false);
                sharedPreferencesEditor.apply();
            })
            .setOnCancelListener(dialog -> dialog.dismiss())
            .create()
            .show());
    }

    /**
     * Needs both a user ID and a rewards token; any error from the remote preference provider
     * counts as not logged in.
     */
    private static boolean hasCredentials() {

        try {
            return getUserId().isEmpty() == false && getRewardsToken().isEmpty() == false;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    private static String MD5(String input) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                sb.append(Integer.toHexString((anArray & 0xff) | 0x100).substring(1, 3));
            }
            return sb.toString().toUpperCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Cancels the pending banner reload; only an AdMob banner is hidden, while other banner views
     * stay as they are. The view change is posted to the UI thread because this is also called
     * from the inactivity timer.
     */
    public static void pauseAds() {

        mIsAdPaused = true;

        if (mAdTimer != null) {
            mAdTimer.cancel();
            mAdTimer = null;
        }
        if (mBannerAdView instanceof AdView) {
            mActivity.get().runOnUiThread(() -> mBannerAdView.setVisibility(View.GONE));
        }
    }

    /**
     * Reloads or reshows the banner only if one is wanted; showAd still applies its own checks.
     */
    public static void resumeAds() {
        if (mShouldShowAd) {
            showAd();
        }

        mIsAdPaused = false;
    }

    /**
     * Tries the store app's market link first and falls back to the store's web page when no app
     * handles the market scheme.
     */
    private static void openStore(Context context, String appPackage) {

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }
}
