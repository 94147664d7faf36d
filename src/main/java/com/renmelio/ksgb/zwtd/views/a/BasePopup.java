/*
 * beforeShow dims the activity's window to 60 % alpha, and the dismiss listener set in the
 * constructor returns it to full.
 */
package com.renmelio.ksgb.zwtd.views.a;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A popup that dims its activity's window while it shows.
 */
public class BasePopup extends PopupWindow {
    private final Activity activity;

    public BasePopup(Activity activity) {
        super(activity);
        this.activity = activity;
        // Calling setOnDismissListener again would replace this listener and skip the restore to
        // full alpha.
        setOnDismissListener(this::beforeDismiss);
    }

    protected void beforeShow() {
        setWindowAlpha(0.6f);
    }

    protected void beforeDismiss() {
        setWindowAlpha(1f);
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
