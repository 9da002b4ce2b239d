/*
 * Pairs an error code with readable text, and is Serializable so that it can travel inside
 * LinkResult.
 */
package com.sollania.sdk;

import java.io.Serializable;

/**
 * Why a card was not linked.
 */
public class LinkResultError implements Serializable {

    public LinkResultErrorCode errorCode;
    public String message;

    public LinkResultError(LinkResultErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

}
