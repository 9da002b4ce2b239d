/*
 * Checks that the "MM / YY" text is formatted and read back, and checks the expiry rule at both
 * ends of the month range and at the current month.
 */
package com.sollania.sdk;

import org.junit.Test;

import java.util.Calendar;

import static com.sollania.sdk.ExpiryDateUtils.isInvalid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExpiryDateUtilsTest {

    @Test
    public void formatsAndReadsTheField() {
        assertEquals("03 / 31", ExpiryDateUtils.format(3, 2031));
        assertEquals("03", ExpiryDateUtils.extractMonth("03 / 31"));
        assertEquals("2031", ExpiryDateUtils.expandYear(ExpiryDateUtils.extractYear("03 / 31")));
    }

    @Test
    public void invalidUnlessWholeWithAMonthNotInThePast() {
        assertTrue(isInvalid(""));
        // A single year digit misses the pattern.
        assertTrue(isInvalid("12 / 3"));
        assertTrue(isInvalid("00 / 99"));
        assertTrue(isInvalid("13 / 99"));
        // Year 99 expands to 2099, so the date is far ahead.
        assertFalse(isInvalid("12 / 99"));
        Calendar month = Calendar.getInstance();
        // The current month still passes and one month earlier fails; add steps back into the
        // previous year when the current month is January.
        assertFalse(isInvalid(ExpiryDateUtils.format(month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR))));
        month.add(Calendar.MONTH, -1);
        assertTrue(isInvalid(ExpiryDateUtils.format(month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR))));
    }

}
