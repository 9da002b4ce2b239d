/*
 * After every edit, keeps at most four digits and shows them as "MM / YY", moving the cursor to
 * the end after any rewrite.
 */
package com.sollania.sdk.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.sollania.sdk.CardNumberValidator;

/**
 * Turns up to four typed digits into "MM / YY" and keeps the cursor at the end.
 */
public class ExpiryDateTextWatcher implements TextWatcher {

    private final EditText editText;

    public ExpiryDateTextWatcher(EditText editText) {
        this.editText = editText;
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
        if (digits.length() > 4) {
            digits = digits.substring(0, 4);
        }
        // Two digits or fewer stay bare, "123" becomes "12 / 3" and "1230" becomes "12 / 30".
        String formatted = digits.length() > 2 ? digits.substring(0, 2) + " / " + digits.substring(2) : digits;
        // The equality check stops the second call that replace triggers.
        if (!formatted.equals(s.toString())) {
            s.replace(0, s.length(), formatted);
            // Puts the cursor after the inserted separator so typing carries on at the end.
            editText.setSelection(s.length());
        }
    }

}
