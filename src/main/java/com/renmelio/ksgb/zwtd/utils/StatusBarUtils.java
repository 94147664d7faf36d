package com.renmelio.ksgb.zwtd.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renmelio.ksgb.zwtd.R;

/**
 * Status bar colour and icon tone. dark: dark icons on a light bar.
 */
public class StatusBarUtils {
    public static void makeStatusBar(Activity activity) {
        makeStatusBar(activity, true);
    }

    /** A solid bar above the content: white with dark icons, else the app colour with light icons. */
    public static void makeStatusBar(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT < 21) return;
        apply(activity.getWindow(), dark ? Color.WHITE : activity.getResources().getColor(R.color.nav_active_color), 0, dark);
    }

    /** A transparent bar with the content drawn behind it. */
    public static void makeStatusBarWithNoBG(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT < 21) return;
        apply(activity.getWindow(), Color.TRANSPARENT,
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, dark);
    }

    private static void apply(Window window, int color, int flags, boolean dark) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (dark && Build.VERSION.SDK_INT >= 23) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
