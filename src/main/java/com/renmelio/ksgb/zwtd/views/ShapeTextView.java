/*
 * A text view whose background is drawn by ShapeHelper from the shape attributes given in its
 * layout.
 */
package com.renmelio.ksgb.zwtd.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class ShapeTextView extends AppCompatTextView  {
    /**
     * Without an attribute set there is nothing to read, so this constructor leaves the background
     * unchanged.
     */
    public ShapeTextView(Context context) {
        super(context);
    }

    public ShapeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyShapeAttrs(attrs);
    }

    public ShapeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyShapeAttrs(attrs);
    }

    private void applyShapeAttrs(AttributeSet attrs) {
        new ShapeHelper().applyShape(attrs, this);
    }
}
