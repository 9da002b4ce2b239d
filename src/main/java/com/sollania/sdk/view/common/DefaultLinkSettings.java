/*
 * Holds the host app's form settings in one shared instance. The form reads it through
 * LinkSettings, while DefaultSetupValidator and TermsTextProvider read the public fields. Values
 * last for the process, so a setting stays until the host changes it.
 */
package com.sollania.sdk.view.common;

import android.graphics.Bitmap;

import com.sollania.sdk.Countries;
import com.sollania.sdk.view.contract.LinkSettings;

/**
 * The settings that the host app sets before it starts the card form.
 */
public class DefaultLinkSettings implements LinkSettings {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final DefaultLinkSettings instance = new DefaultLinkSettings();

    /**
     * Only the test card numbers pass while this is set.
     */
    public boolean testMode;
    /**
     * Starts the card scanner as the form opens.
     */
    public boolean autoScan;
    /**
     * The country of every card; null lets the user pick one.
     */
    public Countries country;
    public Bitmap bannerImage;
    /**
     * The setup check stops the form when this is null, empty or over the length limit.
     */
    public String companyName;
    public String termsUrl;

    public static DefaultLinkSettings getInstance() {
        return instance;
    }

    @Override
    public boolean isTestMode() {
        return testMode;
    }

    @Override
    public Countries getCountry() {
        return country;
    }

    @Override
    public boolean isAutoScan() {
        return autoScan;
    }

    @Override
    public Bitmap getBannerImage() {
        return bannerImage;
    }

}
