/*
 * Shared rewards API settings; BASE_URL is read once at class load from a system property,
 * otherwise the default.
 */
package com.sellezo.getnim.adnim.utils;

public class Constants {
    public static final String BASE_URL = System.getProperty("getnim.rewards.url", "https://api.rewards-app.example");
    public static final String GETNIM_ADS_PREFERENCES = "GetNIM ADS Preferences";
    public static final String API_VERSION = "1.2.5";
}
