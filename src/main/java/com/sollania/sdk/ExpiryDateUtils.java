/*
 * Converts between a month and year and the "MM / YY" field text, reading a two-digit year back as
 * 20YY. It also judges whether that text is a whole, real, unexpired month.
 */
package com.sollania.sdk;

import java.util.Calendar;
import java.util.Locale;

/**
 * Reads and writes the expiry field's text, which is "MM / YY" when whole.
 */
public final class ExpiryDateUtils {

    private ExpiryDateUtils() {
    }

    /**
     * @param year two or four digits; only the last two are shown.
     */
    public static String format(int month, int year) {
        // year % 100 keeps the last two digits: format(3, 2031) gives "03 / 31".
        return String.format(Locale.US, "%02d / %02d", month, year % 100);
    }

    public static String extractMonth(String expiryDate) {
        return expiryDate.substring(0, 2);
    }

    public static String extractYear(String expiryDate) {
        // Characters 5 and 6 follow the "MM / " prefix; shorter text makes substring throw.
        return expiryDate.substring(5, 7);
    }

    public static String expandYear(String year) {
        return "20" + year;
    }

    public static int parseMonth(String month) {
        return Integer.parseInt(month);
    }

    public static int parseYear(String year) {
        return Integer.parseInt(year);
    }

    /**
     * True unless the text is a whole "MM / YY" with a month of 1-12 that is not in the past.
     */
    public static boolean isInvalid(String expiryDate) {
        // The pattern check runs first so that the substring and parse steps below cannot fail.
        if (!expiryDate.matches("\\d\\d / \\d\\d")) {
            return true;
        }
        int month = parseMonth(extractMonth(expiryDate));
        int year = parseYear(expandYear(extractYear(expiryDate)));
        Calendar now = Calendar.getInstance();
        // Compares month counts. "12 / 30" gives 2030 * 12 + 12, set against the current year * 12
        // plus Calendar's zero-based month + 1, so the current month still passes.
        return month < 1 || month > 12
                || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

}
