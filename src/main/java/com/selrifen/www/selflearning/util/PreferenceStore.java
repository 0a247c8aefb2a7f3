/*
 * Wraps a single SharedPreferences file, "app_data", opened in private mode, behind a lazily built
 * singleton. getInstance builds it from MyApplication.mApplication and keeps that object's
 * application context. While that field is null it returns null and tries again on the next call.
 * Every method fetches the preferences anew, then either reads with a default or writes through an
 * editor whose apply saves asynchronously.
 */
package com.selrifen.www.selflearning.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selrifen.www.selflearning.MyApplication;

public class PreferenceStore {

    private static String PREFS_NAME = "app_data";

    private Context context;

    private static PreferenceStore instance;
    private PreferenceStore(Context context) {
        // Keeps the application context, so a short-lived context passed in is not retained.
        this.context = context.getApplicationContext();
    }

    /**
     * Creation is checked twice, once outside and once inside the class lock, so at most one
     * instance is built once the application field is set.
     */
    public static PreferenceStore getInstance() {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null && MyApplication.mApplication != null) {
                    instance = new PreferenceStore(MyApplication.mApplication);
                }
            }
        }
        return instance;
    }

    public String getString(String key,String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, value);
    }

    /**
     * Returns a raw editor; nothing is saved until the caller calls apply or commit on it.
     */
    public SharedPreferences.Editor edit() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        return sharedPreferences.edit();
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBoolean(String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }

    public void putString(String key,String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();;
        editor.putString(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key,boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, value);
    }

    /**
     * Removes every key in app_data, not only keys written through this class.
     */
    public void clear(){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * A missing key and a stored empty string both come back as null.
     */
    public String getStringOrNull(String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        String value = sharedPreferences.getString(key, "");
        return TextUtils.isEmpty(value) ? null : value;
    }

    public void putBoolean(String key,boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();;
        editor.putBoolean(key, value);
        editor.apply();
    }

}
