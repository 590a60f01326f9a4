/*
 * Wraps the private "APP" preferences file with typed getters and setters for a device UUID, a
 * debug flag, a destination name and a saved scanner address. Every write uses commit, which saves
 * synchronously on the calling thread.
 */
package com.selsaro.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class SharedPreference {
    public static final String PREFS_NAME = "APP";
    public static final String PREFS_DEBUG_KEY = "debug";
    public static final String PREFS_DESTINATION = "destination";
    public static final String PREFS_UUID_KEY = "uuid";
    public static final String PREFS_SCANNER_ADDRESS_KEY = "scanner_address";

    /**
     * These four names are also the choices offered by the destination dialog in MyWebViewClient.
     */
    public static final String DESTINATION_LOCAL = "local";
    public static final String DESTINATION_ONLINE = "online";
    public static final String DESTINATION_DEBUG = "debug";
    public static final String DESTINATION_LOCALONLINE = "localonline";

    public static final String LOG_TAG = "SHAREDPREFERENCE";

    private final SharedPreferences settings;

    public SharedPreference(Context context) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates a random UUID on the first call and stores it, so later calls, including after
     * restarts, return the same value until the app data is cleared.
     */
    public String getUuid() {
        String uuid = settings.getString(PREFS_UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            settings.edit().putString(PREFS_UUID_KEY, uuid).commit();
        }
        return uuid;
    }

    /**
     * Returns "0" when no debug value has ever been saved.
     */
    public String getDebug() {
        return settings.getString(PREFS_DEBUG_KEY, "0");
    }

    public void saveDebug(String debug) {
        settings.edit().putString(PREFS_DEBUG_KEY, debug).commit();
    }

    /**
     * Falls back to DESTINATION_ONLINE when nothing is stored.
     */
    public String getDestination() {
        String defaultDestination = DESTINATION_ONLINE;
        Log.d(LOG_TAG, "getDestination.defaultDestination: " + defaultDestination);
        String destination = settings.getString(PREFS_DESTINATION, defaultDestination);
        Log.d(LOG_TAG, "getDestination.destination: " + destination);
        return destination;
    }

    public void saveDestination(String destination) {
        settings.edit().putString(PREFS_DESTINATION, destination).commit();
    }

    public void saveScanner(String address) {
        settings.edit().putString(PREFS_SCANNER_ADDRESS_KEY, address).commit();
    }

    public void removeSavedScanner() {
        settings.edit().remove(PREFS_SCANNER_ADDRESS_KEY).commit();
    }

    /**
     * Null when no scanner was saved or after removeSavedScanner.
     */
    public String getScannerAddress() {
        return settings.getString(PREFS_SCANNER_ADDRESS_KEY, null);
    }
}
