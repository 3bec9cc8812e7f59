/*
 * Confirms account removal with the user's password and sends it to the remove-user endpoint,
 * using the token and id from the fragment arguments. The target fragment, which must implement
 * SettingsListener, is the listener. After a success the dialog does not close itself.
 * handleResponse swaps the form for OK and hands the dialog and the message to the listener,
 * leaving the dismiss to OK or to that listener. Failures keep the form up with the server's coded
 * message or the network error text.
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

/**
 * Removes the account after asking for the password; arguments "token" and "id" must be set.
 * On success the listener is told while the dialog still shows, and OK closes it.
 */
public class RemoveUserDialog extends DialogFragment {

    public static final String TAG = "RemoveUserDialog";

    private String mToken;
    private String mId;

    private TextView mTvMessage;
    private EditText mEtPassword;
    private TextInputLayout mTiPassword;

    /**
     * Remove and Cancel belong to the form and OK to the result; handleResponse switches between
     * them.
     */
    private Button mBtRemove;
    private Button mBtOk;
    private Button mBtCancel;

    private ProgressBar mProgressBar;

    private SettingsListener mListener;
    private CompositeSubscription mSubscriptions;

    public static RemoveUserDialog newInstance(SettingsListener listener) {
        RemoveUserDialog f = new RemoveUserDialog();
        // The listener must be a Fragment. As the target it is restored with the dialog, and
        // onCreateView reads it back.
        f.setTargetFragment((Fragment) listener, 0);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_remove_user, container, false);
        mListener = (SettingsListener) getTargetFragment();
        // Pending requests are held here and cancelled in onDestroy.
        mSubscriptions = new CompositeSubscription();
        getData();
        initViews(view);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void getData() {
        Bundle args = getArguments();
        mToken = args.getString("token");
        // No arguments bundle means a crash here, and a missing key leaves a null token or id.
        mId = args.getString("id");
    }

    private void initViews(View v) {
        mEtPassword = v.findViewById(R.id.et_password);
        mProgressBar = v.findViewById(org.alfonz.view.R.id.progress);
        mTvMessage = v.findViewById(R.id.tv_message);
        mTiPassword = v.findViewById(R.id.ti_password);

        mBtRemove = v.findViewById(R.id.btn_remove_user);
        mBtOk = v.findViewById(R.id.btn_ok);
        mBtCancel = v.findViewById(R.id.btn_cancel);

        mBtRemove.setOnClickListener(view -> removeUser());
        mBtOk.setOnClickListener(view -> dismiss());
        // OK and Cancel both only dismiss; removal happens only on Remove.
        mBtCancel.setOnClickListener(view -> dismiss());
    }

    private void setEmptyFields() {
        mTiPassword.setError(null);
        mTvMessage.setText(null);
    }

    private void removeUser() {
        setEmptyFields();

        String password = mEtPassword.getText().toString();

        // An invalid password stops here with a field error and no request.
        if (!Validation.validateFields(password)) {
            mTiPassword.setError(getString(R.string.invalid_password));
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            User user = new User();
            // The body carries only the password. The user id goes in the call and the token to
            // the client.
            user.setPassword(password);

            mSubscriptions.add(NetworkUtil.getRetrofit(mToken).removeUser(mId, user)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponse, this::handleError));
        }
    }

    /**
     * The form is replaced with an OK button, and the listener gets the server's message.
     */
    private void handleResponse(Response response) {
        mProgressBar.setVisibility(View.GONE);
        // With Remove and the password field hidden, the request cannot be sent a second time from
        // this dialog.
        mBtRemove.setVisibility(View.GONE);
        mBtCancel.setVisibility(View.GONE);
        mTiPassword.setVisibility(View.GONE);
        mBtOk.setVisibility(View.VISIBLE);

        String message = APIHelper.getCodeMessage(getActivity(), response.getCode());
        showMessage(message);
        // Passing this dialog lets the listener dismiss it itself. The views have already changed,
        // so the result shows before the listener acts.
        mListener.onUserRemoved(this, message);
    }

    private void handleError(Throwable error) {
        mProgressBar.setVisibility(View.GONE);

        // The form stays as it was, so the user can try again after any of these messages.
        if (error instanceof HttpException) {
            Gson gson = new GsonBuilder().create();
            try {
                String string = ((HttpException) error).response().errorBody().string();
                Response response = gson.fromJson(string, Response.class);
                showMessage(APIHelper.getCodeMessage(getActivity(), response.getCode()));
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
        // Cancels any request still running so neither handler touches the views of a destroyed
        // dialog.
        mSubscriptions.unsubscribe();
    }
}
