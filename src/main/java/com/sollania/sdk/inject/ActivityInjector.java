package com.sollania.sdk.inject;

import android.app.Activity;

import com.sollania.sdk.core.ApiClient;
import com.sollania.sdk.core.DefaultSetupValidator;
import com.sollania.sdk.core.ExpiryDateValidator;
import com.sollania.sdk.core.MaxLengthValidator;
import com.sollania.sdk.view.DefaultTermsPresenter;
import com.sollania.sdk.view.EnterCardDetailsActivity;
import com.sollania.sdk.view.TermsNavigator;
import com.sollania.sdk.view.common.DefaultLinkSettings;

/**
 * Wires dependencies into activities by assigning their public fields directly. Only
 * EnterCardDetailsActivity is handled; any other activity passes through untouched.
 */
public class ActivityInjector {


    /**
     * Must run before the activity reads any injected field. EnterCardDetailsActivity calls it
     * first thing in onCreate.
     */
    public static void inject(Activity activity) {
        if (activity instanceof EnterCardDetailsActivity) {
            injectEnterCardDetailsActivity((EnterCardDetailsActivity) activity);
        }
    }

    private static void injectEnterCardDetailsActivity(EnterCardDetailsActivity enterCardDetailsActivity) {
        ApiClient apiClient = ApiClient.getInstance();
        DefaultLinkSettings cardDetailsProvider = DefaultLinkSettings.getInstance();
        @SuppressWarnings("UnnecessaryLocalVariable")
        EnterCardDetailsActivity activity = enterCardDetailsActivity;

        // One DefaultLinkSettings and one ApiClient instance are shared by the validator, the
        // requester and the terms text.
        DefaultSetupValidator cardDetails = new DefaultSetupValidator();
        cardDetails.setSettings(cardDetailsProvider);
        cardDetails.setApiClient(apiClient);

        // The %s is filled with the field's name. The "60" in the text must match the
        // MaxLengthValidator limit below.
        final String errorMessageFormat = "The provided %s has too many characters. " +
                "Please provide a shorter one, with less than 60 characters.";
        MaxLengthValidator cardNumberValidator = new MaxLengthValidator(60);
        ExpiryDateValidator expiryDateValidator = new ExpiryDateValidator();

        cardDetails.maxLengthValidator = cardNumberValidator;
        cardDetails.expiryDateValidator = expiryDateValidator;
        cardDetails.errorMessageFormat = errorMessageFormat;

        activity.setupValidator = cardDetails;

        activity.linkCardRequester = new com.sollania.sdk.core.ApiCardLinkRequester(apiClient);
        activity.linkResultListener = new com.sollania.sdk.view.ActivityResultListener(activity);
        activity.linkSettings = cardDetailsProvider;
        TermsNavigator linkResultListener = new TermsNavigator(activity);
        com.sollania.sdk.terms.TermsTextProvider cardBrandValidator = new com.sollania.sdk.terms.TermsTextProvider(cardDetailsProvider);
        DefaultTermsPresenter cardInputValidator = new DefaultTermsPresenter(cardBrandValidator);
        cardInputValidator.navigator = linkResultListener;
        activity.termsPresenter = cardInputValidator;

    }

}
