/*
 * DefaultTermsPresenter implements this by making the link words open the terms page.
 */
package com.sollania.sdk.view.contract;

import android.widget.TextView;

/**
 * Puts the terms text, with its link, in the card form.
 */
public interface TermsPresenter {

    void bindTermsText(TextView textView);

}
