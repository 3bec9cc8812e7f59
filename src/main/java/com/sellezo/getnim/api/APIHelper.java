/*
 * Process-wide session helper: init opens the shared preferences and registers lifecycle
 * callbacks, and most other methods read or write the user id, token and remember flag stored
 * there. By counting started activities it detects when the app enters the foreground or
 * background. Entering the foreground with no id or token sends the user to the login activity;
 * leaving it with remember-user off logs out. accumulatePrize sends a prize for the stored user
 * with the stored token. init must run first, since the other methods use the preferences without
 * a null check.
 */
package com.sellezo.getnim.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.sellezo.getnim.api.model.Prize;
import com.sellezo.getnim.api.model.Response;
import com.sellezo.getnim.api.network.NetworkUtil;
import com.sellezo.getnim.api.utils.Constants;

import java.lang.ref.WeakReference;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class APIHelper implements Application.ActivityLifecycleCallbacks {
    private static final String PREFERENCE_REMEMBER_USER = "Remember User";
    private static APIHelper mInstance;
    private static final String TAG = "APIHelper";
    /**
     * Started-activity count: a change from 0 to 1 means foreground, and from 1 to 0 means
     * background.
     */
    private static int mActivityReferences = 0;
    /**
     * Set on each stop so that a configuration change such as rotation, which stops and restarts
     * an activity, is not treated as leaving and re-entering the app.
     */
    private static boolean mIsActivityChangingConfigurations = false;
    private static boolean mMovedToBackground = false;
    private static SharedPreferences mSharedPreferences;
    /**
     * Weak so the helper never keeps the last started activity alive.
     */
    private static WeakReference<Activity> mActivityRef;
    private static Class mLoginActivity;

    public static void init(Application application) {
        mInstance = new APIHelper();

        // Preferences are opened only on the first init; later calls reuse them.
        if (mSharedPreferences == null)
            mSharedPreferences = application.getApplicationContext().getSharedPreferences(Constants.GETNIM_API_PREFERENCES, Context.MODE_PRIVATE);

        application.registerActivityLifecycleCallbacks(mInstance);
    }

    public static void setLoginActivity(Class activityClass) {
        mLoginActivity = activityClass;
    }

    public static void accumulatePrize(CompositeSubscription compositeSubscription, int amount, Action1<Response> onNext, Action1<Throwable> onError) {
        Prize prize = new Prize();
        prize.setAmount(amount);

        // Network work runs on IO and callbacks on the main thread; adding the subscription to the
        // caller's composite lets the caller cancel it. When logged out, id and token are empty
        // strings.
        compositeSubscription.add(NetworkUtil.getRetrofit(getToken()).accumulatePrize(getUserId(), prize)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(onNext, onError));
    }

    public static String getCodeMessage(Context context, String code) {
        // The lookup is "response_" + code in string resources; an unknown code has id 0 and is
        // shown as the code itself.
        int id = context.getResources().getIdentifier("response_" + code, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : code;
    }

    public static void logout() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Empty strings rather than removal; the foreground check treats empty values as logged
        // out.
        editor.putString(Constants.ID, "");
        editor.putString(Constants.TOKEN, "");
        editor.apply();

        // Redirect only while in the foreground; in the background, the next foreground start sees
        // the empty id and redirects then.
        if (!mMovedToBackground)
            finishLoggedInActivity();
    }

    private static void finishLoggedInActivity() {
        // Skipped if the activity was collected or is already the login screen; CLEAR_TOP removes
        // activities above an existing login activity in the task before the current one is
        // finished.
        if (mActivityRef.get() != null && mActivityRef.get().getClass() != mLoginActivity) {
            Intent intent = new Intent(mActivityRef.get(), mLoginActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivityRef.get().startActivity(intent);
            mActivityRef.get().finish();
        }
    }

    public static String getToken() {
        return mSharedPreferences.getString(Constants.TOKEN, "");
    }

    public static String getUserId() {
        return mSharedPreferences.getString(Constants.ID, "");
    }

    public static void setRememberUser(boolean isRemember) {
        // commit writes synchronously, unlike apply in logout.
        mSharedPreferences.edit().putBoolean(PREFERENCE_REMEMBER_USER, isRemember).commit();
    }

    public static boolean getRememberUser() {
        // Defaults to true, so users are remembered unless this was set false.
        return mSharedPreferences.getBoolean(PREFERENCE_REMEMBER_USER, true);
    }

    public static SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.w(TAG, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.w(TAG, "onActivityStarted");
        // Updated on every start, so it always points at the most recently started activity.
        mActivityRef = new WeakReference<>(activity);

        // Example: A starts (count 1, foreground), B starts (2), A stops (1), and only the first
        // step triggers this block; after rotation the flag is still true, so the restart is not
        // treated as a foreground entry.
        if (++mActivityReferences == 1 && !mIsActivityChangingConfigurations) {
            // App enters foreground
            mMovedToBackground = false;

            if (getUserId() == null || getToken() == null || getUserId().isEmpty() || getToken().isEmpty())
                finishLoggedInActivity();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.w(TAG, "onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.w(TAG, "onActivityPaused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.w(TAG, "onActivityStopped");
        // Recorded on stop and read at the next start, so a rotating activity stops with the flag
        // true and neither branch fires.
        mIsActivityChangingConfigurations = activity.isChangingConfigurations();

        if (--mActivityReferences == 0 && !mIsActivityChangingConfigurations) {
            // App enters background
            mMovedToBackground = true;

            // When the app is left with remember-user off, the session is cleared, except when the
            // login activity was the last one shown.
            if (!getRememberUser() && !activity.getClass().equals(mLoginActivity))
                logout();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.w(TAG, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.w(TAG, "onActivityDestroyed");
    }
}
