/*
 * Gets the sentence and its link words from TermsTextProvider and makes the link words a
 * ClickableSpan. A click asks the TermsNavigator to open the terms URL, titled with the link
 * words. navigator must be set before the user taps the link.
 */
package com.sollania.sdk.view;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.sollania.sdk.terms.TermsTextProvider;
import com.sollania.sdk.view.contract.TermsPresenter;

/**
 * Shows the terms sentence with its link words clickable; they open the terms page.
 */
public class DefaultTermsPresenter implements TermsPresenter {

    public TermsNavigator navigator;
    private final TermsTextProvider textProvider;

    public DefaultTermsPresenter(TermsTextProvider textProvider) {
        this.textProvider = textProvider;
    }

    @Override
    public void bindTermsText(TextView textView) {
        String text = textProvider.getText();
        final String linkText = textProvider.getLinkText();
        // lastIndexOf takes the last occurrence, so a company name containing the link words does
        // not take the link.
        int start = text.lastIndexOf(linkText);
        SpannableString spannable = new SpannableString(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                navigator.openTerms(textProvider.getTermsUrl(), linkText);
            }
        }, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // Without LinkMovementMethod, taps on the TextView never reach the span.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
