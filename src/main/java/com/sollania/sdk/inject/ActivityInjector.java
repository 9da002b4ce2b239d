/*
 * Fills the public dependency fields of EnterCardDetailsActivity by assigning them directly, with
 * no framework involved. Instances of any other activity type are ignored. The ApiClient and
 * DefaultLinkSettings objects come from their getInstance calls. The same settings object is
 * passed to the validator, the activity and the terms text provider. inject must run before the
 * activity reads any of these fields, and the activity's onCreate calls it first for that reason.
 */
package com.sollania.sdk.inject;

import android.app.Activity;

import com.sollania.sdk.core.ApiCardLinkRequester;
import com.sollania.sdk.core.ApiClient;
import com.sollania.sdk.core.DefaultSetupValidator;
import com.sollania.sdk.core.ExpiryDateValidator;
import com.sollania.sdk.core.MaxLengthValidator;
import com.sollania.sdk.terms.TermsTextProvider;
import com.sollania.sdk.view.ActivityResultListener;
import com.sollania.sdk.view.DefaultTermsPresenter;
import com.sollania.sdk.view.EnterCardDetailsActivity;
import com.sollania.sdk.view.TermsNavigator;
import com.sollania.sdk.view.common.DefaultLinkSettings;

public class ActivityInjector {


    public static void inject(Activity activity) {
        if (activity instanceof EnterCardDetailsActivity) {
            injectEnterCardDetailsActivity((EnterCardDetailsActivity) activity);
        }
    }

    /**
     * Builds the setup validator from the settings and API client, a 60-character
     * MaxLengthValidator and an ExpiryDateValidator. The message format is also handed over, and
     * its %s is left for the validator to fill, so changing the limit means changing both the
     * number and the text together.
     */
    private static void injectEnterCardDetailsActivity(EnterCardDetailsActivity activity) {
        ApiClient apiClient = ApiClient.getInstance();
        DefaultLinkSettings linkSettings = DefaultLinkSettings.getInstance();

        DefaultSetupValidator setupValidator = new DefaultSetupValidator();
        setupValidator.setSettings(linkSettings);
        setupValidator.setApiClient(apiClient);

        final String errorMessageFormat = "The provided %s has too many characters. " +
                "Please provide a shorter one, with less than 60 characters.";
        MaxLengthValidator maxLengthValidator = new MaxLengthValidator(60);
        ExpiryDateValidator expiryDateValidator = new ExpiryDateValidator();

        setupValidator.maxLengthValidator = maxLengthValidator;
        setupValidator.expiryDateValidator = expiryDateValidator;
        setupValidator.errorMessageFormat = errorMessageFormat;

        activity.setupValidator = setupValidator;

        // Both the requester and the settings must be set before onCreate reaches submitLink or
        // reads linkSettings. Otherwise those calls fail on a null field.
        activity.linkCardRequester = new ApiCardLinkRequester(apiClient);
        activity.linkResultListener = new ActivityResultListener(activity);
        activity.linkSettings = linkSettings;
        TermsNavigator termsNavigator = new TermsNavigator(activity);
        TermsTextProvider termsTextProvider = new TermsTextProvider(linkSettings);
        // The presenter gets its navigator after construction, so the navigator must be assigned
        // before the presenter is handed to the activity and used.
        DefaultTermsPresenter termsPresenter = new DefaultTermsPresenter(termsTextProvider);
        termsPresenter.navigator = termsNavigator;
        activity.termsPresenter = termsPresenter;

    }

}
