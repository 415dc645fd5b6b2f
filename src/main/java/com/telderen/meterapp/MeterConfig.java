/*
 * Shared constants: the preference file and key names, and the server base URLs.
 */
package com.telderen.meterapp;

public class MeterConfig {
    public static final String PREFS_FILE = "MeterPrefs";
    public static final String PREF_TOKEN = "PrefToken";
    public static final String PREF_FOLLOWED_USERS = "PrefFollowedUsers";
    public static final String PREF_SHOW_INTRO = "PrefShowIntro";
    public static final String URL_TAHMO = "http://tahmo.org";
    /**
     * Read once when the class loads: the meter.api system property if set, otherwise the built-in
     * default.
     */
    public static final String URL_API = System.getProperty("meter.api", "https://api.example");

}
