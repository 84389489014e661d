/*
 * Wraps one private SharedPreferences file named store_prefs. init builds a wrapper whose typed
 * getters and setters take any key, and the static helpers fix the keys for the shop's mobile,
 * password, name, email, uid and UPI data. Each static call builds a fresh wrapper. Each setter
 * writes with apply(), which updates memory at once and writes to disk in the background, so a get
 * right after a set sees the new value. The String getters return "" for keys never saved.
 */
package com.fendaria.johnnysapp.store.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the signed-in shop's profile, kept in one SharedPreferences file.
 */
public class Pref {

    /**
     * Public so callers can pass it to getBoolean and setBoolean; the tests use it to mark the
     * shop as signed in or out.
     */
    public static final String IS_LOGGED_IN = "is_logged_in";

    private static final String PREF_NAME = "store_prefs";
    private static final String MOBILE = "mobile";
    private static final String PASSWORD = "password";
    private static final String FULL_NAME = "full_name";
    private static final String EMAIL = "email";
    private static final String UID = "uid";
    private static final String UPI = "upi";
    private static final String UPI_TEXT = "upi_text";

    private final SharedPreferences mPrefs;

    private Pref(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static Pref init(Context context) {
        return new Pref(context);
    }

    public boolean getBoolean(String key, boolean def) {
        // The stored type must match. SharedPreferences throws ClassCastException when, for
        // example, a String key is read with getBoolean.
        return mPrefs.getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        // apply() returns nothing, so a failed disk write is not reported to the caller.
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public static String getMobile(Context context) {
        // "" is the default, so callers get an empty field rather than null before any sign-in.
        return init(context).getString(MOBILE, "");
    }

    public static void setMobile(Context context, String mobile) {
        init(context).setString(MOBILE, mobile);
    }

    public static String getPassword(Context context) {
        return init(context).getString(PASSWORD, "");
    }

    public static void setPassword(Context context, String password) {
        init(context).setString(PASSWORD, password);
    }

    public static String getFullName(Context context) {
        return init(context).getString(FULL_NAME, "");
    }

    public static void setFullName(Context context, String fullName) {
        init(context).setString(FULL_NAME, fullName);
    }

    public static String getEmail(Context context) {
        return init(context).getString(EMAIL, "");
    }

    public static void setEmail(Context context, String email) {
        init(context).setString(EMAIL, email);
    }

    public static void setUID(Context context, int uid) {
        init(context).setInt(UID, uid);
    }

    public static String getUPI(Context context) {
        return init(context).getString(UPI, "");
    }

    public static void setUPI(Context context, String upi) {
        init(context).setString(UPI, upi);
    }

    public static String getUPIText(Context context) {
        return init(context).getString(UPI_TEXT, "");
    }

    public static void setUPIText(Context context, String upiText) {
        init(context).setString(UPI_TEXT, upiText);
    }
}
