/*
 * Starts TOSWebViewActivity from the given activity, passing the page URL and the title as extras.
 */
package com.sollania.sdk.view;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the terms page in {@link TOSWebViewActivity}.
 */
public class TermsNavigator {

    private final Activity activity;

    public TermsNavigator(Activity activity) {
        this.activity = activity;
    }

    public void openTerms(String url, String title) {
        Intent intent = new Intent(activity, TOSWebViewActivity.class);
        // These extra keys must match the ones TOSWebViewActivity reads.
        intent.putExtra("url_extras", url);
        intent.putExtra("title_extras", title);
        activity.startActivity(intent);
    }

}
