/*
 * Checks the brand prefixes at their range edges, completeness by the first matching brand's
 * length, and validity with and without test mode. The validator lists the three brands with OTHER
 * last.
 */
package com.sollania.sdk;

import org.junit.Test;

import static com.sollania.sdk.CardNumberValidator.AMEX;
import static com.sollania.sdk.CardNumberValidator.MASTERCARD;
import static com.sollania.sdk.CardNumberValidator.OTHER;
import static com.sollania.sdk.CardNumberValidator.VISA;
import static com.sollania.sdk.CardNumberValidator.matches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CardNumberValidatorTest {

    private final CardNumberValidator validator = new CardNumberValidator(new CardBrand[]{VISA, MASTERCARD, AMEX, OTHER});

    @Test
    public void brandsMatchTheirPrefixes() {
        assertTrue(matches("4111 1", VISA));
        assertTrue(matches("51", MASTERCARD));
        assertTrue(matches("55", MASTERCARD));
        // 56 lies just past the 51-55 range.
        assertFalse(matches("56", MASTERCARD));
        assertTrue(matches("2221", MASTERCARD));
        assertTrue(matches("2720", MASTERCARD));
        // 2220 and 2721 sit one step outside each end of 2221-2720.
        assertFalse(matches("2220", MASTERCARD));
        assertFalse(matches("2721", MASTERCARD));
        assertTrue(matches("34", AMEX));
        assertTrue(matches("37", AMEX));
        assertFalse(matches("35", AMEX));
    }

    @Test
    public void completeAtTheLengthOfTheFirstMatchingBrand() {
        assertTrue(validator.isComplete("4111 1111 1111 1111"));
        assertFalse(validator.isComplete("4111 1111 1111 111"));
        assertTrue(validator.isComplete("3782 8224 6310 005"));
        // Sixteen digits on an Amex start exceed Amex's 15, so the number is not complete.
        assertFalse(validator.isComplete("3782 8224 6310 0051"));
        // No brand prefix starts with 9, so OTHER's length of 16 applies.
        assertTrue(validator.isComplete("9111 1111 1111 1111"));
    }

    @Test
    public void validNeedsLuhnAndInTestModeATestNumber() {
        assertTrue(validator.isValid("4111 1111 1111 1111", false));
        // The same digits ending in 2 instead of 1 raise the Luhn sum from 30 to 31, so the number
        // fails.
        assertFalse(validator.isValid("4111 1111 1111 1112", false));
        assertFalse(validator.isValid("4111 1111 1111 111", false));
        // Passes Luhn and length but is not a test number, so test mode rejects it.
        assertFalse(validator.isValid("4111111111111111", true));
        assertTrue(validator.isValid("4242424242424242", true));
        assertTrue(validator.isValid("5555555555554444", true));
        assertTrue(validator.isValid("378282246310005", true));
    }

    @Test
    public void normalizeKeepsDigitsOnly() {
        assertEquals("4111111111111111", CardNumberValidator.normalize(" 4111 1111-1111 1111"));
    }

}
