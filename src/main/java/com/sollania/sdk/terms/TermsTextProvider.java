/*
 * Builds the terms sentence from the company name and hands its link words and the settings' terms
 * URL to DefaultTermsPresenter. Each call reads the settings afresh, so later changes show.
 */
package com.sollania.sdk.terms;

import com.sollania.sdk.view.common.DefaultLinkSettings;

/**
 * The terms sentence under the card form, its link words and the page they open.
 */
public class TermsTextProvider {

    private static final String LINK_TEXT = "Terms of Service";
    private final DefaultLinkSettings settings;

    public TermsTextProvider(DefaultLinkSettings settings) {
        this.settings = settings;
    }

    public String getText() {
        // The sentence ends with LINK_TEXT, which the presenter then finds with lastIndexOf.
        return "By linking this card you allow " + settings.companyName
                + " to see its purchases, as set out in the " + LINK_TEXT;
    }

    public String getLinkText() {
        return LINK_TEXT;
    }

    public String getTermsUrl() {
        return settings.termsUrl;
    }

}
