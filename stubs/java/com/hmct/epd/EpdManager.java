package com.hmct.epd;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for an e-paper device's "epd" system service: it holds the display type (0 = default screen)
 * and, like the device, sends com.hmct.action.displaychanged when the type changes.
 */
public class EpdManager {
    final Context context;
    int type;

    public EpdManager(Context context) {
        this.context = context;
    }

    public int getDisplayType() {
        return type;
    }

    public void setDisplayType(int type) {
        if (this.type == type) return;
        this.type = type;
        context.sendBroadcast(new Intent("com.hmct.action.displaychanged"));
    }
}
