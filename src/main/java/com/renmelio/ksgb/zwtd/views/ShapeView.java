/*
 * A plain view whose only behaviour is a background built by ShapeHelper from its layout
 * attributes.
 */
package com.renmelio.ksgb.zwtd.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class ShapeView extends View  {
    /**
     * Code-created instances skip ShapeHelper, so they get no shape background.
     */
    public ShapeView(Context context) {
        super(context);
    }

    public ShapeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyShapeAttrs(attrs);
    }

    public ShapeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyShapeAttrs(attrs);
    }

    private void applyShapeAttrs(AttributeSet attrs) {
        new ShapeHelper().applyShape(attrs, this);
    }
}
