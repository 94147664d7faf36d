/*
 * Sends an Intent carrying only the given action through the application context, so receivers
 * registered for that action get it.
 */
package com.renmelio.ksgb.zwtd.epd;

import android.content.Intent;

import com.renmelio.ksgb.zwtd.KSApplication;

public class BroadcastSender {
    private static BroadcastSender instance;

    public static synchronized BroadcastSender getInstance() {
        if (instance == null)
            instance = new BroadcastSender();
        return instance;
    }

    public void sendBroadcast(String action) {
        KSApplication.getInstance().sendBroadcast(new Intent(action));
    }
}
