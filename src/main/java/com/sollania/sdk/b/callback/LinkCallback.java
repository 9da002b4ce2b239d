/*
 * ApiCardLinkRequester calls at most one of these per request, on the activity's UI thread.
 */
package com.sollania.sdk.b.callback;

import com.sollania.sdk.LinkResult;

/**
 * Receives the card-link API's answer to one link request.
 */
public interface LinkCallback {

    void onLinkSuccess(LinkResult result);

    void onLinkFailure(String errorMessage);

}
