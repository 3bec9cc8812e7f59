/*
 * Shows the signed-in user's profile and hosts the account dialogs. onCreateView starts a profile
 * request whose result fills in the id, email, creation date and verification state, and enables
 * the buttons. Errors appear as snackbars on the activity. Each button opens a dialog that
 * receives the user id, the token and this fragment as its SettingsListener. The listener
 * callbacks update the view after an email change, a password change, a verification or an account
 * removal. Requests share one CompositeSubscription, which is unsubscribed on detach.
 */
package com.sellezo.getnim.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.getnimapp.getnim.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sellezo.getnim.GetNimApplication;
import com.sellezo.getnim.SettingsListener;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.api.model.Response;
import com.sellezo.getnim.api.model.User;
import com.sellezo.getnim.api.network.NetworkUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SettingsFragment extends Fragment implements SettingsListener {

    public static final String TAG = "SettingsFragment";

    private Button mBtChangeEmail;
    private Button mBtChangePassword;
    private Button mBtRemoveUser;

    private TextView mTvVerify;
    private TextView mTvId;
    private TextView mTvEmail;
    private TextView mTvDate;

    private ProgressBar mProgressbar;

    private ImageView mIvVerified;

    /**
     * Recreated in each onCreateView, because an unsubscribed CompositeSubscription immediately
     * unsubscribes anything added to it later.
     */
    private CompositeSubscription mSubscriptions;

    /**
     * Assigned only by updateVerifyEmailToken from the fragment manager, and may be null.
     */
    private VerifyEmailDialog mVerifyEmailDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        mSubscriptions = new CompositeSubscription();
        initViews(view);

        // Needs mSubscriptions and the views from initViews to exist, since the response handlers
        // update them.
        loadProfile();

        return view;
    }

    private void initViews(View v) {
        mTvId = v.findViewById(R.id.tv_id);
        mTvEmail = v.findViewById(R.id.tv_email);
        mIvVerified = v.findViewById(R.id.iv_verified);
        mTvVerify = v.findViewById(R.id.tv_verify);
        mTvDate = v.findViewById(R.id.tv_date);

        mBtChangeEmail = v.findViewById(R.id.btn_change_email);
        mBtChangePassword = v.findViewById(R.id.btn_change_password);
        mBtRemoveUser = v.findViewById(R.id.btn_remove_user);

        mProgressbar = v.findViewById(org.alfonz.view.R.id.progress);

        mBtChangeEmail.setOnClickListener(view -> showChangeEmailDialog());

        mBtChangePassword.setOnClickListener(view -> showChangePasswordDialog());

        mTvVerify.setOnClickListener(view -> showVerifyEmailDialog());

        mBtRemoveUser.setOnClickListener(view -> showRemoveUserDialog());
    }


    /**
     * Each show*Dialog method follows the same steps: this fragment as listener, user id and token
     * as arguments, and an add under the dialog's TAG so it can be found later by that tag.
     * commitAllowingStateLoss does not throw after the activity has saved its state, but such a
     * commit can be lost if the activity is later restored.
     */
    private void showChangeEmailDialog() {
        ChangeEmailDialog dialog = ChangeEmailDialog.newInstance(this);
        Bundle args = new Bundle();
        args.putString("id", APIHelper.getUserId());
        args.putString("token", APIHelper.getToken());
        dialog.setArguments(args);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(dialog, ChangeEmailDialog.TAG);
        ft.commitAllowingStateLoss();
    }

    private void showChangePasswordDialog() {
        ChangePasswordDialog dialog = ChangePasswordDialog.newInstance(this);
        Bundle args = new Bundle();
        args.putString("id", APIHelper.getUserId());
        args.putString("token", APIHelper.getToken());
        dialog.setArguments(args);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(dialog, ChangePasswordDialog.TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Passes the new token on only if a verify dialog is currently registered under its tag;
     * otherwise nothing happens.
     */
    public void updateVerifyEmailToken(String token) {
        mVerifyEmailDialog = (VerifyEmailDialog) getActivity().getSupportFragmentManager().findFragmentByTag(VerifyEmailDialog.TAG);
        if (mVerifyEmailDialog != null) {
            mVerifyEmailDialog.setToken(token);
        }
    }

    /**
     * Also called by handleResponse when the activity was opened with a verify URI.
     */
    public void showVerifyEmailDialog() {
        VerifyEmailDialog dialog = VerifyEmailDialog.newInstance(this);
        Bundle args = new Bundle();
        args.putString("id", APIHelper.getUserId());
        args.putString("token", APIHelper.getToken());
        dialog.setArguments(args);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(dialog, VerifyEmailDialog.TAG);
        ft.commitAllowingStateLoss();
    }

    private void showRemoveUserDialog() {
        RemoveUserDialog dialog = RemoveUserDialog.newInstance(this);
        Bundle args = new Bundle();
        args.putString("id", APIHelper.getUserId());
        args.putString("token", APIHelper.getToken());
        dialog.setArguments(args);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(dialog, RemoveUserDialog.TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Fetches the profile for the current user id with the current token, using the same
     * IO/main-thread scheduling as the other requests so the handlers can touch views.
     */
    private void loadProfile() {
        mSubscriptions.add(NetworkUtil.getRetrofit(APIHelper.getToken()).getProfile(APIHelper.getUserId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::handleError)
        );
    }

    private void handleResponse(User user) {
        mProgressbar.setVisibility(View.GONE);

        mTvId.setText(user.getId());
        mTvEmail.setText(user.getEmail());
        // created_at is a string of milliseconds since the epoch, shown in Date's default toString
        // form; a non-numeric value makes parseLong throw.
        mTvDate.setText(new Date(Long.parseLong(user.getCreated_at())).toString());

        // Buttons
        mBtChangeEmail.setEnabled(true);
        mBtChangePassword.setEnabled(true);
        // A null verified flag counts as not verified, so the verify link stays available.
        if (user.getVerified() != null && user.getVerified()) {
            mIvVerified.setVisibility(View.VISIBLE);
            mTvVerify.setVisibility(View.GONE);
            mTvVerify.setEnabled(false);
        } else {
            mIvVerified.setVisibility(View.GONE);
            mTvVerify.setVisibility(View.VISIBLE);
            mTvVerify.setEnabled(true);
        }
        mBtRemoveUser.setEnabled(true);

        // Show verify dialog when opened from a verify link.
        Uri data = getActivity().getIntent().getData();
        // Runs only after the profile has loaded, so the dialog gets the current id and token. A
        // launch URI whose first path segment is "verify" opens it automatically, and this repeats
        // on every profile load while the activity keeps the same intent.
        if (data != null && data.getPathSegments().get(0).equals("verify")) {
            showVerifyEmailDialog();
        }
    }

    /**
     * Every parsed error code is shown as a snackbar with its code message, with no special cases.
     * Read or parse failures are only logged.
     */
    private void handleError(Throwable error) {
        mProgressbar.setVisibility(View.GONE);

        if (error instanceof HttpException) {
            Gson gson = new GsonBuilder().create();

            try {
                String string = ((HttpException) error).response().errorBody().string();
                Response response = gson.fromJson(string, Response.class);
                showSnackBarMessage(APIHelper.getCodeMessage(getActivity(), response.getCode()));
            } catch (Exception e) {
                // Crashlytics.
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            // Other errors, no internet connection or something else.
            showSnackBarMessage(getString(R.string.network_error));
        }
    }

    /**
     * The snackbar is anchored to the activity_main view of the host activity.
     */
    private void showSnackBarMessage(String message) {
        GetNimApplication.showSnackBarMessage(getActivity(), R.id.activity_main, message);
    }

    @Override
    public void onEmailChange(String email) {
        // Shows the new address directly instead of reloading the profile.
        mTvEmail.setText(email);
        showSnackBarMessage(getString(R.string.email_changed_successfully));
    }

    @Override
    public void onPasswordChanged() {
        showSnackBarMessage(getString(R.string.password_changed_successfully));
    }

    @Override
    public void onEmailVerified(String message) {
        // Mirrors the verified branch of handleResponse without another request.
        mIvVerified.setVisibility(View.VISIBLE);
        mTvVerify.setVisibility(View.GONE);
        mTvVerify.setEnabled(false);

        showSnackBarMessage(message);
    }

    @Override
    public void onUserRemoved(RemoveUserDialog dialog, String message) {
        showSnackBarMessage(message);

        // Replaces any dismiss listener the dialog had, so logout waits until the user closes the
        // dialog. The Timer then runs APIHelper.logout on its own background thread, not on the
        // main thread.
        dialog.getDialog().setOnDismissListener(di -> {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Log out one second after the dialog is dismissed; the timer's thread ends.
                    APIHelper.logout();
                    timer.cancel();
                }
            }, 1000);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hide keyboard when the fragment is attached.
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no keyboard window to hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancels a profile request still in flight, so its handlers do not run after the fragment
        // has left its activity.
        mSubscriptions.unsubscribe();
    }
}
