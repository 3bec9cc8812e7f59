/*
 * Holds app-wide constants: the preferences file name and its keys, extra keys, request codes, a
 * day in milliseconds and the explorer base URL.
 */
package com.sellezo.getnim.utils;

public class Constants {
    public static final String GETNIM_APP_PREFERENCES = "GetNIM APP Preferences";
    public static final String DRAWING_TIME = "drawing time";
    public static final String DRAWING_TIMESTAMP = "drawing timestamp";
    public static final String ADDRESS = "address";
    public static final String USER = "user";
    public static final String TICKET_TIME = "ticket";
    /**
     * Equals 24 × 60 × 60 × 1000 milliseconds, which fits in an int.
     */
    public static final int A_DAY = 86400000;
    public static final String AMOUNT = "amount";
    public static final String TRANSACTIONS_EXPLORER_URL = "https://nimiq.watch/#";
    /**
     * These two request codes hold different values, so callers comparing them can tell the two
     * requests apart.
     */
    public static int DRAWINGS_REQUEST_CODE = 1;
    public static int TICKETS_REQUEST_CODE = 2;
    public static final String RECAPTCHA_SECRET_KEY = "YOUR_RECAPTCHA_SECRET_KEY";
    public static final String RECAPTCHA_SITE_KEY = "YOUR_RECAPTCHA_SITE_KEY";
    public static final String RECIPIENT = "recipient";
    public static final String TYPE = "type";
}
