package com.sollania.sdk;

/**
 * The constants a host app uses to start the card form and read its result.
 */
public final class Fidel {

    /**
     * The request code to start {@link com.sollania.sdk.view.EnterCardDetailsActivity} with.
     */
    public static final int FIDEL_LINK_CARD_REQUEST_CODE = 4010;

    /**
     * The result Intent's extra that holds the {@link LinkResult}.
     */
    public static final String FIDEL_LINK_CARD_RESULT_CARD = "com.sollania.sdk.LINK_RESULT";

}
