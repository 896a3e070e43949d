/*
 * Wraps one private SharedPreferences file, named by AppConstants.MT_PREFS_FILE, in static read,
 * write and remove helpers keyed by string. Each helper takes a Context and reopens the file
 * through getSetting, so the class caches nothing. Reads fall back to fixed defaults when a key is
 * absent. Writes and single removals are queued with apply, while clearing everything uses commit.
 */
package com.pelnovik.simboalphademo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class Sharedpreferences {

    public static boolean containsKey(String key, Context context) {
        return getSetting(context).contains(key);
    }

    private static SharedPreferences getSetting(Context mContext) {
        // MODE_PRIVATE limits the file to this app. The system returns the same instance for the
        // same name, so an edit made through one call is visible to the next call.
        return mContext.getSharedPreferences(AppConstants.MT_PREFS_FILE, Context.MODE_PRIVATE);
    }// end of getSetting();

    // return all the keys stored in the preferences
    public static Set<String> getAllSharedPreferenceKeys(Context mContext) {
        return getSetting(mContext).getAll().keySet();
    }

    // Shared Preferences - string
    public static String getSharedPreferenceString(Context mContext, String key) {
        return getSetting(mContext).getString(key, null);
    }

    // Shared Preferences - long
    public static Long getSharedPreferenceLong(Context mContext, String key) {
        // A missing key and a stored 0 both return 0, and the int getter behaves the same way; use
        // containsKey to tell them apart.
        return getSetting(mContext).getLong(key, 0);
    }

    // Shared Preferences - int
    public static Integer getSharedPreferenceInt(Context mContext, String key) {
        return getSetting(mContext).getInt(key, 0);
    }

    // Shared Preferences - boolean
    public static Boolean getSharedPreferenceBoolean(Context mContext, String key) {
        // An absent key yields false, which cannot be told apart from a stored false without
        // containsKey.
        return getSetting(mContext).getBoolean(key, false);
    }

    // Shared Preferences - Set of String
    public static Set<String> getSharedPreferenceStringSet(Context mContext, String key) {
        // Returns null rather than an empty set when the key is absent, so callers must null-check
        // before iterating.
        return getSetting(mContext).getStringSet(key, null);
    }

    // Shared Preferences - string
    public static void setSharedPreferenceString(Context mContext, String key, String str) {
        SharedPreferences sp = getSetting(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, str);
        // apply updates the in-memory values at once, so later reads see them, but the disk write
        // runs in the background and reports no result.
        editor.apply();
    }

    // Shared Preferences - long
    public static void setSharedPreferenceLong(Context mContext, String key, long value) {
        SharedPreferences sp = getSetting(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    // Shared Preferences - int
    public static void setSharedPreferenceInt(Context mContext, String key, int value) {
        SharedPreferences sp = getSetting(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    // Shared Preferences - boolean
    public static void setSharedPreferenceBoolean(Context mContext, String key, Boolean bln) {
        SharedPreferences sp = getSetting(mContext);
        SharedPreferences.Editor editor = sp.edit();
        // bln is unboxed for putBoolean, so a null argument throws NullPointerException.
        editor.putBoolean(key, bln);
        editor.apply();
    }

    // Shared Preferences - String; returns false if the preferences are unavailable
    public static boolean setOneTimeSharedPreferenceString(Context mContext, String key, String str) {
        SharedPreferences sp = getSetting(mContext);
        if (sp == null)
            return false;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, str);
        editor.apply();
        return true;
    }

    // Shared Preferences - Set of String
    public static boolean setSharedPreferenceStringSet(Context mContext, String key, Set<String> set) {
        SharedPreferences sp = getSetting(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet(key, set);
        editor.apply();
        // Always returns true, since apply gives no outcome to pass on.
        return true;
    }

    // Remove one(key/value) from internal memory(SHARED PREFERNCE)
    public static void removeSharedPreference(Context mContext, String key) {
        SharedPreferences sp = getSetting(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }

    public static void removeAllSharedPreference(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(AppConstants.MT_PREFS_FILE, Context.MODE_PRIVATE);
        // Unlike the apply used elsewhere, commit writes synchronously on the calling thread and
        // returns whether the write succeeded; that result is dropped here.
        sp.edit().clear().commit();
    }
}
