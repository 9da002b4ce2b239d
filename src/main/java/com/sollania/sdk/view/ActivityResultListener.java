/*
 * Delivers a LinkResult back to the app that started the activity. It puts the result into an
 * Intent extra, sets that Intent as the activity result and finishes the activity, so the caller
 * receives it through onActivityResult.
 */
package com.sollania.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.sollania.sdk.Fidel;
import com.sollania.sdk.LinkResult;
import com.sollania.sdk.b.callback.LinkResultListener;

/**
 * Returns the {@link LinkResult} to the calling app.
 */
@SuppressWarnings("WeakerAccess")
public final class ActivityResultListener implements LinkResultListener {
    /**
     * Strong reference held for as long as the listener lives; the activity keeps this listener in
     * its own field.
     */
    private Activity activity;

    public ActivityResultListener(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onLinkResult(@NonNull LinkResult linkResult) {
        Intent intent = new Intent();
        intent.putExtra(Fidel.FIDEL_LINK_CARD_RESULT_CARD, linkResult);
        activity.setResult(Fidel.FIDEL_LINK_CARD_REQUEST_CODE, intent);
        activity.finish();
    }

}
