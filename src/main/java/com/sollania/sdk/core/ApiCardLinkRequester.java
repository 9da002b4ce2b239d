/*
 * Wraps the card fields in a CardDetails, posts its JSON to "/cards" through ApiClient on a new
 * thread, and hands the outcome to the activity's UI thread. Both the callback and the activity
 * are held weakly. If either has been collected by the time the answer arrives, the answer is
 * dropped instead of delivered, and a null callback reference also drops it.
 */
package com.sollania.sdk.core;

import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.sollania.sdk.ExpiryDateUtils;
import com.sollania.sdk.LinkResult;
import com.sollania.sdk.b.callback.CardDetails;
import com.sollania.sdk.b.callback.CardLinkRequester;
import com.sollania.sdk.b.callback.LinkCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Links a card through the card-link API's POST /cards on a background thread.
 */
public class ApiCardLinkRequester implements CardLinkRequester {

    private final ApiClient apiClient;

    public ApiCardLinkRequester(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public void linkCard(final String cardNumber, final int expiryMonth, final int expiryYear,
                         final String countryCode,
                         @Nullable final WeakReference<LinkCallback> responseCallback,
                         final WeakReference<AppCompatActivity> activityReference) {
        // The anonymous CardDetails captures the final arguments. getExpiryDate shows only the
        // year's last two digits, while toJson sends expiryYear as given.
        final CardDetails card = new CardDetails() {
            @Override
            public String getCardNumber() {
                return cardNumber;
            }

            @Override
            public String getExpiryDate() {
                return ExpiryDateUtils.format(expiryMonth, expiryYear);
            }

            @Override
            public JSONObject toJson() {
                try {
                    return new JSONObject().put("number", cardNumber).put("expMonth", expiryMonth)
                            .put("expYear", expiryYear).put("countryCode", countryCode);
                } catch (JSONException e) {
                    // The checked JSONException is rethrown unchecked so that toJson needs no
                    // throws clause.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public String getCountryCode() {
                return countryCode;
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                String error = null;
                // Any failure lands here, whether from the network, a non-2xx status or an answer
                // without "id", and its message becomes the failure text.
                try {
                    id = apiClient.post("/cards", card.toJson()).getString("id");
                } catch (Exception e) {
                    error = e.getMessage();
                }
                // Runs on the worker thread; deliver itself moves the callback onto the UI thread.
                deliver(id, error, responseCallback, activityReference);
            }
        }).start();
    }

    /**
     * Hands the answer to the callback on the activity's UI thread, unless either is gone.
     */
    private static void deliver(final String id, final String error,
                                @Nullable final WeakReference<LinkCallback> responseCallback,
                                WeakReference<AppCompatActivity> activityReference) {
        // With the activity collected there is no UI thread to post to, so the answer is silently
        // dropped.
        AppCompatActivity activity = activityReference.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read on the UI thread just before use, because the callback may have been
                // collected while the request ran.
                LinkCallback callback = responseCallback == null ? null : responseCallback.get();
                if (callback == null) {
                    return;
                }
                // Success is decided by error being null, not by id being set.
                if (error == null) {
                    callback.onLinkSuccess(new LinkResult(id));
                } else {
                    callback.onLinkFailure(error);
                }
            }
        });
    }

}
