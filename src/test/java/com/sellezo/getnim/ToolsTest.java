/*
 * Checks, for a signed-in user, the tools tab: the NIM price and 24-hour change, the amount
 * converter across currencies, the change spinner, and that the website button opens the app's
 * website address.
 */
package com.sellezo.getnim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.getnimapp.getnim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Price stats, converter and website button. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends AppTestBase {

    @Test
    public void statsAndConverter() {
        signUpAndIn(true);
        phone.tap("navigation_tools");

        assertEquals("0.00123000 USD", phone.text("price"));
        assertEquals("3.50%", phone.text("change"));

        phone.type("amount", "1000");
        // 1000 NIM at 0.00123 USD gives 1.23; the pattern accepts any digits after the fifth
        // decimal place.
        assertTrue(phone.text("converted").matches("1\\.23000\\d+ USD"));
        phone.pick("converter_spinner", "EUR");
        assertTrue(phone.text("converted").matches("1\\.09000\\d+ EUR"));
        phone.pick("changes_spinner", "BTC");
        assertEquals("-1.25%", phone.text("change"));
        // A price with no 24h change is converted, and is not offered for the change.
        phone.pick("converter_spinner", "GBP");
        // The change spinner then holds 3 entries.
        assertEquals(3, ((Spinner) phone.view("changes_spinner")).getCount());

        phone.tap("website_button");
        // The newest entry in phone.outside must carry the website address as its data.
        assertEquals(app.getString(R.string.url_website), phone.outside.get(phone.outside.size() - 1).getDataString());
    }
}
