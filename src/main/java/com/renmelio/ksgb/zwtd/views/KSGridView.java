package com.renmelio.ksgb.zwtd.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView measured at full height, so it shows all its rows inside a scroll view.
 */
public class KSGridView extends GridView {
    public KSGridView(Context context) {
        super(context);
    }

    public KSGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KSGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
