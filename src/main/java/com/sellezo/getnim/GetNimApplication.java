package com.sellezo.getnim;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.getnimapp.getnim.R;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.utils.Constants;

/**
 * Process-wide setup: the API helper, the login screen it falls back to, and the notification
 * channel. It also holds UI helpers shared by the screens.
 */
public class GetNimApplication extends Application {

    /**
     * Last known balance in lunas, shown by the screens before their own request answers.
     */
    private static float sCurrentBalance;

    @Override
    public void onCreate() {
        super.onCreate();

        APIHelper.init(this);
        APIHelper.setLoginActivity(LoginActivity.class);

        // The reminder notification posts to the channel whose id is the app name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public static float getCurrentBalance() {
        return sCurrentBalance;
    }

    /**
     * The value lives only in this process and is back to 0 after a restart, until a screen sets
     * it again.
     */
    public static void setCurrentBalance(float balance) {
        sCurrentBalance = balance;
    }

    /**
     * Shows the "pull down to refresh" hint once; the key remembers that it was shown.
     */
    public static void showRefreshTooltip(Activity activity, View anchor, String key) {
        SharedPreferences preferences = activity.getSharedPreferences(Constants.GETNIM_APP_PREFERENCES, MODE_PRIVATE);
        // A missing key reads as true, meaning "not yet shown". Each screen passes its own key.
        if (preferences.getBoolean(key, true)) {
            Toast.makeText(activity, R.string.pull_down_to_refresh, Toast.LENGTH_LONG).show();
            // apply writes to disk later, but the in-memory value is false at once, so a second
            // call shows nothing.
            preferences.edit().putBoolean(key, false).apply();
        }
    }

    public static void showSnackBarMessage(Activity activity, int viewId, String message) {
        // With no activity, or no view with that id, the message is skipped.
        View view = activity == null ? null : activity.findViewById(viewId);
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        }
    }
}
