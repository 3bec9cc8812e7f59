/*
 * Posts a notification whenever this receiver gets a broadcast, no matter what the incoming intent
 * holds. Tapping the notification opens LoginActivity with a fixed sweepstakes URI as its data.
 * The notification then dismisses itself.
 */
package com.sellezo.getnim.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.getnimapp.getnim.R;
import com.sellezo.getnim.LoginActivity;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent loginActivityIntent = new Intent(context, LoginActivity.class);
        String url = "http://getnimapp/sweepstakes";
        loginActivityIntent.setData(Uri.parse(url));
        // With both flags set, if LoginActivity is already on top of the task, that instance gets
        // the intent instead of a new one being created. Any activities above an existing instance
        // are cleared.
        loginActivityIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes
        // its contents, so repeated alarms do not pile up separate pending intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                loginActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The app name string is used as the notification channel id.
        Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("GetNIM Sweepstakes")
                .setContentText("Get tickets for the next drawing!")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                // Set the intent that will fire when the user taps the notification
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        // The fixed id 0 makes each alarm replace the previous notification rather than stacking a
        // new one.
        nm.notify(0, notification);
    }
}
