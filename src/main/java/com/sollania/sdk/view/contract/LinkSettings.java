/*
 * The read-only view of the host settings that the card form uses to shape itself.
 */
package com.sollania.sdk.view.contract;

import android.graphics.Bitmap;

import com.sollania.sdk.Countries;

/**
 * The host app's settings that shape the card form.
 */
public interface LinkSettings {

    boolean isTestMode();

    /**
     * @return the preset country, or null to let the user pick one.
     */
    Countries getCountry();

    boolean isAutoScan();

    Bitmap getBannerImage();

}
