/*
 * Each construction loads the default shared preferences into the static pref and editor,
 * replacing what earlier instances set, so some code must construct one before these fields are
 * read.
 */
package com.ixvarex.donttouchmyphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds the default shared preferences where the flash and vibration choices live, so that
 * PinSetupActivity writes and ShakeService and FinalActivity read one store.
 */
public class MyUtils {

    static SharedPreferences pref;
    static SharedPreferences.Editor editor;

    public MyUtils(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = pref.edit();
    }
}
