/*
 * The size set at construction is the cap. Each measure pass works out the width the text needs at
 * that size and scales down in proportion when the room is smaller.
 */
package com.renmelio.ksgb.zwtd.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * One line of text, shrunk below its set size when it would not fit the width.
 */
public class SingleLineZoomTextView extends TextView {
    private final float maxSize;

    public SingleLineZoomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        maxSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int room = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        Paint paint = new Paint(getPaint());
        paint.setTextSize(maxSize);
        // Measuring a copy of the paint at maxSize on each pass keeps shrinking from compounding.
        // For example, 300 px of text at 40 px in 240 px of room gives 32 px.
        float w = paint.measureText(getText().toString()), size = maxSize;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && room > 0 && w > room)
            size = maxSize * room / w;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
