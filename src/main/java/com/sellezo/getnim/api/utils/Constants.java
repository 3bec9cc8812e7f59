/*
 * Shared keys and settings for the API client, the preference store and address validation.
 */
package com.sellezo.getnim.api.utils;

public class Constants {

    /**
     * Used both as the Retrofit path placeholder name and as a preference key in
     * PreferenceProvider.
     */
    public static final String ID = "id";

    /**
     * Read once at class load from the getnim.api.url system property; it must not end in a slash,
     * because NetworkUtil appends /v and a slash.
     */
    public static final String BASE_URL = System.getProperty("getnim.api.url", "https://api.getnimapp.com");
    public static final String API_VERSION = "1.2.5";
    public static final String EARN_UNITS = "NIM";
    static final String NIMIQ_COUNTRY_CODE = "NQ";
    /**
     * A double, so a division such as 250000 / LUNAS_PER_NIM gives 2.5 instead of integer
     * division.
     */
    public static final double LUNAS_PER_NIM = 100000D;

    //Preference Names
    public static final String TOKEN = "token";
    public static final String NEXT_REWARD_TIMESTAMP = "next_reward_timestamp";
    public static final String NEXT_REWARD_TIMESTAMP_INTERSTITIAL = "next_reward_timestamp_interstitial";
    public static final String INTERACTION_TIMESTAMP = "interaction_timestamp";
    public static final String REWARDS_TOKEN = "rewards_token";

    /**
     * Name of the preference file that PreferenceProvider registers for remote access.
     */
    public static final String GETNIM_API_PREFERENCES = "GetNIM API Preferences";
}
