package com.sellezo.getnim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getnimapp.getnim.R;
import com.robotemplates.webviewapp.activity.WebViewActivity;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.fragments.ResetPasswordDialog;
import com.sellezo.getnim.fragments.SweepstakesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign in, create an account, reset a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    @Test
    public void signInStoresSessionAndOpensMainScreen() {
        signUpAndIn(true);

        // Sign-in leaves the user id, the token and a rewards_token in shared preferences, and
        // sets the remember-user flag.
        assertFalse(APIHelper.getUserId().isEmpty());
        assertFalse(APIHelper.getToken().isEmpty());
        assertFalse(APIHelper.getSharedPreferences().getString("rewards_token", "").isEmpty());
        assertTrue(APIHelper.getRememberUser());

        // Signed in: the launcher goes straight on.
        phone.back();
        assertNull(phone.top());
        assertEquals(WebViewActivity.class, phone.launch(null).getClass());
    }

    @Test
    public void badInputShowsFieldErrorsAndServerErrorsTheirMessage() {
        phone.launch(null);
        // Both fields fail the local checks, so no request is made and each TextInputLayout
        // carries its own error.
        submit("btn_login", "not-an-email", "");
        assertEquals(app.getString(R.string.invalid_email), ((android.support.design.widget.TextInputLayout) phone.view("ti_email")).getError());
        assertEquals(app.getString(R.string.invalid_password), ((android.support.design.widget.TextInputLayout) phone.view("ti_password")).getError());

        // The form passes the local checks, but the email was never registered, so the server's
        // 1003 message shows and the login screen stays.
        submit("btn_login", newEmail(), PASSWORD);
        assertEquals(app.getString(R.string.response_1003), phone.text("tv_message"));
        assertTrue(phone.top() instanceof LoginActivity);
        // A code the app has no message for is shown as it is.
        assertEquals("1999", APIHelper.getCodeMessage(phone.top(), "1999"));
    }

    @Test
    public void partnerSignInReturnsResultInsteadOfMainScreen() {
        String email = newEmail();
        // The activity is kept because once it finishes phone.top() returns null, and its result
        // can only be read from it.
        Activity login = phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("getnimapp://login/")));
        submit("btn_register", email, PASSWORD);
        submit("btn_login", email, PASSWORD);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // No main screen is started; the caller gets the result instead.
        assertNull(phone.top());
    }

    @Test
    public void linkDataIsHandedOnToMainScreen() {
        String email = newEmail();
        // The link's sweepstakes path is carried through sign-in and decides which fragment fills
        // fragment_container.
        phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://getnimapp/sweepstakes")));
        submit("btn_register", email, PASSWORD);
        submit("btn_login", email, PASSWORD);

        WebViewActivity main = (WebViewActivity) phone.top();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SweepstakesFragment);
    }

    @Test
    public void createdAccountSignsInAndTakenEmailIsRefused() {
        String email = newEmail();
        phone.launch(null);
        submit("btn_register", email, PASSWORD);
        // Registering does not sign in; the 1001 message shows on the login screen.
        assertEquals(app.getString(R.string.response_1001), phone.text("tv_message"));
        submit("btn_register", email, "other");
        // The taken email is refused with 1005 whatever password is given.
        assertEquals(app.getString(R.string.response_1005), phone.text("tv_message"));

        submit("btn_login", email, PASSWORD);
        assertEquals(WebViewActivity.class, phone.top().getClass());
    }

    @Test
    public void resetPasswordInTwoSteps() {
        String email = newEmail();
        phone.launch(null);
        submit("btn_register", email, PASSWORD);

        // Reset is two steps: the email asks for a code (1013 message), then code and new password
        // go in together.
        phone.tap("btn_forgot_password");
        assertTrue(phone.topDialog() != null);
        phone.type("et_email", email);
        phone.tap("btn_reset_password");
        assertEquals(app.getString(R.string.response_1013), phone.text("tv_message"));

        String code = code(email);
        phone.type("et_token", code.equals("000000") ? "111111" : "000000");
        phone.type("et_password", "new-secret");
        phone.tap("btn_reset_password");
        // The wrong code brings the 1011 message and keeps the dialog, so only et_token is retyped
        // and the new password stays.
        assertEquals(app.getString(R.string.response_1011), phone.text("tv_message"));

        phone.type("et_token", code);
        phone.tap("btn_reset_password");
        assertEquals(app.getString(R.string.response_1014), ShadowToast.getTextOfLatestToast());
        // Success is shown as a toast rather than in tv_message, and the dialog is gone from the
        // fragment manager by its tag.
        assertNull(((LoginActivity) phone.top()).getSupportFragmentManager().findFragmentByTag(ResetPasswordDialog.TAG));

        submit("btn_login", email, PASSWORD);
        // The old password no longer works (1003 message), while the new one signs in.
        assertEquals(app.getString(R.string.response_1003), phone.text("tv_message"));
        submit("btn_login", email, "new-secret");
        assertNotEquals(LoginActivity.class, phone.top().getClass());
    }
}
