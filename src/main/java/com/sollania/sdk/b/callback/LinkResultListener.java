/*
 * Callback that receives the final, non-null LinkResult of a card linking attempt.
 */
package com.sollania.sdk.b.callback;

import android.support.annotation.NonNull;

import com.sollania.sdk.LinkResult;

public interface LinkResultListener {

    void onLinkResult(@NonNull LinkResult linkResult);

}
