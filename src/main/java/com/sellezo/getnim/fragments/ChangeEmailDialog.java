/*
 * Dialog that lets the user change the account email. The caller must supply "token" and "id"
 * arguments and pass a Fragment that implements SettingsListener; both are read when the view is
 * created. A locally valid email is sent as a User body through the API on an io thread. Success
 * hands the new email to the listener and closes the dialog, while failure leaves it open with a
 * message. Server errors are decoded from the JSON error body into a code, which APIHelper turns
 * into display text.
 */
package com.sellezo.getnim.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.getnimapp.getnim.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.robotemplates.webviewapp.activity.WebViewActivity;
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

public class ChangeEmailDialog extends DialogFragment {

    public static final String TAG = "ChangeEmailDialog";

    private String mToken;
    private String mId;
    private String mEmail;

    private EditText mEtEmail;
    private Button mBtChangeEmail;
    private Button mBtCancel;
    private ProgressBar mProgressBar;
    private TextView mTvMessage;
    private TextInputLayout mTiEmail;

    private SettingsListener mListener;
    private CompositeSubscription mSubscriptions;

    /**
     * The listener is kept as the target fragment, so a dialog that the system recreates still
     * finds it.
     */
    public static ChangeEmailDialog newInstance(SettingsListener listener) {
        ChangeEmailDialog dialog = new ChangeEmailDialog();
        // The listener must be a Fragment, or this cast throws; request code 0 is not read here.
        dialog.setTargetFragment((Fragment) listener, 0);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_change_email, container, false);
        // The listener is read back from the target fragment each time the view is created.
        mListener = (SettingsListener) getTargetFragment();


        mSubscriptions = new CompositeSubscription();

        // getData must run before any request, since changeEmailProgress uses mToken and mId.
        // Without arguments, getArguments returns null and this call fails.
        getData();
        initViews(rootView);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the dialog window's title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void getData() {
        Bundle bundle = getArguments();
        mToken = bundle.getString("token");
        mId = bundle.getString("id");
    }

    private void initViews(View view) {
        mEtEmail = view.findViewById(R.id.et_email);
        mBtChangeEmail = view.findViewById(R.id.btn_change_email);
        mBtCancel = view.findViewById(R.id.btn_cancel);
        mProgressBar = view.findViewById(org.alfonz.view.R.id.progress);
        mTvMessage = view.findViewById(R.id.tv_message);
        mTiEmail = view.findViewById(R.id.ti_email);

        mBtChangeEmail.setOnClickListener(v -> changeEmail());

        mBtCancel.setOnClickListener(v -> {
            dismiss();
        });
    }

    private void setEmptyFields() {
        mTiEmail.setError(null);
        mTvMessage.setText(null);
        // Also removes a click action left by an earlier error, so the message area no longer
        // reacts to taps.
        mTvMessage.setOnClickListener(null);
    }

    private void changeEmail() {
        setEmptyFields();

        boolean cancel = false;

        mEmail = mEtEmail.getText().toString();

        if (!Validation.validateEmail(mEmail)) {
            cancel = true;
            mTiEmail.setError(getString(R.string.invalid_email));
        }

        // An invalid email only sets the field error; no request is sent and the progress bar
        // stays hidden.
        if (!cancel) {
            mProgressBar.setVisibility(View.VISIBLE);
            User user = new User();
            user.setEmail(mEmail);
            changeEmailProgress(user);
        }
    }

    private void changeEmailProgress(User user) {
        mSubscriptions.add(NetworkUtil.getRetrofit(mToken).changeEmail(mId, user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(data -> handleResponse(data), error -> handleError(error)));
    }

    private  void handleResponse(Response response) {
        mProgressBar.setVisibility(View.GONE);

        // The listener gets the email as typed, not a value taken from the response.
        mListener.onEmailChange(mEmail);

        dismiss();
    }

    private  void handleError(Throwable error) {
        mProgressBar.setVisibility(View.GONE);

        // Only HTTP errors carry a body to decode; any other error, such as a connection failure,
        // shows the generic network error.
        if (error instanceof HttpException) {
            Gson gson = new GsonBuilder().create();
            try {
                String errorBody = ((HttpException) error).response().errorBody().string();
                Response response = gson.fromJson(errorBody,Response.class);

                // For this one code the message is rendered as HTML and made tappable. A tap opens
                // the in-app web view with CLEAR_TOP and closes this dialog.
                if (response.getCode().equals("1024")) {
                    showMessage(Html.fromHtml(APIHelper.getCodeMessage(getActivity(), response.getCode())));
                    mTvMessage.setOnClickListener( v -> {
                        Intent webViewIntent = new Intent(getActivity(), WebViewActivity.class);
                        webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        webViewIntent.setData(Uri.parse("http://getnimapp/verify"));
                        this.startActivity(webViewIntent);
                        dismiss();
                    });
                } else {
                    showMessage(APIHelper.getCodeMessage(getActivity(), response.getCode()));
                }

            } catch (Exception ex) {
                // If the body cannot be read or parsed, the failure is logged to Crashlytics and
                // no message is shown; the progress bar is already hidden.
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }

        } else {
            showMessage(getString(R.string.network_error));
        }
    }

    private void showMessage(CharSequence message) {
        mTvMessage.setVisibility(View.VISIBLE);
        mTvMessage.setText(message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a pending request so its handlers do not run on a destroyed dialog.
        mSubscriptions.unsubscribe();
    }
}
