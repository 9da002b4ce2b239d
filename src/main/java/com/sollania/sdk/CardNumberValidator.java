/*
 * Finds a card number's brand by trying each listed brand's pattern against the start of its
 * digits, in list order. The first match's length becomes the complete length. Validity then needs
 * that exact length, a passing Luhn checksum and, in test mode, one of the fixed test numbers.
 * Every check strips non-digits first, so "4111 1111" and "41111111" behave the same.
 */
package com.sollania.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * Tells the brand, completeness and validity of a card number. Spaces and other non-digits in
 * the number are ignored.
 */
public class CardNumberValidator {

    public static final CardBrand VISA = new CardBrand("4", 16);
    /**
     * Covers 51-55 and the range 2221 through 2720, so "2220" and "2721" fall outside it.
     */
    public static final CardBrand MASTERCARD =
            new CardBrand("5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d\\d|27[01]\\d|2720", 16);
    public static final CardBrand AMEX = new CardBrand("3[47]", 15);
    /**
     * Matches any number, so listed last it stands for every other number.
     */
    public static final CardBrand OTHER = new CardBrand("", 16);

    /**
     * The only numbers that pass in test mode.
     */
    private static final List<String> TEST_NUMBERS =
            Arrays.asList("4242424242424242", "5555555555554444", "378282246310005");

    private final CardBrand[] brands;

    public CardNumberValidator(CardBrand[] brands) {
        this.brands = brands;
    }

    public static boolean matches(CharSequence number, CardBrand brand) {
        // lookingAt anchors at the start but not the end, so only the first digits need to fit:
        // "4111 1" matches VISA.
        return brand.prefix.matcher(normalize(number.toString())).lookingAt();
    }

    /**
     * The length of the first listed brand that the number matches, no limit when none does.
     */
    public int lengthOf(CharSequence number) {
        // The first match wins, so OTHER's empty pattern must come last or it hides every brand
        // listed after it.
        for (CardBrand brand : brands) {
            if (matches(number, brand)) {
                return brand.length;
            }
        }
        return Integer.MAX_VALUE;
    }

    public boolean isComplete(CharSequence number) {
        return normalize(number.toString()).length() == lengthOf(number);
    }

    public boolean isValid(CharSequence number, boolean testMode) {
        String digits = normalize(number.toString());
        // Short-circuits left to right, so the test list is consulted only for a complete number
        // that passes Luhn.
        return isComplete(digits) && passesLuhn(digits) && (!testMode || TEST_NUMBERS.contains(digits));
    }

    public static String normalize(String number) {
        return number.replaceAll("\\D", "");
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // i counts from the right, and every second digit from the right is doubled, with 9
            // taken off above 9. For 4111111111111111, eight undoubled 1s give 8, seven doubled 1s
            // give 14 and the doubled 4 gives 8, for a total of 30, which passes.
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

}
