package com.renmelio.ksgb.zwtd.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Brightness of this app's window only: 0..255, or -1 to follow the system.
 */
public class ScreenBrightnessHelper {
    public static void changeAppBrightness(Activity activity, int brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness == -1 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness / 255f;
        window.setAttributes(lp);
    }
}
