/*
 * Hosts the bottom-navigation screen. Each selection builds a fresh fragment into one container,
 * and deep-link path segments choose the first tab. A shared ad helper is configured in onCreate
 * and released in onDestroy. Ad rewards raise the app-wide balance kept by GetNimApplication and
 * announce it in a snackbar. Survey callbacks from the SDK land here because the activity
 * implements the listener interfaces, and each is passed on only when the container currently
 * holds an ActivitiesFragment.
 */
package com.robotemplates.webviewapp.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.getnimapp.getnim.R;
import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;
import com.sellezo.getnim.GetNimApplication;
import com.sellezo.getnim.adnim.AdsHelper;
import com.sellezo.getnim.fragments.ActivitiesFragment;
import com.sellezo.getnim.fragments.BalanceFragment;
import com.sellezo.getnim.fragments.SettingsFragment;
import com.sellezo.getnim.fragments.SweepstakesFragment;
import com.sellezo.getnim.fragments.ToolsFragment;

/**
 * The main screen: one navigation item per fragment, the reward banners, and the survey SDK's
 * callbacks, which it delivers to this activity and which go on to ActivitiesFragment. Intent data
 * http://getnimapp/verify opens Settings, http://getnimapp/sweepstakes opens Sweepstakes.
 */
public class WebViewActivity extends AppCompatActivity implements PollfishCompletedSurveyListener, PollfishReceivedSurveyListener, PollfishOpenedListener, PollfishClosedListener, PollfishSurveyNotAvailableListener, PollfishUserNotEligibleListener, PollfishUserRejectedSurveyListener {

    /**
     * The bar whose selected item id decides which fragment fills the container.
     */
    private BottomNavigationView mNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigation = findViewById(R.id.navigation);
        // Picking the item that is already selected does nothing, so there is no new fragment and
        // no interstitial. Returning true in both cases keeps the picked item highlighted.
        mNavigation.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() != mNavigation.getSelectedItemId()) {
                showFragment(item.getItemId());
                AdsHelper.showInterstitialAd();
            }
            return true;
        });

        // This runs only on first creation. After a recreation the fragment manager restores the
        // fragment in the container, and showing one here would replace it.
        if (savedInstanceState == null) {
            int itemId = R.id.navigation_activities;
            Uri data = getIntent().getData();
            // The first path segment picks the tab. A path of /verify gives the segments [verify]
            // and opens Settings. No data, an empty path or any other first segment keeps
            // Activities.
            if (data != null && !data.getPathSegments().isEmpty()) {
                if (data.getPathSegments().get(0).equals("verify")) {
                    itemId = R.id.navigation_settings;
                } else if (data.getPathSegments().get(0).equals("sweepstakes")) {
                    itemId = R.id.navigation_sweepstakes;
                }
            }
            // Checking the menu item directly only moves the highlight and does not run the
            // selection listener above, so the first fragment is shown without an interstitial.
            mNavigation.getMenu().findItem(itemId).setChecked(true);
            showFragment(itemId);
        }

        // The helper gets this activity, the reward listener and its ids and key before showAd and
        // prepareInterstitial are called.
        AdsHelper.init(this);
        AdsHelper.setActivity(this);
        AdsHelper.setAdImpressionListener(amount -> {
            // The amount is in lunas and is added to the shared balance. The message divides it by
            // LUNAS_PER_NIM and prints five digits after the separator in the default locale, so a
            // quotient of 0.0025 reads 0.00250, or 0,00250 where a comma is the decimal sign.
            GetNimApplication.setCurrentBalance(GetNimApplication.getCurrentBalance() + amount);
            // R.id.activity_main names the root view used for the snackbar; if no such view is
            // found, the message is skipped.
            GetNimApplication.showSnackBarMessage(this, R.id.activity_main, getString(R.string.ad_reward,
                    String.format("%.5f", amount / AdsHelper.LUNAS_PER_NIM), AdsHelper.EARN_UNITS));
        });
        AdsHelper.setAdMobBannerUnitId(getString(R.string.admob_banner_unit_id));
        AdsHelper.setAdMobInterstitialUnitId(getString(R.string.admob_interstitial_unit_id));
        AdsHelper.setAppLovinSdkKey(getString(R.string.applovin_sdk_key));
        AdsHelper.showAd();
        AdsHelper.prepareInterstitial();
        AdsHelper.checkPackageVersion(this);
    }

    /**
     * Any id not matched, navigation_activities included, yields ActivitiesFragment. A new
     * instance is made each time and replace removes the old one, so a tab's fragment state does
     * not survive switching away.
     */
    private void showFragment(int itemId) {
        Fragment fragment;
        if (itemId == R.id.navigation_balance) {
            fragment = new BalanceFragment();
        } else if (itemId == R.id.navigation_sweepstakes) {
            fragment = new SweepstakesFragment();
        } else if (itemId == R.id.navigation_tools) {
            fragment = new ToolsFragment();
        } else if (itemId == R.id.navigation_settings) {
            fragment = new SettingsFragment();
        } else {
            fragment = new ActivitiesFragment();
        }
        // commitAllowingStateLoss lets this run after the state was saved without throwing, at the
        // price that such a change may be lost on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * The survey callbacks reach ActivitiesFragment only while it is the shown fragment.
     */
    private ActivitiesFragment activitiesFragment() {
        // The fragment now in the container, which is whatever showFragment last put there or what
        // the fragment manager restored.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof ActivitiesFragment ? (ActivitiesFragment) fragment : null;
    }

    /**
     * Each of the seven survey callbacks follows this pattern, so an event that arrives while
     * another tab is shown is dropped, not queued or replayed later.
     */
    @Override
    public void onPollfishSurveyCompleted(SurveyInfo surveyInfo) {
        ActivitiesFragment fragment = activitiesFragment();
        if (fragment != null) {
            fragment.onPollfishSurveyCompleted(surveyInfo);
        }
    }

    @Override
    public void onPollfishSurveyReceived(SurveyInfo surveyInfo) {
        ActivitiesFragment fragment = activitiesFragment();
        if (fragment != null) {
            fragment.onPollfishSurveyReceived(surveyInfo);
        }
    }

    @Override
    public void onPollfishOpened() {
        ActivitiesFragment fragment = activitiesFragment();
        if (fragment != null) {
            fragment.onPollfishOpened();
        }
    }

    @Override
    public void onPollfishClosed() {
        ActivitiesFragment fragment = activitiesFragment();
        if (fragment != null) {
            fragment.onPollfishClosed();
        }
    }

    @Override
    public void onPollfishSurveyNotAvailable() {
        ActivitiesFragment fragment = activitiesFragment();
        if (fragment != null) {
            fragment.onPollfishSurveyNotAvailable();
        }
    }

    @Override
    public void onUserNotEligible() {
        ActivitiesFragment fragment = activitiesFragment();
        if (fragment != null) {
            fragment.onUserNotEligible();
        }
    }

    @Override
    public void onUserRejectedSurvey() {
        ActivitiesFragment fragment = activitiesFragment();
        if (fragment != null) {
            fragment.onUserRejectedSurvey();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the helper setup in onCreate, ending its activity tracking when this instance
        // is destroyed.
        AdsHelper.finishActivityTracker();
    }
}
