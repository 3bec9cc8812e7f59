package com.sellezo.getnim;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.getnimapp.getnim.R;
import com.robotemplates.webviewapp.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.GetNimServer;

/** What the app's tests share: the phone, the server stand-in, and a user's common steps. */
public abstract class AppTestBase {
    protected static final String PASSWORD = "secret-1";
    private static int sCounter;

    protected Phone phone;
    protected GetNimServer server;
    protected Application app;

    @Before
    public void startPhone() {
        // The server is started once per JVM. server() also sets the URL properties the app reads.
        server = Phone.server();
        phone = new Phone();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void clearStubSettings() {
        // Keeps one test's failing stubs from leaking into the next.
        System.clearProperty("stubs.failing");
    }

    protected static String newEmail() {
        // The counter and nanoTime together keep addresses unique across tests that share one
        // server.
        return "user" + (++sCounter) + "." + System.nanoTime() + "@example.com";
    }

    /** On the sign-in screen: fills the fields and taps the button. */
    protected void submit(String button, String email, String password) {
        phone.type("et_email", email);
        phone.type("et_password", password);
        phone.tap(button);
    }

    /** Starts the app, creates an account and signs in; the main screen shows, its dialogs closed. */
    protected String signUpAndIn(boolean remember) {
        String email = newEmail();
        phone.launch(null);
        submit("btn_register", email, PASSWORD);
        assertEquals(app.getString(R.string.response_1001), phone.text("tv_message"));
        // Remember-me starts checked, so the tap unchecks it.
        if (!remember) {
            phone.tap("cb_remember");
        }
        submit("btn_login", email, PASSWORD);
        assertEquals(WebViewActivity.class, phone.top().getClass());
        closeDialogs();
        return email;
    }

    /** Closes the notices the main screen opens at start: the update offer, the do-not-tap notice (read). */
    protected void closeDialogs() {
        while (phone.topDialog() != null) {
            // The do-not-tap notice is closed with its positive button so it counts as read. Other
            // dialogs are closed with back.
            if (app.getString(R.string.please_dont_tap_ads_for_rewards).equals(phone.text("message"))) {
                phone.tap("button1");
            } else {
                phone.back();
            }
        }
    }

    /** Verifies the email from Settings with the code the server stand-in mails. */
    protected void verifyEmail(String email) {
        phone.tap("navigation_settings");
        phone.tap("tv_verify");
        phone.tap("btn_verify_email");
        phone.type("et_token", code(email));
        phone.tap("btn_verify_email");
    }

    /** The code in the last mail the server stand-in sent to this address. */
    protected String code(String email) {
        String mail = server.lastMail(email);
        // The code is the mail's last six characters.
        return mail.substring(mail.length() - 6);
    }
}
