package com.sollania.sdk.core.callback;

import com.sollania.sdk.LinkResultError;

/**
 * Checks the host app's setup before the card form opens.
 */
public interface SetupValidator {

    /**
     * @return the setup's error, null when the setup is fine.
     */
    LinkResultError validate();

}
