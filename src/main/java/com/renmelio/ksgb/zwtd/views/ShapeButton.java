/*
 * A button whose background is built by ShapeHelper from its layout attributes.
 */
package com.renmelio.ksgb.zwtd.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class ShapeButton extends AppCompatButton {
    /**
     * Built from code with no attributes, so no shape background is applied and the button keeps
     * its default one.
     */
    public ShapeButton(Context context) {
        super(context);
    }

    public ShapeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyShapeAttrs(attrs);
    }

    public ShapeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyShapeAttrs(attrs);
    }

    private void applyShapeAttrs(AttributeSet attrs) {
        new ShapeHelper().applyShape(attrs, this);
    }
}
