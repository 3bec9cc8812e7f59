/*
 * Asks for the current and new password and sends both to the change-password endpoint, using the
 * token and user id read from the fragment arguments. The listener is the target fragment, so
 * whoever opens the dialog must pass a Fragment that implements SettingsListener. On success the
 * listener hears onPasswordChanged and the dialog closes. On failure it stays open and shows the
 * server's coded message or the network error text; the progress bar is hidden in both cases.
 */
package com.sellezo.getnim.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.getnimapp.getnim.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sellezo.getnim.SettingsListener;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.api.model.Response;
import com.sellezo.getnim.api.model.User;
import com.sellezo.getnim.api.network.NetworkUtil;
import com.sellezo.getnim.api.utils.Validation;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Changes the password with the current one; arguments "token" and "id" must be set.
 */
public class ChangePasswordDialog extends DialogFragment {

    public static final String TAG = "ChangePasswordDialog";

    private String mToken;
    private String mId;

    private EditText mEtPassword;
    private EditText mEtNewPassword;
    private TextInputLayout mTiPassword;
    private TextInputLayout mTiNewPassword;
    private ProgressBar mProgressBar;
    private TextView mTvMessage;

    private SettingsListener mListener;
    private CompositeSubscription mSubscriptions;

    /**
     * The cast requires the listener to be a Fragment. The fragment manager keeps the target, so
     * onCreateView can fetch it again after a recreation.
     */
    public static ChangePasswordDialog newInstance(SettingsListener listener) {
        ChangePasswordDialog dialog = new ChangePasswordDialog();
        dialog.setTargetFragment((Fragment) listener, 0);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_change_password, container, false);
        // Read back from the target rather than kept from newInstance, so it is valid again after
        // the dialog is rebuilt.
        mListener = (SettingsListener) getTargetFragment();

        // Created with the view; onDestroy cancels whatever is still pending so no handler runs
        // against a closed dialog.
        mSubscriptions = new CompositeSubscription();

        getData();
        initViews(rootView);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the window gets content, and the view is only
        // set on the window after onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void getData() {
        // Throws if no arguments bundle was set, and a missing key leaves the value null.
        Bundle bundle = getArguments();
        mToken = bundle.getString("token");
        mId = bundle.getString("id");
    }

    private void initViews(View view) {
        mEtPassword = view.findViewById(R.id.et_password);
        mEtNewPassword = view.findViewById(R.id.et_new_password);
        mTiPassword = view.findViewById(R.id.ti_password);
        mTiNewPassword = view.findViewById(R.id.ti_new_password);
        mProgressBar = view.findViewById(org.alfonz.view.R.id.progress);
        mTvMessage = view.findViewById(R.id.tv_message);

        view.findViewById(R.id.btn_change_password).setOnClickListener(v -> changePassword());
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
    }

    private void setEmptyFields() {
        mTiPassword.setError(null);
        mTiNewPassword.setError(null);
        // Clears the errors and message from the previous try so only the current attempt's
        // problems show.
        mTvMessage.setText(null);
    }

    private void changePassword() {
        setEmptyFields();

        boolean cancel = false;

        String password = mEtPassword.getText().toString();
        String newPassword = mEtNewPassword.getText().toString();

        // Both fields are checked before deciding, so each bad one gets its own error.
        if (!Validation.validateFields(password)) {
            cancel = true;
            mTiPassword.setError(getString(R.string.invalid_password));
        }
        if (!Validation.validateFields(newPassword)) {
            cancel = true;
            mTiNewPassword.setError(getString(R.string.invalid_password));
        }

        if (!cancel) {
            mProgressBar.setVisibility(View.VISIBLE);
            // Only password and new_password are set on the body; the other profile fields stay
            // null.
            User user = new User();
            user.setPassword(password);
            user.setNew_password(newPassword);
            changePasswordProgress(user);
        }
    }

    private void changePasswordProgress(User user) {
        // Uses the token-authorized client, and the id picks whose password changes.
        mSubscriptions.add(NetworkUtil.getRetrofit(mToken).changePassword(mId, user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::handleError));
    }

    /**
     * The response body is not read and any success counts. The listener is told first, then the
     * dialog closes.
     */
    private void handleResponse(Response response) {
        mProgressBar.setVisibility(View.GONE);

        mListener.onPasswordChanged();

        dismiss();
    }

    private void handleError(Throwable error) {
        mProgressBar.setVisibility(View.GONE);

        // A parsed error code becomes text, a body that cannot be read or parsed is only logged,
        // and non-HTTP failures show the network error; the form stays for another try.
        if (error instanceof HttpException) {
            Gson gson = new GsonBuilder().create();
            try {
                String errorBody = ((HttpException) error).response().errorBody().string();
                Response response = gson.fromJson(errorBody, Response.class);
                showMessage(APIHelper.getCodeMessage(getActivity(), response.getCode()));
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        } else {
            showMessage(getString(R.string.network_error));
        }
    }

    private void showMessage(String message) {
        mTvMessage.setVisibility(View.VISIBLE);
        mTvMessage.setText(message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every pending request so no handler runs after the fragment is gone.
        mSubscriptions.unsubscribe();
    }
}
