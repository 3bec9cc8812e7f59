package com.sellezo.getnim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.getnimapp.getnim.R;
import com.robotemplates.webviewapp.activity.WebViewActivity;
import com.sellezo.getnim.fragments.SweepstakesDialog;
import com.sellezo.getnim.fragments.SweepstakesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** A ticket by rewarded video, the prize, the countdowns and the reminder. */
@RunWith(RobolectricTestRunner.class)
public class SweepstakesTest extends AppTestBase {

    private void getTicket() {
        signUpAndIn(true);
        phone.tap("navigation_sweepstakes");
        // price_label reads like "Current Prize 1.23 NIM", as the format check below also assumes,
        // so the word at index 2 is the amount, here 1.23.
        double prize = Double.parseDouble(phone.text("price_label").split(" ")[2]);
        assertEquals("0 tickets", phone.text("tickets_label"));
        assertTrue(phone.text("drawing_time_label").matches("Next Drawing \\d+:\\d\\d:\\d\\d"));
        // The button is only enabled once a video has loaded, as the last test shows, so the test
        // waits before checking it.
        phone.waitSeconds(1.5);
        assertTrue(phone.view("buttonSweepstakes").isEnabled());
        assertEquals("Get a ticket!", phone.text("buttonSweepstakes"));

        phone.tap("buttonSweepstakes");

        assertEquals("You got a ticket! 0.01 NIM were added to the prize.", ShadowToast.getTextOfLatestToast());
        assertTrue(((WebViewActivity) phone.top()).getSupportFragmentManager().findFragmentByTag(SweepstakesDialog.TAG) != null);
        assertEquals("Drawings are everyday at", phone.text("tv_drawings"));
        assertEquals("1 hour", phone.text("tv_ticket_time"));
        phone.tap("btn_ok");
        assertEquals("1 ticket", phone.text("tickets_label"));
        // %.2f rounds the sum. For example, 1.23 + 0.01 may come out as 1.2400000000000002, yet it
        // is still expected as "Current Prize 1.24 NIM".
        assertEquals(String.format("Current Prize %.2f NIM", prize + 0.01), phone.text("price_label"));
        // After a claim the button counts down the one-hour wait, so it shows 0:59 followed by
        // seconds.
        assertTrue(phone.text("buttonSweepstakes").startsWith("Get a ticket!\n0:59:"));
    }

    @Test
    public void ticketByVideoAndReminderOpensSweepstakes() {
        getTicket();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long inAnHour = System.currentTimeMillis() + 3600000;
        // The reminder must fall an hour after the claim; the one-minute margin absorbs the time
        // between scheduling the alarm and reading the clock here.
        assertTrue(Math.abs(alarm.triggerAtTime - inAnHour) < 60000);
        alarms.fireAlarm(alarm);
        phone.settle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm fired above is expected to have posted this notification as the first one.
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        // The channel id is the app name, and that channel must be registered, because Android 8
        // and later do not show a notification posted to an unknown channel.
        assertEquals(app.getString(R.string.app_name), reminder.getChannelId());
        assertTrue(notifications.getNotificationChannel(reminder.getChannelId()) != null);

        // Leaves the sweepstakes tab first, so that opening the notification has to bring the
        // sweepstakes fragment back.
        phone.tap("navigation_tools");
        assertTrue(phone.openNotification());
        Fragment shown = ((WebViewActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof SweepstakesFragment);
    }

    @Test
    public void ticketVideoFallsBackToAppLovin() {
        // Only AdMob fails here, so the same ticket flow has to succeed through the AppLovin
        // video.
        System.setProperty("stubs.failing", "admob");
        getTicket();
    }

    @Test
    public void ticketButtonComesBackWhenTheFallbackVideoLoadsLater() {
        // With both networks failing no video loads and the button stays disabled. Once AppLovin
        // no longer fails, a later load must enable the button within two seconds.
        System.setProperty("stubs.failing", "admob,applovin");
        signUpAndIn(true);
        phone.tap("navigation_sweepstakes");
        phone.waitSeconds(1.5);
        assertFalse(phone.view("buttonSweepstakes").isEnabled());

        System.setProperty("stubs.failing", "admob");
        phone.waitSeconds(2);
        assertTrue(phone.view("buttonSweepstakes").isEnabled());
    }
}
