package com.sellezo.getnim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.robotemplates.webviewapp.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Phone phone;

    @Before
    public void setUp() {
        Phone.server();
        phone = new Phone();
    }

    @Test
    public void startShowsSignInScreen() {
        assertTrue(phone.launch(null) instanceof LoginActivity);
        System.out.println(phone.screen());
        phone.tap("btn_login");
        System.out.println(phone.screen());
    }
}
