/*
 * Drives the settings screen through the phone helper and the helpers inherited from AppTestBase:
 * each test signs up and in, opens the settings tab, then taps and types by view id name. It
 * checks what the screen and its dialogs show and which message each server response code brings
 * up. The same button id is tapped twice in a row, first to open a dialog and then to submit it,
 * and phone.recreate() is called mid-flow to check that a dialog survives its activity being
 * rebuilt.
 */
package com.sellezo.getnim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getnimapp.getnim.R;
import com.robotemplates.webviewapp.activity.WebViewActivity;
import com.sellezo.getnim.api.APIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profile, email change, password change, email verification, account removal. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    @Test
    public void profileShowsAndEmailChanges() {
        // signUpAndIn returns the account's email, which is compared below with what the profile
        // shows.
        String email = signUpAndIn(true);
        phone.tap("navigation_settings");
        assertEquals(email, phone.text("tv_email"));
        assertEquals(APIHelper.getUserId(), phone.text("tv_id"));
        assertTrue(phone.view("btn_change_email").isEnabled());
        // A fresh account is not verified yet, so tv_verify still offers verification.
        assertEquals(app.getString(R.string.verify_email), phone.text("tv_verify"));

        String newEmail = newEmail();
        phone.tap("btn_change_email");
        phone.type("et_email", "bad");
        phone.tap("btn_change_email");
        // "bad" fails the local email check, so the error goes on the field's TextInputLayout and
        // the dialog stays open for the next try.
        assertEquals(app.getString(R.string.invalid_email), ((android.support.design.widget.TextInputLayout) phone.view("ti_email")).getError());
        // The dialog the system makes anew still tells the screen.
        phone.recreate();
        phone.type("et_email", newEmail);
        phone.tap("btn_change_email");

        // Success closes the dialog, updates the profile in place and reports through a snackbar.
        assertNull(phone.topDialog());
        assertEquals(newEmail, phone.text("tv_email"));
        assertEquals(app.getString(R.string.email_changed_successfully), phone.text("snackbar_text"));
    }

    @Test
    public void refusedTokenShowsItsMessage() {
        signUpAndIn(true);
        phone.tap("navigation_settings");
        // commit() writes synchronously, so the next request already carries the refused token.
        APIHelper.getSharedPreferences().edit().putString("token", "stale").commit();
        phone.tap("btn_change_email");
        phone.type("et_email", newEmail());
        phone.tap("btn_change_email");
        assertEquals(app.getString(R.string.response_1004), phone.text("tv_message"));
    }

    @Test
    public void passwordChangesWithTheCurrentOne() {
        signUpAndIn(true);
        phone.tap("navigation_settings");
        phone.tap("btn_change_password");
        phone.type("et_password", "wrong");
        phone.type("et_new_password", "new-secret");
        phone.tap("btn_change_password");
        // The wrong current password brings the 1006 message and keeps the dialog open, so only
        // et_password is retyped; et_new_password still holds "new-secret".
        assertEquals(app.getString(R.string.response_1006), phone.text("tv_message"));

        phone.type("et_password", PASSWORD);
        phone.tap("btn_change_password");
        assertNull(phone.topDialog());
        assertEquals(app.getString(R.string.password_changed_successfully), phone.text("snackbar_text"));
    }

    @Test
    public void verificationTakesTheMailedCodeAndRestartsOn1012() {
        String email = signUpAndIn(true);
        phone.tap("navigation_settings");
        phone.tap("tv_verify");
        phone.tap("btn_verify_email");
        // With no code typed, the button answers with the 1008 message; code(email) then reads the
        // code issued for this account.
        assertEquals(app.getString(R.string.response_1008), phone.text("tv_message"));

        // Picks a six-digit value sure to differ from the real code: "111111" if the code happens
        // to be "000000", else "000000".
        String wrong = code(email).equals("000000") ? "111111" : "000000";
        for (int i = 0; i < 3; i++) {
            phone.type("et_token", wrong);
            phone.tap("btn_verify_email");
            assertEquals(app.getString(R.string.response_1011), phone.text("tv_message"));
        }
        phone.type("et_token", code(email));
        phone.tap("btn_verify_email");
        // After three wrong tries even the right code gets the 1012 message and the field is
        // emptied, so a new code has to be requested.
        assertEquals(app.getString(R.string.response_1012), phone.text("tv_message"));
        assertNull(phone.text("et_token"));

        phone.recreate();
        // After the rebuild the same button requests a new code, and code(email) now returns that
        // one.
        phone.tap("btn_verify_email");
        phone.type("et_token", code(email));
        phone.tap("btn_verify_email");
        assertNull(phone.topDialog());
        assertTrue(phone.view("iv_verified").isShown());
        // Once verified, the icon shows and tv_verify has no text left.
        assertNull(phone.text("tv_verify"));
        assertEquals(app.getString(R.string.response_1009), phone.text("snackbar_text"));
    }

    @Test
    public void removedAccountLogsOutAfterTheDialogCloses() {
        String email = signUpAndIn(true);
        phone.tap("navigation_settings");
        phone.tap("btn_remove_user");
        phone.type("et_password", PASSWORD);
        phone.tap("btn_remove_user");
        assertEquals(app.getString(R.string.response_1016), phone.text("tv_message"));
        assertTrue(phone.view("btn_ok").isShown());
        // The 1016 message waits in a dialog, and the main screen stays on top until OK is tapped.
        assertEquals(WebViewActivity.class, phone.top().getClass());

        phone.tap("btn_ok");
        // Gives the switch to LoginActivity time to happen after the dialog closes.
        phone.waitSeconds(1.5);
        assertEquals(LoginActivity.class, phone.top().getClass());
        submit("btn_login", email, PASSWORD);
        // The removed account's details get the 1003 message, the same one SignInTest gets for an
        // email that was never registered.
        assertEquals(app.getString(R.string.response_1003), phone.text("tv_message"));
    }
}
