/*
 * Checks three pure rules without starting the app: how Settings.compareVersions orders dotted
 * version strings, which strings Validation.validateAddress accepts, and how
 * Time.millisToTimeString formats a duration.
 */
package com.sellezo.getnim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellezo.getnim.adnim.utils.Settings;
import com.sellezo.getnim.api.utils.Validation;
import com.sellezo.getnim.utils.Time;

import org.junit.Test;

/** The rules the jobs rest on: version order, address checksum, countdown format. */
public class RulesTest {

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // "1.10" is above "1.9" because 10 > 9 compared as numbers, not text; "1.2" equals
        // "1.2.0", so a missing part counts as 0.
        assertEquals(1, Settings.compareVersions("1.10", "1.9"));
        assertEquals(0, Settings.compareVersions("1.2", "1.2.0"));
        assertEquals(-1, Settings.compareVersions("2.1", "2.1.1"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void versionThatIsNoNumberIsRefused() {
        // A part that is not a number, like this text, makes the comparison throw rather than
        // return an order.
        Settings.compareVersions("2.1", "Varies with device");
    }

    @Test
    public void addressNeedsCountryLengthAndChecksum() {
        // Lower case is accepted; the later cases change just one thing each: the check digits,
        // the country, the length (one character short), a character outside the allowed set.
        assertTrue(Validation.validateAddress("nq29 0123 4567 89AB CDEF GHJK LMNP QRST UVXY"));
        assertFalse(Validation.validateAddress("NQ28 0123 4567 89AB CDEF GHJK LMNP QRST UVXY"));
        assertFalse(Validation.validateAddress("DE29 0123 4567 89AB CDEF GHJK LMNP QRST UVXY"));
        assertFalse(Validation.validateAddress("NQ29 0123 4567 89AB CDEF GHJK LMNP QRST UVX"));
        assertFalse(Validation.validateAddress("NQ29 0123 4567 89AB CDEF GHJK LMNP QRST UVX-"));
    }

    @Test
    public void countdownWrapsAtADay() {
        // 90061000 ms is 86400000 (one day) plus 3661000 (1 h 1 min 1 s), and the day is dropped;
        // 59999 ms is truncated to 59 s, not rounded to a minute.
        assertEquals("1:01:01", Time.millisToTimeString(90061000L));
        assertEquals("0:00:59", Time.millisToTimeString(59999L));
    }
}
