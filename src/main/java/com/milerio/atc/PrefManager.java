package com.milerio.atc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user: name, tenant, location and the Supabase access token.
 */
public class PrefManager {
    private static final String PREFS = "login_details";
    public static final String KEY_LOGGED_IN = "is_logged_in";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_TENANT_ID = "tenant_id";
    public static final String KEY_LOCATION = "Location_name";
    public static final String KEY_TOKEN = "access_token";

    private final SharedPreferences prefs;

    public PrefManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveLoginDetails(String username, String tenantId, String locationName, String token) {
        prefs.edit()
                .putBoolean(KEY_LOGGED_IN, true)
                .putString(KEY_USERNAME, username)
                .putString(KEY_TENANT_ID, tenantId)
                .putString(KEY_LOCATION, locationName)
                .putString(KEY_TOKEN, token)
                .commit();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_LOGGED_IN, false);
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, "");
    }

    public String getPrefValue(String key) {
        return prefs.getString(key, "");
    }

    public void deleteLoginDetails() {
        prefs.edit().clear().commit();
    }
}
