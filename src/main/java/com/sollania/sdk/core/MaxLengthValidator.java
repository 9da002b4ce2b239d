/*
 * Passes text of up to maxLength characters, the limit itself included; null text throws.
 */
package com.sollania.sdk.core;

public class MaxLengthValidator {

    private final int maxLength;

    public MaxLengthValidator(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isValid(String text) {
        return text.length() <= maxLength;
    }

}
