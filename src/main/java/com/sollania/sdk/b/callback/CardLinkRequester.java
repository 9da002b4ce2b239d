package com.sollania.sdk.b.callback;

import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Contract for the logic that links a card. The instance of this interface is set inside the
 * {@link com.sollania.sdk.inject.ActivityInjector}.
 */
public interface CardLinkRequester {

    /**
     * Starts a card link. The result goes to responseCallback, which may be null. Both references
     * are weak, so a request never keeps the activity or callback alive.
     */
    void linkCard(
            String cardNumber,
            int expiryMonth,
            int expiryYear,
            String countryCode,
            @Nullable WeakReference<LinkCallback> responseCallback,
            WeakReference<AppCompatActivity> activityReference
    );

}
