package com.renmelio.ksgb.zwtd.utils;

import android.view.View;

/**
 * Lets the given views pad themselves clear of the system bars while those are shown.
 */
public class SystemBarUtils {
    public static void validChildsFitWindowSystemProperty(View... views) {
        for (View view : views) {
            view.setFitsSystemWindows(true);
        }
    }
}
