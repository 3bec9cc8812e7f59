/*
 * Signs a user in, registers a new account or opens the password reset. Every request runs through
 * RxJava on an IO thread and is answered on the main thread. A successful sign-in stores the id,
 * token and rewards token in the API helper's preferences, then calls goOn. goOn either returns
 * RESULT_OK to the caller or opens the main screen with the incoming data, and then finishes. When
 * an id and token are already stored, onCreate skips the form and goes on at once. Server errors
 * arrive as a JSON Response body whose code the API helper maps to text shown under the form.
 */
package com.sellezo.getnim;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.getnimapp.getnim.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.robotemplates.webviewapp.activity.WebViewActivity;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.api.model.Login;
import com.sellezo.getnim.api.model.Response;
import com.sellezo.getnim.api.model.User;
import com.sellezo.getnim.api.network.NetworkUtil;
import com.sellezo.getnim.api.utils.Constants;
import com.sellezo.getnim.api.utils.Validation;
import com.sellezo.getnim.fragments.ResetPasswordDialog;

import java.util.Locale;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Sign in, create an account or reset the password. Started by a partner app with
 * getnimapp://login/ it returns RESULT_OK once signed in; started with http://getnimapp/... it
 * hands that data on to the main screen.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText mEtEmail;
    private EditText mEtPassword;
    private TextInputLayout mTiEmail;
    private TextInputLayout mTiPassword;
    private CheckBox mCbRemember;
    private TextView mTvMessage;
    private ProgressBar mProgressBar;

    /**
     * Holds every pending request so onDestroy can cancel them together. It stays null when
     * onCreate goes on early.
     */
    private CompositeSubscription mSubscriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Already signed in: go straight on.
        if (!APIHelper.getUserId().isEmpty() && !APIHelper.getToken().isEmpty()) {
            // goOn finishes the activity. The return keeps the layout from being set and leaves
            // the fields, mSubscriptions included, null.
            goOn();
            return;
        }

        setContentView(R.layout.activity_login);
        mSubscriptions = new CompositeSubscription();

        mEtEmail = findViewById(R.id.et_email);
        mEtPassword = findViewById(R.id.et_password);
        mTiEmail = findViewById(R.id.ti_email);
        mTiPassword = findViewById(R.id.ti_password);
        mCbRemember = findViewById(R.id.cb_remember);
        mTvMessage = findViewById(R.id.tv_message);
        // The progress bar is found by the view library's own id, not by one of this app's
        // resources.
        mProgressBar = findViewById(org.alfonz.view.R.id.progress);

        findViewById(R.id.btn_login).setOnClickListener(v -> login());
        findViewById(R.id.btn_register).setOnClickListener(v -> register());
        findViewById(R.id.btn_forgot_password).setOnClickListener(v -> showResetPasswordDialog());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in goOn would still return the first intent, so data from a
        // newer launch would be ignored.
        setIntent(intent);
    }

    private void goOn() {
        Uri data = getIntent().getData();
        // Only the custom scheme counts as a caller waiting for a result. http data, or none,
        // opens the main screen, which reads the same data to pick its tab.
        if (data != null && "getnimapp".equals(data.getScheme())) {
            setResult(RESULT_OK);
        } else {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.setData(data);
            startActivity(intent);
        }
        // Finishing in both branches removes this screen from the back stack; in the first branch
        // it also delivers the result.
        finish();
    }

    /**
     * Checks the fields, showing an error on each bad one; true when both are fine.
     */
    private boolean validate(String email, String password) {
        // Old errors and the message are cleared first. Both checks always run, so a bad email and
        // a bad password are flagged at once.
        mTiEmail.setError(null);
        mTiPassword.setError(null);
        mTvMessage.setVisibility(View.GONE);

        boolean valid = true;
        if (!Validation.validateEmail(email)) {
            valid = false;
            mTiEmail.setError(getString(R.string.invalid_email));
        }
        if (!Validation.validateFields(password)) {
            valid = false;
            mTiPassword.setError(getString(R.string.invalid_password));
        }
        return valid;
    }

    private void login() {
        String email = mEtEmail.getText().toString();
        String password = mEtPassword.getText().toString();
        if (!validate(email, password)) {
            return;
        }
        // Hidden again by whichever handler receives the outcome.
        mProgressBar.setVisibility(View.VISIBLE);

        Login login = new Login();
        // The body carries the device's ANDROID_ID and the default locale's language code, such as
        // en. The email and password go to getRetrofit, not into this body.
        login.setDevice_id(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        login.setLanguage(Locale.getDefault().getLanguage());

        // subscribeOn keeps the network call off the main thread, and observeOn brings the answer
        // back to it so the handlers may touch views. Adding to mSubscriptions lets onDestroy
        // cancel the call.
        mSubscriptions.add(NetworkUtil.getRetrofit(email, password).login(login)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleLoginResponse, this::handleError));
    }

    private void handleLoginResponse(Response response) {
        mProgressBar.setVisibility(View.GONE);

        // Each value is read from the response data map by the same key it is stored under. commit
        // writes synchronously, so the stored session is in place before goOn leaves this screen.
        APIHelper.getSharedPreferences().edit()
                .putString(Constants.ID, (String) response.getData().get(Constants.ID))
                .putString(Constants.TOKEN, (String) response.getData().get(Constants.TOKEN))
                .putString(Constants.REWARDS_TOKEN, (String) response.getData().get(Constants.REWARDS_TOKEN))
                .commit();
        APIHelper.setRememberUser(mCbRemember.isChecked());

        goOn();
    }

    private void register() {
        String email = mEtEmail.getText().toString();
        String password = mEtPassword.getText().toString();
        if (!validate(email, password)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);

        // Registration does not sign in. Only the server's code message is shown, and the user
        // must still log in.
        User user = new User();
        user.setEmail(email);
        user.setPassword(password);
        mSubscriptions.add(NetworkUtil.getRetrofit().register(user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    mProgressBar.setVisibility(View.GONE);
                    showMessage(APIHelper.getCodeMessage(this, response.getCode()));
                }, this::handleError));
    }

    private void showResetPasswordDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added by tag with no container, so the fragment shows as a dialog over this screen.
        ft.add(new ResetPasswordDialog(), ResetPasswordDialog.TAG);
        ft.commitAllowingStateLoss();
    }

    private void handleError(Throwable error) {
        mProgressBar.setVisibility(View.GONE);

        // An HTTP error carries a JSON Response whose code becomes the message. Any failure
        // reading or parsing that body is logged to Crashlytics and leaves the message as it was.
        // Other errors, such as a lost connection, show the generic network text.
        if (error instanceof HttpException) {
            Gson gson = new GsonBuilder().create();
            try {
                String errorBody = ((HttpException) error).response().errorBody().string();
                Response response = gson.fromJson(errorBody, Response.class);
                showMessage(APIHelper.getCodeMessage(this, response.getCode()));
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
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate went on before building the form.
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }
    }
}
