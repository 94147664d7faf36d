package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** Stand-in for SmartRefreshLayout 1.0.4's footer.ClassicsFooter: the row under the list showing the load-more state. */
public class ClassicsFooter extends RelativeLayout {
    final TextView text;
    int finishMs = 500;
    final Runnable hide = () -> setVisibility(GONE);

    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        int p = (int) (12 * getResources().getDisplayMetrics().density);
        text.setPadding(0, p, 0, p);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(text, lp);
        setVisibility(GONE);
    }

    /** How long, in ms, a finished load stays shown. */
    public ClassicsFooter setFinishDuration(int ms) {
        finishMs = ms;
        return this;
    }

    /** Shows a state; a passing one hides after the finish duration. */
    public void show(String state, boolean stay) {
        removeCallbacks(hide);
        text.setText(state);
        setVisibility(VISIBLE);
        if (!stay) postDelayed(hide, finishMs);
    }
}
