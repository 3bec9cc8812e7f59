/*
 * Verifies the user's email address in two steps against the app API. The first button press sends
 * an empty user to the init endpoint. A successful response shows its code message, reveals the
 * token field and clears isInit, so the next press sends the typed token to the finish endpoint. A
 * successful finish passes the message to the SettingsListener target fragment and dismisses the
 * dialog. HTTP errors show the message for the code in the error body, code 1012 resets the dialog
 * to the first step, and every request is held in mSubscriptions until onDestroy unsubscribes
 * them.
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
import android.widget.Button;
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

public class VerifyEmailDialog extends DialogFragment {

    public static final String TAG = VerifyEmailDialog.class.getSimpleName();
    private ProgressBar mProgressBar;
    private Button mBtVerifyEmail;
    private EditText mEtToken;
    private TextInputLayout mTiToken;
    private TextView mTvMessage;
    private String mToken;
    private String mId;
    private SettingsListener mListener;
    /**
     * Chooses the step the button runs: true sends init, false sends finish with the typed token;
     * handleResponse and handleError switch it.
     */
    private boolean isInit = true;
    /**
     * Holds every request subscription so onDestroy can cancel those still running.
     */
    private CompositeSubscription mSubscriptions;

    /**
     * The listener is kept as the target fragment, so it is restored if the system recreates the
     * fragment.
     */
    public static VerifyEmailDialog newInstance(SettingsListener listener) {
        VerifyEmailDialog f = new VerifyEmailDialog();
        f.setTargetFragment((Fragment) listener, 0);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_verify_email, container, false);
        // The target set in newInstance must implement SettingsListener, or this cast fails.
        mListener = (SettingsListener) getTargetFragment();

        mSubscriptions = new CompositeSubscription();

        // getData reads the arguments bundle, so the caller must set arguments holding token and
        // id before the view is created.
        getData();
        initViews(rootView);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set, hence right
        // after creation.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void getData() {
        Bundle arg = getArguments();
        // mToken authenticates the API client; the email token the user types is read separately
        // from mEtToken.
        mToken = arg.getString("token");
        mId = arg.getString("id");
    }

    private void initViews(View rootView) {
        mEtToken = rootView.findViewById(R.id.et_token);
        mBtVerifyEmail = rootView.findViewById(R.id.btn_verify_email);
        mProgressBar = rootView.findViewById(org.alfonz.view.R.id.progress);
        mTvMessage = rootView.findViewById(R.id.tv_message);
        mTiToken = rootView.findViewById(R.id.ti_token);

        mBtVerifyEmail.setOnClickListener(button -> {
            if (isInit) {
                verifyEmailInit();
            } else {
                verifyEmailFinish();
            }
        });
    }

    private void setEmptyFields() {
        mTiToken.setError(null);
        mTvMessage.setText(null);
    }

    /**
     * Works only after onCreateView has created mEtToken.
     */
    public void setToken(String token) {
        mEtToken.setText(token);
    }

    private void verifyEmailInit() {
        setEmptyFields();
        mProgressBar.setVisibility(View.VISIBLE);

        // The init request carries an empty user; the account is identified by mId.
        User user = new User();


        verifyEmailInitProgress(user);
    }

    private void verifyEmailFinish() {
        setEmptyFields();

        String token = mEtToken.getText().toString();

        // Counts failed checks; the request is sent only when there are none.
        int err = 0;

        if (!Validation.validateFields(token)) {
            err++;
            mTiToken.setError(getString(R.string.invalid_token));
        }

        if (err == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
            User user = new User();
            user.setToken(token);

            verifyEmailFinishProgress(user);
        }
    }

    private void verifyEmailInitProgress(User user) {
        // Uses the stored auth token; the call runs on an io thread and observeOn delivers the
        // result on the main thread, where the handlers touch views.
        mSubscriptions.add(NetworkUtil.getRetrofit(mToken).verifyEmailInit(mId, user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (Response response) -> {
                            handleResponse(response);
                        },
                        this::handleError
                ));
    }

    private void verifyEmailFinishProgress(User user) {
        mSubscriptions.add(NetworkUtil.getRetrofit(mToken).verifyEmailFinish(mId, user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (Response response) -> {
                            handleResponse(response);
                        },
                        this::handleError
                ));
    }

    /**
     * isInit decides what a success means: the first one moves to the token step, a later one ends
     * the flow.
     */
    private void handleResponse(Response response) {
        mProgressBar.setVisibility(View.GONE);
        if (isInit) {
            isInit = false;

            showMessage(APIHelper.getCodeMessage(getActivity(), response.getCode()));
            mTiToken.setVisibility(View.VISIBLE);
        } else {
            mListener.onEmailVerified(APIHelper.getCodeMessage(getActivity(), response.getCode()));
            dismiss();
        }

    }

    private void handleError(Throwable error) {
        mProgressBar.setVisibility(View.GONE);

        if (error instanceof HttpException) {

            Gson gson = new GsonBuilder().create();

            try {

                String errorBody = ((HttpException) error).response().errorBody().string();
                Response response = gson.fromJson(errorBody, Response.class);
                showMessage(APIHelper.getCodeMessage(getActivity(), response.getCode()));
                // Code 1012 sends the dialog back to its first step: the token field is hidden and
                // cleared, so the next press sends init again.
                if (response.getCode().equals("1012")) {
                    isInit = true;
                    mTiToken.setVisibility(View.GONE);
                    mEtToken.setText(null);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        } else {
            // Non-HTTP errors, such as a failed connection, get a generic network message.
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
        // Cancels pending requests so no handler runs against the views after the fragment is
        // gone.
        mSubscriptions.unsubscribe();
    }
}
