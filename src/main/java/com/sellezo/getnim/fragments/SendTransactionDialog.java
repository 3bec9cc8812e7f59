/*
 * Confirms and sends a transfer of an amount to a recipient. The caller supplies token, id,
 * amount, type and recipient as arguments, and the user enters a password. The send request runs
 * on the IO scheduler, and its result is handled on the main thread. On success the form collapses
 * to an OK button, and for address transfers a button appears that opens a web page for the
 * result. On failure a message built from the server's error code is shown and the user may try
 * again. A success flag, set by the response handler and read by the OK button, decides whether
 * the caller's Listener hears about the send when the dialog closes.
 */
package com.sellezo.getnim.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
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
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.api.model.Response;
import com.sellezo.getnim.api.model.Transaction;
import com.sellezo.getnim.api.network.NetworkUtil;
import com.sellezo.getnim.api.utils.Constants;
import com.sellezo.getnim.api.utils.Validation;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SendTransactionDialog extends DialogFragment {

    public static final String TAG = "SendTransactionDialog";

    private String mToken;
    private String mId;
    private String mAmount;
    private String mType;
    private String mRecipient;

    /**
     * True only after a successful response. It is cleared at the start of every send attempt and
     * read when OK is pressed to decide whether to notify mListener.
     */
    private boolean mTransactionProcessed;

    private TextView mTvAmount;
    private TextView mTvMessage;
    private TextView mTvRecipient;
    private TextView mTvNotice;

    private EditText mEtPassword;

    private TextInputLayout mTiPassword;

    private Button mBtSend;
    private Button mBtOk;
    private Button mBtCancel;
    private Button mBtTransaction;

    private ProgressBar mProgressBar;

    /**
     * Set by newInstance rather than through the arguments bundle, and called only from
     * checkTransactionProcessed.
     */
    private Listener mListener;
    /**
     * Holds the in-flight send request so onDestroy can unsubscribe it and neither handler runs
     * against a destroyed dialog.
     */
    private CompositeSubscription mSubscriptions;

    /**
     * Callers must also set an arguments bundle with the keys read by getData before the dialog is
     * shown, because onCreateView reads it.
     */
    public static SendTransactionDialog newInstance(Listener listener) {
        SendTransactionDialog f = new SendTransactionDialog();
        f.mListener = listener;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.dialog_send_transaction, container, false);
        // Created before any click can reach requestTransactionProcess, which adds to it.
        mSubscriptions = new CompositeSubscription();
        // Arguments must be read before initViews, which displays mAmount and mRecipient.
        getData();
        initViews(view);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar; requestFeature must be called before the dialog's content is set,
        // so it happens right after creation.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Reads the five string arguments; a key that is absent yields null.
     */
    private void getData() {
        Bundle args = getArguments();
        mToken = args.getString("token");
        mId = args.getString("id");
        mAmount = args.getString("amount");
        mType = args.getString("type");
        mRecipient = args.getString("recipient");
    }

    private void initViews(View v) {
        mEtPassword = v.findViewById(R.id.et_password);

        mProgressBar = v.findViewById(org.alfonz.view.R.id.progress);

        mTvAmount = v.findViewById(R.id.tv_amount);
        mTvMessage = v.findViewById(R.id.tv_message);
        mTvRecipient = v.findViewById(R.id.tv_recipient);
        mTvNotice = v.findViewById(R.id.tv_notice);

        mTiPassword = v.findViewById(R.id.ti_password);

        mBtSend = v.findViewById(R.id.btn_remove_user);
        mBtOk = v.findViewById(R.id.btn_ok);
        mBtCancel = v.findViewById(R.id.btn_cancel);
        mBtTransaction = v.findViewById(R.id.btn_transaction);

        mTvAmount.setText(mAmount);
        mTvRecipient.setText(mRecipient);

        // Send validates and submits, OK closes and may notify the listener, and Cancel closes
        // without notifying.
        mBtSend.setOnClickListener(view -> requestTransaction());

        mBtOk.setOnClickListener(view -> checkTransactionProcessed());

        mBtCancel.setOnClickListener(view -> dismiss());
    }

    /**
     * Resets what a previous attempt left behind, including the click handler that the
     * email-not-verified error attaches to the message, so a retry does not keep an old error or
     * an old link.
     */
    private void setEmptyFields() {
        mTiPassword.setError(null);
        mTvMessage.setText(null);
        mTvMessage.setOnClickListener(null);
        mTransactionProcessed = false;
    }

    /**
     * Validates the password and requests the transaction.
     */
    private void requestTransaction() {
        setEmptyFields();

        // Values
        String password = mEtPassword.getText().toString();

        boolean error = false;
        // If Validation rejects the password, the field shows the error and no request is sent.
        if (!Validation.validateFields(password)) {
            error = true;
            mTiPassword.setError(getString(R.string.invalid_password));
        }

        if (!error) {
            mProgressBar.setVisibility(View.VISIBLE);
            Transaction transaction = new Transaction();
            transaction.setPassword(password);
            // Converts the NIM amount string to whole lunas: "0.5" becomes Math.round(0.5f ×
            // LUNAS_PER_NIM) cast to int. mAmount must be a decimal number string, since
            // parseFloat throws otherwise.
            transaction.setAmount((int) Math.round(Float.parseFloat(mAmount) * Constants.LUNAS_PER_NIM));
            transaction.setType(mType);
            transaction.setRecipient(mRecipient);

            requestTransactionProcess(mId, transaction);
        }
    }

    /**
     * Request transaction send process.
     */
    private void requestTransactionProcess(String id, Transaction transaction) {
        // subscribeOn moves the network call to the IO scheduler, and observeOn delivers both
        // handlers on the main thread, where they update views. Adding the request to
        // mSubscriptions ties it to the dialog's lifetime.
        mSubscriptions.add(NetworkUtil.getRetrofit(mToken).sendTransaction(id, transaction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::handleError)
        );
    }

    /**
     * Switches to the finished state: progress, Send, Cancel and password are hidden, OK is shown,
     * and the flag is set so that OK notifies the listener.
     */
    private void handleResponse(Response response) {
        mTransactionProcessed = true;

        mProgressBar.setVisibility(View.GONE);
        mBtSend.setVisibility(View.GONE);
        mBtCancel.setVisibility(View.GONE);
        mTiPassword.setVisibility(View.GONE);
        mBtOk.setVisibility(View.VISIBLE);

        mTvNotice.setTextColor(ContextCompat.getColor(getActivity(), R.color.completeColor));
        mTvNotice.setText("Transaction sent!");

        // Only sends of type "address" get the extra button, which opens a web page for the
        // response code through an ACTION_VIEW intent.
        if (mType.equals("address")) {
            mBtTransaction.setVisibility(View.VISIBLE);
            mBtTransaction.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://nimiq.watch/#" + response.getCode()));
                startActivity(intent);
            });
        }
    }

    /**
     * Parses the error body of an HTTP failure into a Response and shows the message for its code;
     * any other failure counts as a network error.
     */
    private void handleError(Throwable error) {
        mProgressBar.setVisibility(View.GONE);

        if (error instanceof HttpException) {
            Gson gson = new GsonBuilder().create();

            try {
                // Any failure while reading or parsing the body is caught below and only logged,
                // including a null Response from an empty body, so no message is shown in that
                // case.
                String string = ((HttpException) error).response().errorBody().string();
                Response response = gson.fromJson(string, Response.class);

                // Codes starting with "2" carry an amount in lunas as their data, shown in NIM
                // with two decimals: data "250" becomes 250 / LUNAS_PER_NIM formatted with %.2f.
                // That value and EARN_UNITS are then placed into the code's message.
                if (response.getCode().startsWith("2")) {
                    // Message formatted with an amount in NIM.
                    String value = String.format("%.2f",(Double.parseDouble(response.getStringData()) / Constants.LUNAS_PER_NIM));

                    showMessage(String.format(APIHelper.getCodeMessage(getActivity(),
                            response.getCode()), value, Constants.EARN_UNITS));
                } else if (response.getCode().equals("1024")) {
                    // Email not verified.
                    showMessage(Html.fromHtml(APIHelper.getCodeMessage(getActivity(), response.getCode())));

                    // Tapping the message opens the verify screen and closes this dialog;
                    // setEmptyFields removes this handler on the next attempt.
                    mTvMessage.setOnClickListener(view -> {
                        // Open verify email screen.
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        // If a WebViewActivity is already in the task, the activities above it are
                        // finished rather than another copy being stacked.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setData(Uri.parse("http://getnimapp/verify"));
                        startActivity(intent);
                        dismiss();
                    });
                } else {
                    // Every other error.
                    showMessage(APIHelper.getCodeMessage(getActivity(), response.getCode()));
                }
            } catch (Exception e) {
                // Crashlytics.
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            // Other errors, no internet connection or something else.
            showMessage(getString(R.string.network_error));
        }
    }

    /**
     * mListener hears about the send only when the latest attempt succeeded; the dialog closes
     * either way.
     */
    private void checkTransactionProcessed() {
        if (mTransactionProcessed) {
            mListener.onTransactionSent();
        }
        dismiss();
    }

    /**
     * Takes a CharSequence so that the HTML-formatted message keeps its styling.
     */
    private void showMessage(CharSequence message) {
        mTvMessage.setVisibility(View.VISIBLE);
        mTvMessage.setText(message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a pending send so its handlers no longer touch this dialog's views.
        mSubscriptions.unsubscribe();
    }

    /**
     * Implemented by the host to learn that a send succeeded and the user pressed OK.
     */
    public interface Listener {

        void onTransactionSent();
    }
}
