/*
 * Shows the balance and recent transaction history, and lets the user send funds to a wallet
 * address or to a user by email. When the view is created it starts two independent requests, one
 * for the balance and one for the first page of transactions. Both go into one
 * CompositeSubscription and are handled on the main thread; pull-to-refresh and a finished send
 * repeat both. The send form is checked locally into mAmount, mType and mRecipient, and only when
 * every check passes are these handed to a SendTransactionDialog, which reports back through
 * onTransactionSent. mBalance, filled by the balance response, is the limit that an amount is
 * checked against.
 */
package com.sellezo.getnim.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.getnimapp.getnim.R;
import com.sellezo.getnim.GetNimApplication;
import com.sellezo.getnim.adapters.TransactionEntryAdapter;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.api.model.TransactionEntry;
import com.sellezo.getnim.api.network.NetworkUtil;
import com.sellezo.getnim.api.utils.Constants;
import com.sellezo.getnim.api.utils.Validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BalanceFragment extends Fragment implements SendTransactionDialog.Listener {

    public static final String TAG = "BalanceFragment";

    private ListView mTransactionsHistory;
    private TextView mBalanceView;
    private TextView mAddressView;
    private TextView mUserView;
    private TextView mAmountView;
    private TextView mMaxAmount;

    private RadioGroup mTransactionTypeRadioGroup;
    private RadioButton mSendToAddressRadioButton;
    private RadioButton mSendToUserRadioButton;

    private Button mSendButton;

    private SwipeRefreshLayout pullToRefresh;

    /**
     * Balance in base units from the last server response. It stays 0 until the first response
     * arrives, so until then any positive amount fails the balance check in sendTransaction.
     */
    private float  mBalance;
    /**
     * Form values captured by sendTransaction and read by showSendTransactionDialog; mType is
     * "address", "user" or empty.
     */
    private String mAmount;
    private String mType;
    private String mRecipient;

    private CompositeSubscription mSubscriptions;

    private final String PREFERENCE_REFRESH_BALANCE_TOOLTIP = "Refresh Balance ToolTip";

    public BalanceFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_balance, container, false);

        // Created before initViews and the two requests, since both requests add to it.
        mSubscriptions = new CompositeSubscription();

        initViews(rootView);

        updateBalance();
        updateTrasactions();

        return rootView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        mSendButton = view.findViewById(R.id.send_button);
        mBalanceView = view.findViewById(R.id.balance_label);
        mAddressView = view.findViewById(R.id.address);
        mUserView = view.findViewById(R.id.user);
        mAmountView = view.findViewById(R.id.amount);
        mMaxAmount = view.findViewById(R.id.max_amount);

        mSendToAddressRadioButton = view.findViewById(R.id.sendToAddress);
        mSendToUserRadioButton = view.findViewById(R.id.sendToUser);
        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        mTransactionTypeRadioGroup = view.findViewById(R.id.type);

        mTransactionsHistory = view.findViewById(R.id.lv_transactions);

        // Fills the label from the application's cached balance until the server responds.
        mBalanceView.setText(String.format("%s %.2f %s", getResources().getString(R.string.label_balance), GetNimApplication.getCurrentBalance() / Constants.LUNAS_PER_NIM, Constants.EARN_UNITS));

        mMaxAmount.setOnClickListener(v -> {
            setError();
            // Fills in the whole cached balance with five decimals and a point, so 123456 becomes
            // "1.23456" in every locale. Old field errors are cleared first.
            mAmountView.setText(String.format(Locale.US, "%.5f", GetNimApplication.getCurrentBalance() / Constants.LUNAS_PER_NIM));
        });

        mSendToAddressRadioButton.setTextColor(mBalanceView.getTextColors());
        // Checking a radio button focuses its field, and focusing a field checks its button, so
        // either action picks the same send type. The loop stops because setChecked on a button
        // that is already checked does not fire its listener again.
        mSendToAddressRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mAddressView.requestFocus();
            }
        });

        mSendToUserRadioButton.setTextColor(mBalanceView.getTextColors());
        mSendToUserRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mUserView.requestFocus();
            }
        });

        mAddressView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mSendToAddressRadioButton.setChecked(true);
            }
        });

        mUserView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mSendToUserRadioButton.setChecked(true);
            }
        });

        // Returning false leaves the touch to the list; lifting or cancelling the touch enables
        // refresh again.
        mTransactionsHistory.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                pullToRefresh.setEnabled(true);
            }
            return false;
        });

        mTransactionsHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The top of the first visible row is taken as 0 for an empty list; a negative
                // value means the first row is partly scrolled off.
                int topRowVerticalPosition = (view == null || view.getChildCount() == 0) ?
                        0 : view.getChildAt(0).getTop();
                // Pull-to-refresh is allowed only at the very top of the list. For example, item 0
                // with a top of -20 disables it, so pulling down scrolls the list instead.
                pullToRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        pullToRefresh.setOnRefreshListener(() -> {
            updateBalance();
            updateTrasactions();
        });

        mSendButton.setOnClickListener(v -> {
            sendTransaction();
        });
        
        GetNimApplication.showRefreshTooltip(getActivity(), mBalanceView, PREFERENCE_REFRESH_BALANCE_TOOLTIP);
    }

    private void setError() {
        mAmountView.setError(null);
        mAddressView.setError(null);
        mUserView.setError(null);
    }

    private void sendTransaction() {
        // Clears old field errors so only the current attempt's errors show.
        setError();
        // Counts failed checks. Every check runs, so each bad field shows its error at the same
        // time.
        int cancel = 0;

        mAmount = mAmountView.getText().toString();
        mRecipient = "";
        mType = "";


        // The amount is parsed only after validateAmount accepts the text, and zero or negative
        // amounts are rejected before the balance comparison.
        if (!Validation.validateAmount(mAmount)) {
            mAmountView.setError(getString(R.string.invalid_amount));
            cancel++;
        } else if (Float.parseFloat(mAmount) <= 0.0f) {
            mAmountView.setError(getString(R.string.amount_can_not_be_zero_or_negative));
            cancel++;
        } else if (Float.parseFloat(mAmount) > mBalance / (float) Constants.LUNAS_PER_NIM) {
            // mBalance is in base units, the entered amount in NIM
            mAmountView.setError(getString(R.string.amount_can_not_be_greater_than_balance));
            cancel++;
        }

        // With neither radio button checked no case matches, so type and recipient stay empty and
        // no recipient error is counted.
        switch (mTransactionTypeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.sendToAddress:
                mType = "address";
                mRecipient = mAddressView.getText().toString();
                if (!Validation.validateAddress(mRecipient)) {
                    cancel++;
                    mAddressView.setError(getString(R.string.invalid_address));
                }
                break;
            case R.id.sendToUser:
                mType = "user";
                mRecipient = mUserView.getText().toString();
                // A user recipient is identified by an email address.
                if (!Validation.validateEmail(mRecipient)) {
                    cancel++;
                    mUserView.setError(getString(R.string.invalid_email));
                }
                break;
        }

        if (cancel == 0) {
            showSendTransactionDialog();
        } else {
            showSnackBarMessage(getString(R.string.invalid_details));
        }
    }

    private void showSendTransactionDialog() {
        // The dialog gets this fragment as its listener, and all the data it needs, credentials
        // included, through its arguments bundle.
        SendTransactionDialog dialogFragment = SendTransactionDialog.newInstance(this);

        Bundle arguments = new Bundle();
        arguments.putString("id", APIHelper.getUserId());
        arguments.putString("token", APIHelper.getToken());
        arguments.putString("type", mType);
        arguments.putString("recipient", mRecipient);
        arguments.putString("amount", mAmount);
        dialogFragment.setArguments(arguments);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(dialogFragment, SendTransactionDialog.TAG);
        // Commits even after the activity has saved its state; in that case the dialog may be lost
        // on restore instead of the commit throwing.
        transaction.commitAllowingStateLoss();
    }

    private void showSnackBarMessage(String message) {
        GetNimApplication.showSnackBarMessage(getActivity(), R.id.activity_main, message);
    }

    private void updateTrasactions() {
        HashMap<String, String> params = new HashMap<>();
        // Only the first page of up to 15 entries is requested, and each refresh replaces the
        // shown list.
        params.put("page", "1");
        params.put("limit", "15");
        mSubscriptions.add(NetworkUtil.getRetrofit(APIHelper.getToken()).getTransactions(APIHelper.getUserId(), params)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleTrasactionsResponse, this::handleTrasactionsError));

    }

    public void handleTrasactionsResponse(TransactionEntry[] transactionEntries) {
        // Each response builds a new adapter over a mutable copy of the array, replacing the
        // previous adapter.
        TransactionEntryAdapter adapter = new TransactionEntryAdapter(getActivity(), new ArrayList<>(Arrays.asList(transactionEntries)));
        getActivity().runOnUiThread(() -> {
            mTransactionsHistory.setAdapter(adapter);
        });
    }

    public void handleTrasactionsError(Throwable error) {
        // Only logs; the refresh spinner is stopped by the balance callbacks, not here.
        Log.e(TAG, "Error trying to get transaction history: " + error);
    }

    private void updateBalance() {
        mSubscriptions.add(NetworkUtil.getRetrofit(APIHelper.getToken()).getBalance(APIHelper.getUserId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleBalanceResponse, this::handleBalanceError));
    }

    public void handleBalanceResponse(int balance) {
        // Stored for the amount check in sendTransaction, then shown and copied into the
        // application cache.
        mBalance = balance;
        getActivity().runOnUiThread( () -> {
            pullToRefresh.setRefreshing(false);
        });
        Log.i(TAG, "currencyName: NIM");
        Log.i(TAG, "balance: " + mBalance);
        getActivity().runOnUiThread( () -> {
            // The label uses the action_balance text here, while the initial label in initViews
            // uses label_balance; both print two decimals in the default locale.
            mBalanceView.setText(String.format("%s %.2f %s", getText(R.string.action_balance), mBalance / Constants.LUNAS_PER_NIM, Constants.EARN_UNITS));
        });

        ((GetNimApplication)(getActivity().getApplication())).setCurrentBalance(mBalance);
    }

    public void handleBalanceError(Throwable error) {
        getActivity().runOnUiThread( () -> {
            pullToRefresh.setRefreshing(false);
        });
        Log.e(TAG, "Error trying to get the current balance: " + error);
    }

    @Override
    public void onTransactionSent() {
        // After a send, both the balance and the history are fetched again.
        updateBalance();
        updateTrasactions();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // After super.onAttach the host activity is available, so the keyboard is closed from the
        // focused view, if there is one.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // In RxJava 1, an unsubscribed CompositeSubscription cancels anything added to it later,
        // and a new one is made only in onCreateView.
        mSubscriptions.unsubscribe();
    }
}
