/*
 * Shows short or long toasts from text or a string resource. The application instance serves as
 * the context, so no activity is held.
 */
package com.renmelio.ksgb.zwtd.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.renmelio.ksgb.zwtd.KSApplication;

/**
 * Toasts from any thread: each one is posted to the main looper.
 */
public class ToastMaker {
    public static void showToastShort(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void showToastShort(int resId) {
        show(KSApplication.getInstance().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToastLong(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    public static void showToastLong(int resId) {
        show(KSApplication.getInstance().getString(resId), Toast.LENGTH_LONG);
    }

    private static void show(String msg, int duration) {
        // Posting means that even a toast from the main thread waits until the current main-thread
        // work finishes.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(KSApplication.getInstance(), msg, duration).show());
    }
}
