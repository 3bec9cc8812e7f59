/*
 * Shows the user's earned balance and offers Pollfish surveys. Once the activity exists, the views
 * are wired and the cached balance is shown at once. A fresh balance is then requested from the
 * server, and Pollfish is set up with the survey button disabled. The balance request runs on an
 * io thread and its result comes back on the main thread, where the label and the application-wide
 * balance cache are updated. The Pollfish callbacks move the button between enabled and disabled
 * states with matching labels, and a completed survey triggers a new balance fetch and a fresh
 * Pollfish setup.
 */
package com.sellezo.getnim.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.getnimapp.getnim.R;
import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;
import com.pollfish.main.PollFish;
import com.sellezo.getnim.GetNimApplication;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.api.network.NetworkUtil;
import com.sellezo.getnim.api.utils.Constants;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ActivitiesFragment extends Fragment implements PollfishCompletedSurveyListener, PollfishReceivedSurveyListener, PollfishOpenedListener, PollfishClosedListener, PollfishSurveyNotAvailableListener, PollfishUserNotEligibleListener, PollfishUserRejectedSurveyListener {

    public static final String TAG = "ActivitiesFragment";
    
    private SwipeRefreshLayout pullToRefresh;
    private TextView          textBalance;
    private Button            surveysBtn;

    /**
     * Holds the pending network calls. It is created in initViews, so updateBalance must not run
     * before that, and it is emptied in onDetach.
     */
    private CompositeSubscription mSubscriptions;

    /**
     * Kept from onCreateView because the views are looked up only later, in onActivityCreated.
     */
    private View rootView;
    
    /**
     * Preference key passed to the shared tooltip helper; BalanceFragment passes its own,
     * different key.
     */
    private final String PREFERENCE_REFRESH_EARN_TOOLTIP = "Refresh Earn ToolTip";

    public ActivitiesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_activities, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // initViews must run before updateBalance and checkSurveys, because it creates
        // mSubscriptions and finds surveysBtn, which both of them use.
        initViews(rootView);

        updateBalance();

        checkSurveys();
    }

    private void initViews(View view) {

        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        textBalance = view.findViewById(R.id.balance_label);
        surveysBtn = view.findViewById(R.id.buttonSurveys);
        // The button stays disabled until Pollfish reports a received survey.
        surveysBtn.setEnabled(false);

        pullToRefresh.setOnRefreshListener(() -> {
            updateBalance();
        });

        surveysBtn.setOnClickListener( v -> {
            PollFish.show();
        });

        mSubscriptions = new CompositeSubscription();

        // Shows the last balance cached in the application right away, so the label is filled
        // before the network answer arrives.
        updateBalanceInUi(GetNimApplication.getCurrentBalance());
        
        GetNimApplication.showRefreshTooltip(getActivity(), textBalance, PREFERENCE_REFRESH_EARN_TOOLTIP);
    }

    private void updateBalance() {
        // Results are observed on the main thread, so both handlers run there. The subscription
        // goes into mSubscriptions so that onDetach can cancel it.
        mSubscriptions.add(NetworkUtil.getRetrofit(APIHelper.getToken()).getBalance(APIHelper.getUserId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleBalanceResponse, this::handleBalanceError));
    }

    public void handleBalanceResponse(int balance) {
        // Stops the pull-to-refresh spinner whether the fetch came from a pull or from start-up.
        getActivity().runOnUiThread( () -> {
            pullToRefresh.setRefreshing(false);
        });
        Log.i(TAG, "currencyName: NIM");
        Log.i(TAG, "balance: " + balance);

        // The raw balance is shown in NIM and then stored in the application, where this and other
        // screens read it as their starting value.
        updateBalanceInUi(balance);

        ((GetNimApplication)(getActivity().getApplication())).setCurrentBalance(balance);
    }

    public void handleBalanceError(Throwable error) {
        getActivity().runOnUiThread( () -> {
            pullToRefresh.setRefreshing(false);
        });
        // On failure only the spinner stops; the label keeps its previous value.
        Log.e(TAG, "Error trying to get the current balance: " + error);
    }

    private void updateBalanceInUi(float balance) {
        getActivity().runOnUiThread(() -> {
            // Divides the base-unit balance by LUNAS_PER_NIM and prints two decimals in the
            // default locale. A quotient of 1.23456 shows as 1.23, with a comma separator in some
            // locales.
            textBalance.setText(String.format("%s %.2f %s", getResources().getString(R.string.label_balance), balance / Constants.LUNAS_PER_NIM, Constants.EARN_UNITS));
        });
    }

    /**
     * Sets up Pollfish again on each call and tags requests with the user id. Survey availability
     * then arrives through the listener callbacks below.
     */
    public void checkSurveys() {
        String apiKey = getString(R.string.pollfish_api_key);

        PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder(apiKey)
                .releaseMode(true)
                .indicatorPadding(5) //indicator padding from the right edge in dips
                .customMode(true)
                .requestUUID(APIHelper.getUserId());

        PollFish.initWith(getActivity(), paramsBuilder.build());

        // hide survey button on start, as we are not sure about survey availability
        PollFish.hide();
        surveysBtn.setText(getString(R.string.logging));
        surveysBtn.setEnabled(false);
    }

    @Override
    public void onPollfishClosed() {
        Log.d(TAG, "onPollfishClosed");
    }

    @Override
    public void onPollfishSurveyCompleted(SurveyInfo survey) {
        // The null check skips the UI update when the fragment is no longer attached to an
        // activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                surveysBtn.setEnabled(false);
                surveysBtn.setText(getString(R.string.survey_completed));
                // After the balance refresh is requested, checkSurveys sets Pollfish up again for
                // a next survey and puts the button back to its disabled logging label.
                updateBalance();
                checkSurveys();
            });
        }
    }
    @Override
    public void onPollfishOpened() {
        Log.d(TAG, "onPollfishOpened");
    }

    @Override
    public void onPollfishSurveyReceived(SurveyInfo survey) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                surveysBtn.setEnabled(true);
                surveysBtn.setText(getString(R.string.survey_received));
            });
        }
    }

    @Override
    public void onPollfishSurveyNotAvailable() {
        Log.d(TAG, "onPollfishSurveyNotAvailable");
        // Only the label changes; the button stays disabled from checkSurveys.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                surveysBtn.setText(getString(R.string.not_available));
            });
        }
    }

    @Override
    public void onUserNotEligible() {
        Log.d(TAG, "onUserNotEligible");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                surveysBtn.setText(getString(R.string.user_not_eligible));
            });
        }
    }

    @Override
    public void onUserRejectedSurvey() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                surveysBtn.setEnabled(false);
                surveysBtn.setText(getString(R.string.user_rejected_survey));
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // After super.onAttach the host activity is available, so the keyboard is closed from
        // whichever view holds focus. With no focused view, nothing is done.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels any pending balance request, so its handlers, which call getActivity(), do not
        // run after the fragment is detached.
        mSubscriptions.unsubscribe();
    }
}
