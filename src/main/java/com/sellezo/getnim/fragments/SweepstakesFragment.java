/*
 * Shows the sweepstakes screen, where the user earns a ticket by watching a rewarded video.
 * loadSweepstakes fetches the user's state through Retrofit and RxJava, and
 * handleGetSweepstakesResponse stores it, schedules an alarm for when the next ticket becomes
 * available, updates the labels and starts a one-second timer. On each tick, refreshTicketTime
 * updates the countdowns, starts an ad load once the ticket wait is over, and reloads the
 * sweepstakes after the drawing time passes. Ads come from AdMob first and from AppLovin after an
 * AdMob load failure. A granted reward is sent to the server through APIHelper.accumulatePrize,
 * and the screen then reloads; the flag fields shared by timer and ad callbacks prevent duplicate
 * loads.
 */
package com.sellezo.getnim.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.getnimapp.getnim.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.sellezo.getnim.GetNimApplication;
import com.sellezo.getnim.adnim.AdsHelper;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.api.model.Sweepstakes;
import com.sellezo.getnim.api.network.NetworkUtil;
import com.sellezo.getnim.utils.AlarmBroadcastReceiver;
import com.sellezo.getnim.utils.Constants;
import com.sellezo.getnim.utils.Time;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SweepstakesFragment extends Fragment {
    private View mRootView;
    public static final String TAG = "SweepstakesFragment";

    private TextView priceLabel;
    private TextView ticketsLabel;
    private TextView drawingTimeLabel;
    private Button ticketsBtn;

    private RewardedVideoAd rewardedVideoAd;
    private AppLovinIncentivizedInterstitial incentivizedInterstitial;

    private SwipeRefreshLayout pullToRefresh;

    /**
     * Prize in server units; it is always shown divided by AdsHelper.LUNAS_PER_NIM.
     */
    private float prize;
    private int tickets;
    /**
     * Epoch milliseconds after which another ticket may be earned, compared with
     * System.currentTimeMillis() by the ad listeners and by refreshTicketTime.
     */
    private long ticketTimestamp;
    private long ticketTime;
    /**
     * Epoch milliseconds of the next drawing; once it is in the past, refreshTicketTime schedules
     * a reload.
     */
    private long drawingTimestamp;
    private long drawingTime;
    private long drawingStart;
    /**
     * True while an ad request is in flight, so the per-second timer does not start a second load
     * from the same tick stream.
     */
    private boolean loadingVideo;
    /**
     * Set by loadSweepstakes and cleared by either response handler; while it is true,
     * refreshTicketTime will not schedule another reload after the drawing passes.
     */
    private boolean loadingSweepstakes;
    /**
     * Set as soon as a reward is granted and cleared when the sweepstakes reply arrives; while it
     * is set, ticketTimestamp is still the old value, so refreshTicketTime must not preload
     * another ad.
     */
    private boolean shouldLoadSweepstakes;

    private CompositeSubscription mSubscriptions;

    private enum RewardedVideoType {
        ADMOB,
        APPLOVIN
    }
    /**
     * Starts at ADMOB and is switched to APPLOVIN by the AdMob failure listener; nothing here
     * switches it back during the fragment's lifetime.
     */
    private RewardedVideoType rewardedVideoType = RewardedVideoType.ADMOB;

    /**
     * Repeating one-second timer driving refreshTicketTime; it is replaced on each successful load
     * so only one runs at a time.
     */
    private Timer sweepstakesRefreshTimer;

    /**
     * Preference key handed to showRefreshTooltip, which decides from it whether the tooltip was
     * already shown.
     */
    private static final String PREFERENCE_REFRESH_SWEEPSTAKES_TOOLTIP = "Refresh Sweepstakes ToolTip";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_sweepstakes, container, false);

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Views are wired here rather than in onCreateView. loadSweepstakes needs ticketsBtn and
        // mSubscriptions, so initViews must run first or the call below fails on null.
        super.onActivityCreated(savedInstanceState);

        // Initialize views
        initViews(mRootView);

        loadSweepstakes();
    }

    private void initViews(View view) {
        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        priceLabel = view.findViewById(R.id.price_label);
        ticketsLabel = view.findViewById(R.id.tickets_label);
        drawingTimeLabel = view.findViewById(R.id.drawing_time_label);
        ticketsBtn = view.findViewById(R.id.buttonSweepstakes);

        // Swipe to refresh action
        pullToRefresh.setOnRefreshListener(this::loadSweepstakes);

        // Buttons
        ticketsBtn.setEnabled(false);
        // The button is disabled before showing the ad so a second tap cannot show it twice. Ad
        // callbacks or the next sweepstakes load enable it again.
        ticketsBtn.setOnClickListener(button -> {
            ticketsBtn.setEnabled(false);
            showRewardedVideoAd();
        });

        // RxJava
        mSubscriptions = new CompositeSubscription();

        // Show tooltip for refresh sweepstakes action
        GetNimApplication.showRefreshTooltip(getActivity(), ticketsLabel, PREFERENCE_REFRESH_SWEEPSTAKES_TOOLTIP);
    }


    /**
     * Creates the ad object for the current provider on first use and requests an ad only when
     * none is ready. The load listeners enable the button only if the ticket wait has already
     * passed. For example, with ticketTimestamp one minute in the future, the countdown text stays
     * and the button stays off.
     */
    private void loadRewardedVideoAd() {
        switch (rewardedVideoType) {
            case ADMOB:
                if (rewardedVideoAd == null) {
                    rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
                    rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                        @Override
                        public void onRewardedVideoAdLoaded() {
                            Log.i(TAG, "Video loaded");
                            loadingVideo = false;
                            if (ticketTimestamp < System.currentTimeMillis() && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    ticketsBtn.setText("Get a ticket!");
                                    ticketsBtn.setEnabled(true);
                                });
                            }
                        }

                        @Override
                        public void onRewardedVideoAdOpened() {
                            Log.i(TAG, "Video opened");
                        }

                        @Override
                        public void onRewardedVideoStarted() {
                            Log.i(TAG, "Video has started");
                            // Other app ads are paused while the video plays and resumed when it
                            // closes.
                            AdsHelper.pauseAds();
                        }

                        @Override
                        public void onRewardedVideoAdClosed() {
                            Log.i(TAG, "Video was closed");
                            AdsHelper.resumeAds();
                        }

                        @Override
                        public void onRewarded(RewardItem rewardItem) {
                            // Set before the network call so timer ticks stop preloading ads until
                            // the new ticketTimestamp arrives.
                            shouldLoadSweepstakes = true;
                            ticketsBtn.setEnabled(false);
                            // Sends the reward amount to the server. On success, the returned
                            // string is parsed as a number and divided by LUNAS_PER_NIM for the
                            // toast; for example, "250" with a divisor of 100 shows 2.50.
                            APIHelper.accumulatePrize(
                                    mSubscriptions,
                                    rewardItem.getAmount(),
                                    response -> {
                                        showPopupMessage(
                                                String.format(APIHelper.getCodeMessage(getActivity(), response.getCode()),
                                                        String.format("%.2f", Double.parseDouble(response.getStringData()) / AdsHelper.LUNAS_PER_NIM),
                                                        AdsHelper.EARN_UNITS));
                                        // Success and failure both reload, so the button and
                                        // counters reflect the server state either way.
                                        loadSweepstakes();
                                    },
                                    e -> {
                                        Log.w(TAG, e.toString());
                                        loadSweepstakes();
                                    });
                            // The dialog opens right away, without waiting for the network call,
                            // using drawing values from the last successful load.
                            showSweepstakesDialog();
                        }

                        @Override
                        public void onRewardedVideoAdLeftApplication() {
                            Log.i(TAG, "Video Ad left application");
                        }

                        @Override
                        public void onRewardedVideoAdFailedToLoad(int i) {
                            Log.i(TAG, String.format("Video error: %d", i));
                            if (getActivity() == null) {
                                return;
                            }
                            // Fall back to AppLovin
                            getActivity().runOnUiThread(() -> {
                                ticketsBtn.setEnabled(false);
                            });
                            // Switches provider for the rest of this fragment's life and loads
                            // from AppLovin at once. loadingVideo stays true from the AdMob
                            // attempt until AppLovin reports back.
                            rewardedVideoType = RewardedVideoType.APPLOVIN;
                            loadRewardedVideoAd();
                        }

                        @Override
                        public void onRewardedVideoCompleted() {
                            Log.i(TAG, "Video has completed");
                        }
                    });
                }

                // Skips the request when an ad is already loaded, so repeated calls from the timer
                // do not discard a ready ad.
                if (!rewardedVideoAd.isLoaded()) {
                    loadingVideo = true;
                    AdRequest adRequest = new AdRequest.Builder().build();
                    rewardedVideoAd.loadAd(getString(R.string.admob_rewarded_video_unit_id),
                            adRequest);
                }
                break;

            case APPLOVIN:
                if (incentivizedInterstitial == null) {
                    incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(getActivity());
                }

                // AppLovin is only preloaded when no ad is ready to display.
                if (!incentivizedInterstitial.isAdReadyToDisplay()) {
                    loadingVideo = true;
                    incentivizedInterstitial.preload(new AppLovinAdLoadListener() {
                        @Override
                        public void adReceived(AppLovinAd appLovinAd) {
                            Log.i(TAG, "Rewarded video loaded.");
                            loadingVideo = false;
                            if (ticketTimestamp < System.currentTimeMillis() && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    ticketsBtn.setText("Get a ticket!");
                                    ticketsBtn.setEnabled(true);
                                });
                            }
                        }

                        @Override
                        public void failedToReceiveAd(int errorCode) {
                            Log.i(TAG, "Rewarded video failed to load with error code " + errorCode);
                            // Clearing the flag lets the next timer tick retry the load. Unlike
                            // the AdMob path, a failure here does not change the provider.
                            loadingVideo = false;
                        }
                    });
                }
                break;
        }
    }

    /**
     * Used after a sweepstakes load to decide whether the button can be enabled immediately or
     * must wait for an ad load listener.
     */
    private boolean isRewardedVideoAdReady() {
        switch (rewardedVideoType) {
            case ADMOB:
                return rewardedVideoAd != null && rewardedVideoAd.isLoaded();

            case APPLOVIN:
                return incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay();

            default:
                return false;
        }
    }


    /**
     * Does nothing when no ad is ready. The click listener has already disabled the button, so it
     * stays disabled until a later load callback or sweepstakes reload.
     */
    private void showRewardedVideoAd() {
        switch (rewardedVideoType) {
            case ADMOB:
                if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                }
                break;
            case APPLOVIN:
                if (incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay()) {
                    AppLovinAdRewardListener rewardListener = new AppLovinAdRewardListener() {
                        public void userRewardVerified(final AppLovinAd ad, final Map response) {
                            // Reward the user with the "amount" given in the response.
                            shouldLoadSweepstakes = true;
                            ticketsBtn.setEnabled(false);
                            APIHelper.accumulatePrize(
                                    mSubscriptions,
                                    (int) Float.parseFloat((String) response.get("amount")),
                                    result -> {
                                        showPopupMessage(
                                                String.format(APIHelper.getCodeMessage(getActivity(), result.getCode()),
                                                        String.format("%.2f", Double.parseDouble(result.getStringData()) / AdsHelper.LUNAS_PER_NIM),
                                                        AdsHelper.EARN_UNITS));
                                        loadSweepstakes();
                                    },
                                    e -> {
                                        Log.w(TAG, e.toString());
                                        loadSweepstakes();
                                    });
                            showSweepstakesDialog();
                        }

                        // No reward is granted on this path; only the paused ads are resumed.
                        public void userOverQuota(final AppLovinAd ad, final Map response) {
                            // Your user has already been granted the reward for this ad view.
                            Log.i(TAG, "Reward validation request exceeded quota with response: " + response);
                            AdsHelper.resumeAds();
                        }

                        public void userRewardRejected(final AppLovinAd ad, final Map response) {
                            Log.i(TAG, "Reward validation request was rejected with response: " + response);
                            AdsHelper.resumeAds();
                        }

                        public void validationRequestFailed(final AppLovinAd ad, final int errorCode) {
                            // A failed validation leaves the button disabled; it is enabled again
                            // only by a later load callback or sweepstakes reload.
                            getActivity().runOnUiThread(() -> {
                                ticketsBtn.setEnabled(false);
                            });
                            Log.i(TAG, "Reward validation request failed with error code: " + errorCode);
                        }

                        public void userDeclinedToViewAd(final AppLovinAd ad) {
                            Log.i(TAG, "User declined to view ad");
                            // The ad was not used, so the button is enabled again for another
                            // attempt.
                            getActivity().runOnUiThread(() -> {
                                ticketsBtn.setEnabled(true);
                            });
                            AdsHelper.resumeAds();
                        }
                    };

                    AppLovinAdVideoPlaybackListener videoPlaybackListener = new AppLovinAdVideoPlaybackListener() {
                        @Override
                        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
                            Log.i(TAG, "Video Started");
                        }

                        @Override
                        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
                            Log.i(TAG, "Video Ended");
                        }
                    };

                    AppLovinAdDisplayListener adDisplayListener = new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(AppLovinAd appLovinAd) {
                            Log.i(TAG, "Ad Displayed");
                            AdsHelper.pauseAds();
                        }

                        @Override
                        public void adHidden(AppLovinAd appLovinAd) {
                            Log.i(TAG, "Ad Hidden");
                            AdsHelper.resumeAds();
                        }
                    };

                    AppLovinAdClickListener adClickListener = new AppLovinAdClickListener() {
                        @Override
                        public void adClicked(AppLovinAd appLovinAd) {
                            Log.i(TAG, "Ad Click");
                        }
                    };

                    incentivizedInterstitial.show(getActivity(),
                            rewardListener,
                            videoPlaybackListener,
                            adDisplayListener,
                            adClickListener);
                }
                break;
        }
    }

    /**
     * Disables the button while the request is pending. The request runs on the io scheduler and
     * results arrive on the main thread. The subscription is kept in mSubscriptions so onDetach
     * can cancel it.
     */
    private void loadSweepstakes() {
        loadingSweepstakes = true;
        ticketsBtn.setEnabled(false);
        mSubscriptions.add(NetworkUtil.getRetrofit(APIHelper.getToken())
                .getSweepstakes(APIHelper.getUserId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        this::handleGetSweepstakesResponse,
                        this::handleGetSweepstakesError));
    }

    private void handleGetSweepstakesResponse(Sweepstakes sweepstakes) {
        // The server sends every field as a string; a non-numeric value makes these parse calls
        // throw NumberFormatException.
        ticketTimestamp = Long.parseLong(sweepstakes.getTicketTimestamp());
        ticketTime = Long.parseLong(sweepstakes.getTicketTime());
        drawingTimestamp = Long.parseLong(sweepstakes.getDrawingTimestamp());
        drawingTime = Long.parseLong(sweepstakes.getDrawingTime());
        drawingStart = Long.parseLong(sweepstakes.getDrawingStart());
        tickets = Integer.parseInt(sweepstakes.getTickets());
        prize = Float.parseFloat(sweepstakes.getPrize());
        loadingSweepstakes = false;
        shouldLoadSweepstakes = false;

        //Clear notification and start alarm
        if (ticketTimestamp > System.currentTimeMillis()) {
            NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);

            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(getActivity(), AlarmBroadcastReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), Constants.TICKETS_REQUEST_CODE,
                    alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC, ticketTimestamp, pendingIntent);
        } else {

            // When the wait is over, the button is enabled only if an ad is already loaded.
            // Otherwise the first timer tick starts a load and its listener enables the button.
            if (isRewardedVideoAdReady()) {
                getActivity().runOnUiThread(() -> {
                    ticketsBtn.setEnabled(true);
                });
            }
        }

        getActivity().runOnUiThread(() -> {
            priceLabel.setText(String.format("Current Prize %.2f %s", prize / AdsHelper.LUNAS_PER_NIM, AdsHelper.EARN_UNITS));
            ticketsLabel.setText(
                    String.format(
                            "%d %s",
                            tickets,
                            getString(tickets != 1 ? R.string.tickets : R.string.ticket)));
            pullToRefresh.setRefreshing(false);
        });

        // Cancelling the previous timer keeps repeated loads from stacking several one-second
        // timers.
        if (sweepstakesRefreshTimer != null) {
            sweepstakesRefreshTimer.cancel();
        }

        sweepstakesRefreshTimer = new Timer();
        // The first run has zero delay, then runs repeat every 1000 ms on the Timer's own thread,
        // which is why refreshTicketTime posts all UI work with runOnUiThread.
        sweepstakesRefreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                refreshTicketTime();
            }
        }, 0,1000);
    }

    /**
     * Earlier values and any running timer are kept. Clearing both flags lets the timer and ad
     * callbacks start loads again.
     */
    private void handleGetSweepstakesError(Throwable e) {
        Log.w(TAG, e.toString());
        shouldLoadSweepstakes = false;
        loadingSweepstakes = false;
        getActivity().runOnUiThread(() -> pullToRefresh.setRefreshing(false));
    }

    /**
     * Runs once a second. Remaining times are computed from the stored timestamps; for example,
     * ticketTimestamp minus now equal to 90000 ms is passed to Time.millisToTimeString for the
     * button text.
     */
    private void refreshTicketTime() {
        Activity activity = getActivity();
        // Returns without updating anything when the fragment is detached and there is no
        // activity.
        if (activity == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();

        long ticketTimeRemaining = ticketTimestamp - currentTime;
        long drawingTimeRemaining = drawingTimestamp - currentTime;

        if (ticketTimeRemaining > 0) {
            activity.runOnUiThread(() -> ticketsBtn.setText(String.format("Get a ticket!\n%s", Time.millisToTimeString(ticketTimeRemaining))));
        } else if (!shouldLoadSweepstakes) {
            activity.runOnUiThread(() -> {
                if (!loadingVideo) {
                    loadRewardedVideoAd();
                }
            });
        }

        if (drawingTimeRemaining > 0) {
            activity.runOnUiThread(() -> drawingTimeLabel.setText(String.format("Next Drawing %s", Time.millisToTimeString(drawingTimeRemaining))));
        } else if (!loadingSweepstakes){
            if (sweepstakesRefreshTimer != null) {
                sweepstakesRefreshTimer.cancel();
                sweepstakesRefreshTimer = null;
            }
            activity.runOnUiThread(() -> ticketsBtn.setEnabled(false));
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The delayed reload is dropped if the activity is gone or closing, because
                    // loadSweepstakes would touch views that no longer exist.
                    if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> loadSweepstakes());
                }
            }, 3000);
        }
    }

    /**
     * Passes the drawing timestamp, drawing time and ticket time from the last load to
     * SweepstakesDialog.
     */
    private void showSweepstakesDialog() {
        SweepstakesDialog sweepstakesDialog = new SweepstakesDialog();
        Bundle args = new Bundle();
        args.putLong(Constants.DRAWING_TIMESTAMP, drawingTimestamp); // Long - in milliseconds
        args.putLong(Constants.DRAWING_TIME, drawingTime);
        args.putLong(Constants.TICKET_TIME, ticketTime);
        sweepstakesDialog.setArguments(args);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(sweepstakesDialog, SweepstakesDialog.TAG);
        // commitAllowingStateLoss lets the dialog be added even after the activity saved its
        // state, such as when a reward callback arrives while the activity is in the background.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showPopupMessage(String message) {
        // The toast is posted to the UI thread because callers include network and ad callbacks.
        getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hide keyboard when showing fragment
        View view = getActivity().getCurrentFocus();
        // Hides any soft keyboard still open from the view that had focus when this fragment was
        // attached.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unsubscribe RxJava
        mSubscriptions.unsubscribe();
        if (sweepstakesRefreshTimer != null) {
            sweepstakesRefreshTimer.cancel();
        }
    }
}
