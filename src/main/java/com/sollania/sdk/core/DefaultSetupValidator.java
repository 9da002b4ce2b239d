/*
 * Checks the shared ApiClient key and the company name from the link settings. It returns the
 * first problem found as a LinkResultError, or null when both pass. settings, apiClient,
 * maxLengthValidator and errorMessageFormat must all be set before validate runs, or it throws
 * NullPointerException.
 */
package com.sollania.sdk.core;

import com.sollania.sdk.LinkResultError;
import com.sollania.sdk.LinkResultErrorCode;
import com.sollania.sdk.core.callback.SetupValidator;
import com.sollania.sdk.view.common.DefaultLinkSettings;

/**
 * Checks the API key and the company name that the host app set.
 */
public class DefaultSetupValidator implements SetupValidator {

    public MaxLengthValidator maxLengthValidator;
    public ExpiryDateValidator expiryDateValidator;
    /**
     * The message for a setting that is too long; %s is the setting's name.
     */
    public String errorMessageFormat;

    private DefaultLinkSettings settings;
    private ApiClient apiClient;

    public void setSettings(DefaultLinkSettings settings) {
        this.settings = settings;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Order matters: a missing key is reported before a bad name, and an empty name is reported
     * before the length check runs.
     */
    @Override
    public LinkResultError validate() {
        if (apiClient.apiKey == null || apiClient.apiKey.isEmpty()) {
            return new LinkResultError(LinkResultErrorCode.MISSING_API_KEY,
                    "Please set ApiClient.getInstance().apiKey before linking a card.");
        }
        if (settings.companyName == null || settings.companyName.isEmpty()) {
            return new LinkResultError(LinkResultErrorCode.INVALID_SETTINGS,
                    "Please provide your company name.");
        }
        if (!maxLengthValidator.isValid(settings.companyName)) {
            // errorMessageFormat filled with "company name" gives the too-long message that the
            // activity test expects.
            return new LinkResultError(LinkResultErrorCode.INVALID_SETTINGS,
                    String.format(errorMessageFormat, "company name"));
        }
        return null;
    }

}
