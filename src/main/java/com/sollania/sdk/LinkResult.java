/*
 * Carries the card form's answer back to the host inside the result Intent; each constructor sets
 * only one of id and error.
 */
package com.sollania.sdk;

import java.io.Serializable;

/**
 * The outcome of the card form: the linked card's id, or an error.
 */
public class LinkResult implements Serializable {

    /**
     * The linked card's id from the card-link API; null on error.
     */
    public String id;

    /**
     * Null on success.
     */
    public LinkResultError error;

    public LinkResult(String id) {
        this.id = id;
    }

    public LinkResult(LinkResultErrorCode errorCode, String message) {
        this.error = new LinkResultError(errorCode, message);
    }

}
