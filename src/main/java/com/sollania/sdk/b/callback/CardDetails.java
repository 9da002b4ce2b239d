/*
 * Contract for card data: number, expiry date, country code and a JSON form of the card.
 */
package com.sollania.sdk.b.callback;

import org.json.JSONObject;

public interface CardDetails {

    String getCardNumber();
    String getExpiryDate();
    JSONObject toJson();
    String getCountryCode();

}
