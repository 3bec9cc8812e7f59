/*
 * Checks WebViewActivity after sign-in. Each bottom navigation item puts its fragment in
 * fragment_container, and a verify link opens Settings with the verify dialog. A launch without a
 * session goes to LoginActivity, and leaving the app keeps or clears the session depending on
 * remember-me.
 */
package com.sellezo.getnim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.getnimapp.getnim.R;
import com.robotemplates.webviewapp.activity.WebViewActivity;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.fragments.ActivitiesFragment;
import com.sellezo.getnim.fragments.BalanceFragment;
import com.sellezo.getnim.fragments.SettingsFragment;
import com.sellezo.getnim.fragments.SweepstakesFragment;
import com.sellezo.getnim.fragments.ToolsFragment;
import com.sellezo.getnim.fragments.VerifyEmailDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's navigation, intent data and session guard. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /**
     * The fragment now in the container; valid only while WebViewActivity is on top, since the
     * cast throws for any other activity.
     */
    private Fragment shown() {
        return ((WebViewActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void navigationShowsOneFragmentPerItem() {
        signUpAndIn(true);
        assertTrue(shown() instanceof ActivitiesFragment);
        phone.tap("navigation_balance");
        assertTrue(shown() instanceof BalanceFragment);
        phone.tap("navigation_sweepstakes");
        assertTrue(shown() instanceof SweepstakesFragment);
        phone.tap("navigation_tools");
        assertTrue(shown() instanceof ToolsFragment);
        phone.tap("navigation_settings");
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test
    public void verifyDataOpensSettingsWithVerifyDialog() {
        signUpAndIn(true);
        // Launching again with verify data must switch to Settings and add the verify dialog under
        // its tag.
        phone.launch(new Intent(app, WebViewActivity.class).setData(Uri.parse("http://getnimapp/verify")));

        assertTrue(shown() instanceof SettingsFragment);
        assertTrue(((WebViewActivity) phone.top()).getSupportFragmentManager().findFragmentByTag(VerifyEmailDialog.TAG) != null);
    }

    @Test
    public void signedOutUserIsSentToSignIn() {
        phone.launch(new Intent(app, WebViewActivity.class));
        assertEquals(LoginActivity.class, phone.top().getClass());
    }

    @Test
    public void backgroundKeepsRememberedUser() {
        signUpAndIn(true);
        // Back leaves the main screen. With remember-me the user id survives; without it, both id
        // and token are emptied.
        phone.back();
        assertFalse(APIHelper.getUserId().isEmpty());
    }

    @Test
    public void backgroundLogsOutWithoutRememberMe() {
        signUpAndIn(false);
        phone.back();
        assertTrue(APIHelper.getUserId().isEmpty());
        assertTrue(APIHelper.getToken().isEmpty());
    }
}
