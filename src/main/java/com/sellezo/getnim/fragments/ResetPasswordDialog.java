/*
 * Resets a forgotten password without a session, through the client built without a token. The
 * button calls resetPasswordInit or resetPasswordFinish depending on isInit. handleResponse and
 * handleError flip isInit and the visible fields to move between the steps. The email entered in
 * the first step is locked and sent again with the code and new password in the second. Success in
 * the second step shows a toast and closes the dialog; errors keep it open with a message.
 */
package com.sellezo.getnim.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.getnimapp.getnim.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
 * Two-step password reset, like VerifyEmailDialog: the first step emails a code, the second sends
 * it with the new password. isInit decides which step the button runs.
 */
public class ResetPasswordDialog extends DialogFragment {

    /**
     * Resolves to the simple class name, which LoginActivity uses as the tag when adding the
     * dialog.
     */
    public static final String TAG = ResetPasswordDialog.class.getSimpleName();
    private ProgressBar mProgressBar;
    private Button mBtResetPassword;
    private EditText mEtEmail;
    private EditText mEtToken;
    private EditText mEtPassword;
    private TextInputLayout mTiEmail;
    private TextInputLayout mTiToken;
    private TextInputLayout mTiPassword;
    private TextView mTvMessage;
    /**
     * True while the next press should request a code, false once a code was sent. Only
     * handleResponse and handleError change it.
     */
    private boolean isInit = true;
    private CompositeSubscription mSubscriptions;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_reset_password, container, false);
        mSubscriptions = new CompositeSubscription();
        initViews(rootView);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void initViews(View rootView) {
        mEtEmail = rootView.findViewById(R.id.et_email);
        mEtToken = rootView.findViewById(R.id.et_token);
        mEtPassword = rootView.findViewById(R.id.et_password);
        mTiEmail = rootView.findViewById(R.id.ti_email);
        mTiToken = rootView.findViewById(R.id.ti_token);
        mTiPassword = rootView.findViewById(R.id.ti_password);
        mBtResetPassword = rootView.findViewById(R.id.btn_reset_password);
        mProgressBar = rootView.findViewById(org.alfonz.view.R.id.progress);
        mTvMessage = rootView.findViewById(R.id.tv_message);

        // One button serves both steps, and its label is changed together with isInit.
        mBtResetPassword.setOnClickListener(button -> {
            if (isInit) {
                resetPasswordInit();
            } else {
                resetPasswordFinish();
            }
        });
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(button -> dismiss());
    }

    private void setEmptyFields() {
        mTiEmail.setError(null);
        mTiToken.setError(null);
        mTiPassword.setError(null);
        mTvMessage.setText(null);
    }

    private void resetPasswordInit() {
        setEmptyFields();

        // Only the email is checked and sent; the code and password fields are not read in this
        // step.
        String email = mEtEmail.getText().toString();
        if (!Validation.validateEmail(email)) {
            mTiEmail.setError(getString(R.string.invalid_email));
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        User user = new User();
        user.setEmail(email);
        // The client is built without a token because the user is not signed in.
        mSubscriptions.add(NetworkUtil.getRetrofit().resetPasswordInit(user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::handleError));
    }

    private void resetPasswordFinish() {
        setEmptyFields();

        String token = mEtToken.getText().toString();
        String password = mEtPassword.getText().toString();

        // Counts failed checks so both fields are validated and flagged before deciding; zero
        // means the request is sent.
        int err = 0;
        if (!Validation.validateFields(token)) {
            err++;
            mTiToken.setError(getString(R.string.invalid_token));
        }
        if (!Validation.validateFields(password)) {
            err++;
            mTiPassword.setError(getString(R.string.invalid_password));
        }

        if (err == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
            User user = new User();
            // The email comes from the field locked after the first step, so it is the address the
            // code was sent to.
            user.setEmail(mEtEmail.getText().toString());
            user.setToken(token);
            user.setPassword(password);
            mSubscriptions.add(NetworkUtil.getRetrofit().resetPasswordFinish(user)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponse, this::handleError));
        }
    }

    /**
     * Success in the first step reveals the code and password fields; in the second it tells the
     * result and closes the dialog.
     */
    private void handleResponse(Response response) {
        mProgressBar.setVisibility(View.GONE);
        // Both requests share this handler, so isInit, not yet changed, tells which step answered.
        if (isInit) {
            isInit = false;
            showMessage(APIHelper.getCodeMessage(getActivity(), response.getCode()));
            // Locking the email keeps the second step tied to the address that received the code.
            mEtEmail.setEnabled(false);
            mTiToken.setVisibility(View.VISIBLE);
            mTiPassword.setVisibility(View.VISIBLE);
            mBtResetPassword.setText(R.string.reset_password);
        } else {
            // The toast is shown on the activity, so it stays visible after the dismiss below,
            // unlike the dialog's own message view.
            Toast.makeText(getActivity(), APIHelper.getCodeMessage(getActivity(), response.getCode()), Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    /**
     * Any error code other than the one checked below leaves the step unchanged, so the user can
     * correct the input and press again. Unreadable error bodies are only logged.
     */
    private void handleError(Throwable error) {
        mProgressBar.setVisibility(View.GONE);

        if (error instanceof HttpException) {
            Gson gson = new GsonBuilder().create();
            try {
                String errorBody = ((HttpException) error).response().errorBody().string();
                Response response = gson.fromJson(errorBody, Response.class);
                showMessage(APIHelper.getCodeMessage(getActivity(), response.getCode()));
                // An expired code sends the dialog back to the first step.
                if (response.getCode().equals("1012")) {
                    isInit = true;
                    mEtEmail.setEnabled(true);
                    mTiToken.setVisibility(View.GONE);
                    mTiPassword.setVisibility(View.GONE);
                    // Only the code is cleared; the typed password stays in its hidden field.
                    mEtToken.setText(null);
                    mBtResetPassword.setText(R.string.send_code);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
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
        // Cancels a request still in flight so its handler does not touch the views of a closed
        // dialog.
        mSubscriptions.unsubscribe();
    }
}
