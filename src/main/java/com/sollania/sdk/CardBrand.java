/*
 * Pairs a start-of-number pattern, compiled once here, with the digit count that a complete number
 * of that brand has.
 */
package com.sollania.sdk;

import java.util.regex.Pattern;

/**
 * A card brand: the pattern its numbers start with and their full length.
 */
public class CardBrand {

    public final Pattern prefix;
    public final int length;

    public CardBrand(String prefix, int length) {
        this.prefix = Pattern.compile(prefix);
        this.length = length;
    }

}
