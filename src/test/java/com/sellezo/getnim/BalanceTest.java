/*
 * Tests the balance tab's send flow through Phone: the form's field errors, the confirm dialog
 * with its password, the balance label and the transaction history. Every account starts with the
 * 5.00 NIM sign-up bonus. TransactionEntry amounts are integer units, for example 1.5 NIM sent is
 * 150000. Sending needs a verified email, so passing sends call verifyEmail first, while
 * sendErrorsShowTheirCodeMessages checks the replies both before and after verifying.
 */
package com.sellezo.getnim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.getnimapp.getnim.R;
import com.sellezo.getnim.api.model.TransactionEntry;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Balance, history, the send form's checks and SendTransactionDialog. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest extends AppTestBase {
    /**
     * A recipient address the form accepts, used by every send that is meant to pass the checks.
     */
    private static final String ADDRESS = "NQ29 0123 4567 89AB CDEF GHJK LMNP QRST UVXY";

    /**
     * Picks the recipient kind by its radio id, fills that kind's field and the amount, then taps
     * send. The confirm dialog opens only when the form passes.
     */
    private void fillSend(String radio, String field, String recipient, String amount) {
        phone.tap(radio);
        phone.type(field, recipient);
        phone.type("amount", amount);
        phone.tap("send_button");
    }

    private ListView history() {
        return (ListView) phone.view("lv_transactions");
    }

    @Test
    public void sendToUserMovesBalanceAndHistory() {
        // The receiver signs up without remember-me, so going back logs them out before the sender
        // signs up on the same phone.
        String receiver = signUpAndIn(false);
        phone.back();
        String sender = signUpAndIn(true);
        verifyEmail(sender);
        phone.tap("navigation_balance");
        assertEquals("Balance 5.00 NIM", phone.text("balance_label"));
        // History is newest first: before any send the bonus is the last row, and after the send
        // row 0 is the outgoing entry.
        assertEquals("Sign-up bonus", ((TransactionEntry) history().getItemAtPosition(history().getCount() - 1)).getInfo());

        fillSend("sendToUser", "user", receiver, "1.5");
        assertEquals("1.5", phone.text("tv_amount"));
        phone.type("et_password", PASSWORD);
        // Tapping btn_remove_user with the right password sends. A send to a user shows no
        // transaction link button, hence the null text.
        phone.tap("btn_remove_user");
        assertEquals("Transaction sent!", phone.text("tv_notice"));
        assertEquals(null, phone.text("btn_transaction"));
        phone.tap("btn_ok");

        // 5.00 minus 1.5 leaves 3.50, and the history row formats 150000 units back to two
        // decimals as 1.50 NIM.
        assertEquals("Balance 3.50 NIM", phone.text("balance_label"));
        TransactionEntry sent = (TransactionEntry) history().getItemAtPosition(0);
        assertEquals("to", sent.getDirection());
        assertEquals(150000, sent.getAmount());
        View row = history().getAdapter().getView(0, null, history());
        assertEquals("1.50 NIM", ((TextView) row.findViewById(R.id.tvAmount)).getText().toString());
    }

    @Test
    public void addressSendLinksTheTransaction() {
        String email = signUpAndIn(true);
        verifyEmail(email);
        phone.tap("navigation_balance");
        fillSend("sendToAddress", "address", ADDRESS, "2");
        phone.type("et_password", PASSWORD);
        phone.tap("btn_remove_user");
        // For an address send, the link button opens an explorer outside the app at the
        // transaction's 64-hex-digit hash.
        phone.tap("btn_transaction");

        Intent explorer = phone.outside.get(phone.outside.size() - 1);
        assertTrue(explorer.getDataString().matches("https://nimiq.watch/#[0-9a-f]{64}"));
    }

    @Test
    public void formChecksEachField() {
        signUpAndIn(true);
        phone.tap("navigation_balance");
        // An unparsable amount and an address the form rejects: each field gets its own error, and
        // a snackbar sums up.
        fillSend("sendToAddress", "address", "NQ28 0123 4567 89AB CDEF GHJK LMNP QRST UVXY", "x");
        assertEquals(app.getString(R.string.invalid_amount), ((TextView) phone.view("amount")).getError());
        assertEquals(app.getString(R.string.invalid_address), ((TextView) phone.view("address")).getError());
        assertEquals(app.getString(R.string.invalid_details), phone.text("snackbar_text"));

        // A zero amount and a recipient that is no email address get the amount and user errors.
        fillSend("sendToUser", "user", "nobody", "0");
        assertEquals(app.getString(R.string.amount_can_not_be_zero_or_negative), ((TextView) phone.view("amount")).getError());
        assertEquals(app.getString(R.string.invalid_email), ((TextView) phone.view("user")).getError());

        // 5.01 is over the 5.00 balance and only the amount is flagged; the accepted address has
        // no error.
        fillSend("sendToAddress", "address", ADDRESS, "5.01");
        assertEquals(app.getString(R.string.amount_can_not_be_greater_than_balance), ((TextView) phone.view("amount")).getError());
        assertEquals(null, ((TextView) phone.view("address")).getError());

        // The maximum is filled in with a point where the locale writes a comma.
        Locale locale = Locale.getDefault();
        // Under a German locale, where decimals use a comma, the max button's value must still
        // reach the confirm dialog with a point and five decimals, for example 5.00000. The pull
        // reloads the balance under that locale.
        Locale.setDefault(Locale.GERMANY);
        phone.pull("pullToRefresh");
        phone.tap("max_amount");
        phone.tap("send_button");
        assertTrue(phone.text("tv_amount").matches("5\\.\\d{5}"));
        Locale.setDefault(locale);
    }

    @Test
    public void sendErrorsShowTheirCodeMessages() {
        String email = signUpAndIn(true);
        phone.tap("navigation_balance");
        fillSend("sendToAddress", "address", ADDRESS, "0.05");
        // A wrong password gets the 1006 reply's text in the dialog.
        phone.type("et_password", "wrong");
        phone.tap("btn_remove_user");
        assertEquals(app.getString(R.string.response_1006), phone.text("tv_message"));

        phone.type("et_password", PASSWORD);
        phone.tap("btn_remove_user");
        // Before verification the send is refused, and tapping the message opens an activity whose
        // data path ends in verify.
        assertEquals("Your email is not verified. Tap here to verify it.", phone.text("tv_message"));
        phone.tap("tv_message");
        assertEquals("verify", phone.top().getIntent().getData().getLastPathSegment());

        verifyEmail(email);
        phone.tap("navigation_balance");
        fillSend("sendToAddress", "address", ADDRESS, "0.05");
        phone.type("et_password", PASSWORD);
        phone.tap("btn_remove_user");
        // Once verified, 0.05 NIM is refused by the 0.10 minimum.
        assertEquals("The minimum amount to send is 0.10 NIM.", phone.text("tv_message"));
    }
}
