package com.sollania.sdk.core;

/**
 * Held by {@link DefaultSetupValidator}; the setup has no expiry date to check yet.
 */
public class ExpiryDateValidator {
}
