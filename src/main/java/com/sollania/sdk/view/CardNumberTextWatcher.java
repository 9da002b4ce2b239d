/*
 * After every edit, rewrites the field as its digits, cut to the brand length from the validator
 * and spaced every four digits.
 */
package com.sollania.sdk.view;

import android.text.Editable;
import android.text.TextWatcher;

import com.sollania.sdk.CardNumberValidator;

/**
 * Keeps a card number field to digits, at most the brand's length, in groups of four.
 */
public class CardNumberTextWatcher implements TextWatcher {

    protected final CardNumberValidator validator;

    public CardNumberTextWatcher(CardNumberValidator validator) {
        this.validator = validator;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String digits = CardNumberValidator.normalize(s.toString());
        // Cuts to the first matching brand's length: "3782822463100051" on an Amex start keeps 15
        // digits. If lengthOf returns Integer.MAX_VALUE because nothing matched, the digits stay
        // whole.
        digits = digits.substring(0, Math.min(digits.length(), validator.lengthOf(digits)));
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before digits 4, 8 and 12, so "4111111111111111" becomes "4111 1111
            // 1111 1111".
            if (i > 0 && i % 4 == 0) {
                formatted.append(' ');
            }
            formatted.append(digits.charAt(i));
        }
        // replace fires this watcher again, and the equality check ends that second pass without
        // another replace.
        if (!formatted.toString().equals(s.toString())) {
            s.replace(0, s.length(), formatted);
        }
    }

}
