package com.telmelia.mepl.pressshopproduction.CustomTextUtil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings kept across starts (the service address, the last scanned quantity).
 */
public class SystemSession {

    private static final String PREFS_NAME = "PressShopSession";
    private final SharedPreferences mPrefs;

    public SystemSession(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void addData(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    /** The stored value, or "" when the key was never stored. */
    public String getData(String key) {
        return mPrefs.getString(key, "");
    }
}
