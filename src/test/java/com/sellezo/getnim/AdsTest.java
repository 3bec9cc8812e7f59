/*
 * Drives the app's ad and partner features end to end through Phone, each test first signing up
 * through AppTestBase or launching a bare Activity as a partner app. It then checks AdsHelper's
 * reward timestamps, the balance, the banner view in the content tree and the texts of dialogs.
 * The system property stubs.failing names the ad networks that must fail, and the base class
 * clears it after every test. Setting it lets a test force the banner down its fallback order: an
 * AdView, then an AppLovinAdView, then a WebView page. Several tests reach into static state
 * (AdsHelper's timestamps, APIHelper's preferences and its lifecycle-callback instance,
 * ShadowBinder's calling uid), and the one that changes the uid resets it before it ends.
 */
package com.sellezo.getnim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.applovin.adview.AppLovinAdView;
import com.crossbowffs.remotepreferences.RemotePreferences;
import com.getnimapp.getnim.R;
import com.google.android.gms.ads.AdView;
import com.sellezo.getnim.adnim.AdsHelper;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.api.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

/** Surveys, reward banners and interstitials, partner linking, update check. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestBase {

    /**
     * Looks through the top activity's content view for the first view of any of the three banner
     * classes; null means no banner is attached at all.
     */
    private View banner() {
        ViewGroup content = phone.top().findViewById(android.R.id.content);
        return find(content, AdView.class, AppLovinAdView.class, WebView.class);
    }

    /**
     * Pre-order depth-first search: the view itself is matched against every type before any child
     * is visited, so a matching container wins over a matching child, and children are tried in
     * index order.
     */
    @SafeVarargs
    private static View find(View view, Class<? extends View>... types) {
        for (Class<? extends View> type : types) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), types);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Rounds the gap to whole seconds, negative when the timestamp has passed; for example, a
     * timestamp 59 600 ms ahead gives 59.6, which rounds to 60.
     */
    private static long secondsFromNow(long timestamp) {
        return Math.round((timestamp - System.currentTimeMillis()) / 1000.0);
    }

    @Test
    public void surveyCallbacksReachTheEarnScreen() {
        signUpAndIn(true);
        assertEquals(app.getString(R.string.survey_received), phone.text("buttonSurveys"));
        assertTrue(phone.view("buttonSurveys").isEnabled());
    }

    @Test
    public void surveyNotAvailable() {
        // With the survey network failing, the earn screen's survey button must show the
        // not-available text and be disabled.
        System.setProperty("stubs.failing", "pollfish");
        signUpAndIn(true);
        assertEquals(app.getString(R.string.not_available), phone.text("buttonSurveys"));
        assertFalse(phone.view("buttonSurveys").isEnabled());
    }

    @Test
    public void bannerRewardsOnceACooldownAnd1002GivesTheNextTime() {
        // With AdMob failing, the banner is expected to come from AppLovin, the next network in
        // line.
        System.setProperty("stubs.failing", "admob");
        signUpAndIn(true);
        assertTrue(banner() instanceof AppLovinAdView);
        // The reward arrives asynchronously, so the test polls until AdsHelper has recorded a
        // next-reward time.
        assertTrue(phone.until(() -> AdsHelper.getNextRewardTimestampBanner() > 0));
        // The sign-up bonus and at least this banner's reward.
        assertTrue(GetNimApplication.getCurrentBalance() >= 500100);
        // Balances here are integer units where 1.5 NIM is 150000 (see BalanceTest), so 500100
        // above is the 5.00 NIM bonus plus at least 100 units. The next time is kept to compare
        // after the server's 1002 reply.
        long next = AdsHelper.getNextRewardTimestampBanner();
        // The cooldown is expected to be about a minute: more than 50 and at most 60 seconds
        // ahead, which leaves room for the time the reward call took.
        assertTrue(secondsFromNow(next) > 50 && secondsFromNow(next) <= 60);

        // Within the cooldown the banner stays and nothing more is rewarded.
        float balance = GetNimApplication.getCurrentBalance();
        // A second show inside the cooldown must not earn anything, so the balance is compared
        // with a delta of 0.
        AdsHelper.showAd();
        phone.settle();
        assertEquals(balance, GetNimApplication.getCurrentBalance(), 0);

        // A stale local time: the server refuses with 1002 and its own next time.
        AdsHelper.setNextRewardTimestampBanner(0);
        // With the local time zeroed, AdsHelper asks again. The server refuses with 1002 and sends
        // its own next time, which is stored, so the timestamp comes back to within 1000 ms of the
        // earlier one.
        AdsHelper.showAd();
        phone.settle();
        assertEquals(balance, GetNimApplication.getCurrentBalance(), 0);
        assertEquals(next, AdsHelper.getNextRewardTimestampBanner(), 1000);
    }

    @Test
    public void bannerFallsBackToAAdsSizedForTheScreen() {
        // With all three networks failing, no banner is left attached after sign-up.
        System.setProperty("stubs.failing", "admob,applovin,aads");
        signUpAndIn(true);
        // A page that failed is dropped, and the next show loads one again.
        assertEquals(null, banner());
        // Now only A-Ads can succeed, so the next show loads its page in a WebView, which Phone
        // reports finished once it has load data.
        System.setProperty("stubs.failing", "admob,applovin");
        AdsHelper.showAd();
        phone.settle();
        WebView aAds = (WebView) banner();
        // The page's data must ask for a 320x50 banner, the size expected for this test's screen.
        assertTrue(shadowOf(aAds).getLastLoadData().data.contains("size=320x50"));
        assertEquals(View.VISIBLE, aAds.getVisibility());
        // The A-Ads banner is rewarded too: at least 50 units over the 500000-unit bonus.
        assertTrue(phone.until(() -> GetNimApplication.getCurrentBalance() >= 500050));
    }

    @Test
    public void bannerTouchesWithinTheClickCooldownAreHeldBack() {
        signUpAndIn(true);
        View banner = banner();
        assertTrue(banner instanceof AdView);
        ViewGroup content = phone.top().findViewById(android.R.id.content);
        // The content view's last child is taken as the touch tracker laid over the banner. The
        // touch is placed at the banner's centre in the tracker's own coordinates by subtracting
        // the tracker's offset.
        View tracker = content.getChildAt(content.getChildCount() - 1);
        Rect rect = new Rect();
        banner.getGlobalVisibleRect(rect);
        Rect trackerRect = new Rect();
        tracker.getGlobalVisibleRect(trackerRect);
        long time = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN,
                rect.centerX() - trackerRect.left, rect.centerY() - trackerRect.top, 0);

        // The first touch is not consumed, so it would go on to the ad, and an interaction
        // timestamp more than 590 seconds ahead is stored in the app's preferences.
        assertFalse(tracker.dispatchTouchEvent(touch));
        assertTrue(secondsFromNow(APIHelper.getSharedPreferences().getLong(Constants.INTERACTION_TIMESTAMP, 0)) > 590);
        // A second touch inside that cooldown is consumed by the tracker, so it never reaches the
        // ad.
        assertTrue(tracker.dispatchTouchEvent(touch));
    }

    @Test
    public void anotherActivityGetsItsOwnBannerAndReplacesTheObserver() {
        signUpAndIn(true);
        Lifecycle process = ProcessLifecycleOwner.get().getLifecycle();
        // The number of observers on the process lifecycle is taken before a second activity is
        // given to AdsHelper. It must be the same afterwards: the new activity's observer replaces
        // the old one rather than being added.
        int observers = ((LifecycleRegistry) process).getObserverCount();
        Activity other = phone.launch(new Intent().setClassName(app, Activity.class.getName()));
        // Zeroing the banner's next reward time lets the new activity's banner be loaded as a
        // rewarded one.
        AdsHelper.setNextRewardTimestampBanner(0);
        AdsHelper.setActivity(other);
        phone.settle();
        assertEquals(observers, ((LifecycleRegistry) process).getObserverCount());
        assertTrue(banner() instanceof AdView);
    }

    @Test
    public void interstitialWithoutAnActivityIsSkipped() {
        // init followed by finishActivityTracker leaves AdsHelper without an activity; the test
        // passes as long as showInterstitialAd returns without throwing.
        AdsHelper.init(app);
        AdsHelper.finishActivityTracker();
        AdsHelper.showInterstitialAd();
    }

    @Test
    public void interstitialOnTabSwitchIsRewardedOnClose() {
        signUpAndIn(true);
        // The tab switch shows an interstitial; its reward shows up as a next interstitial time
        // more than 110 seconds ahead.
        phone.tap("navigation_balance");
        assertTrue(phone.until(() -> secondsFromNow(AdsHelper.getNextRewardTimestampInterstitial()) > 110));
    }

    /** An activity of a partner app, whose process has AdsHelper but not GetNIM's session guard. */
    private Activity startPartner() throws ReflectiveOperationException {
        // Unregistering APIHelper's singleton from the application's lifecycle callbacks makes
        // later activities run without its session handling, as in another app's process. The
        // field name must match APIHelper's.
        Field guard = APIHelper.class.getDeclaredField("mInstance");
        guard.setAccessible(true);
        app.unregisterActivityLifecycleCallbacks((APIHelper) guard.get(null));
        // A bare Activity plays the partner's screen and is handed to AdsHelper as both context
        // and current activity.
        Activity partner = phone.launch(new Intent().setClassName(app, Activity.class.getName()));
        AdsHelper.init(partner);
        AdsHelper.setActivity(partner);
        phone.settle();
        return partner;
    }

    @Test
    public void partnerAppLinksTheSignedInAccount() throws ReflectiveOperationException {
        Activity partner = startPartner();
        // Without a session, the partner first shows the must-be-logged-in dialog, and its
        // positive button opens LoginActivity.
        assertEquals(app.getString(R.string.need_to_be_logged_in), phone.text("message"));

        phone.tap("button1");
        assertTrue(phone.top() instanceof LoginActivity);
        String email = newEmail();
        submit("btn_register", email, PASSWORD);
        submit("btn_login", email, PASSWORD);
        // Once sign-in finishes, the login screen closes and the partner is on top again.
        assertEquals(partner, phone.top());

        // The partner app comes back to the foreground.
        AdsHelper.updateLoginProgress();
        phone.settle();
        // The progress dialog tells the account, then closes by itself.
        boolean told = false;
        // Every dialog shown so far is scanned, not just the top one, since the progress dialog
        // may already have closed itself.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            told |= dialog instanceof ProgressDialog && hasText(dialog.getWindow().getDecorView(), app.getString(R.string.logged_in_with_account, email));
        }
        assertTrue(told);
        // After 2.5 seconds of real time the progress dialog has closed and the do-not-tap notice
        // is showing.
        phone.waitSeconds(2.5);
        assertEquals(app.getString(R.string.please_dont_tap_ads_for_rewards), phone.text("message"));
    }

    /**
     * Depth-first search for a TextView whose text equals the given one exactly. The loop
     * condition doubles as the ViewGroup test, so leaves never enter the loop.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void olderMainAppAsksForAnUpdate() throws ReflectiveOperationException {
        // The installed main app reports version 2.0, below the 2.1 the partner side asks for, so
        // the update message names 2.1.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        startPartner();
        assertEquals(app.getString(R.string.newer_getnim_version_needed, "2.1"), phone.text("message"));
    }

    @Test
    public void preferencesAreSharedOnlyWithListedSignatures() {
        signUpAndIn(true);
        install("com.partner.app", 10001, "partner-app-certificate");
        install("com.other.app", 10002, "other-certificate");
        // Reads the main app's preferences through the RemotePreferences provider; the last
        // argument, strict mode, makes refused access throw instead of returning the default.
        RemotePreferences shared = new RemotePreferences(app, "com.getnimapp.getnim.preferences", Constants.GETNIM_API_PREFERENCES, true);

        // Calls now seem to come from uid 10001, mapped to the partner package. It may read the id
        // and rewards token and write the next reward time, but not read the session token or
        // overwrite the id.
        ShadowBinder.setCallingUid(10001);
        assertEquals(APIHelper.getUserId(), shared.getString(Constants.ID, ""));
        assertFalse(shared.getString(Constants.REWARDS_TOKEN, "").isEmpty());
        assertRefused(() -> shared.getString(Constants.TOKEN, ""));
        assertTrue(shared.edit().putLong(Constants.NEXT_REWARD_TIMESTAMP, 5).commit());
        assertRefused(() -> shared.edit().putString(Constants.ID, "other").commit());

        // Uid 10002 belongs to a package with another certificate and is refused even the id.
        ShadowBinder.setCallingUid(10002);
        assertRefused(() -> shared.getString(Constants.ID, ""));
        // Back under the test's own uid, the partner's write of 5 is visible and the session token
        // can be read.
        ShadowBinder.reset();
        assertEquals(5, shared.getLong(Constants.NEXT_REWARD_TIMESTAMP, 0));
        assertEquals(APIHelper.getToken(), shared.getString(Constants.TOKEN, ""));
    }

    /**
     * Registers a package with one signature, built from the certificate string's bytes, and maps
     * the uid to its name. This lets the provider trace a caller from uid to package to signature.
     */
    private void install(String packageName, int uid, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature(certificate.getBytes())};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(uid, packageName);
    }

    /**
     * Passes only when the access throws SecurityException; any other exception propagates, and a
     * normal return fails with an AssertionError.
     */
    private static void assertRefused(Runnable access) {
        try {
            access.run();
        } catch (SecurityException expected) {
            return;
        }
        throw new AssertionError("access was not refused");
    }

    @Test
    public void newerStoreVersionOffersTheUpdate() {
        // Signs in by hand instead of through signUpAndIn, which would close the update offer.
        // Dialogs are backed out until the please-update one is on top.
        phone.launch(null);
        String email = newEmail();
        submit("btn_register", email, PASSWORD);
        submit("btn_login", email, PASSWORD);
        while (phone.topDialog() != null && !app.getString(R.string.please_update_app).equals(phone.text("message"))) {
            phone.back();
        }
        phone.tap("button1");
        // The offer's positive button starts a store intent outside the app, so it is the last one
        // recorded in phone.outside.
        assertEquals("market://details?id=com.getnimapp.getnim", phone.outside.get(phone.outside.size() - 1).getDataString());
    }
}
