/*
 * Reads and writes strings in one private preferences file that both methods share.
 */
package com.renmelio.ksgb.zwtd.utils;

import android.content.Context;

public class SharedPreferencesUtil {
    private static final String NAME = "RenmeLio_Shared";

    public static void saveString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, def);
    }
}
