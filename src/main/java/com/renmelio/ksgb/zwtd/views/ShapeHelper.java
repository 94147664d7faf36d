/*
 * Turns the shape attributes of a view into its background. applyShape reads radii, stroke and
 * dash sizes and three pairs of colours, builds one rounded GradientDrawable per colour pair
 * through createShapeDrawable, and puts the pressed and selected ones in a StateListDrawable ahead
 * of a catch-all entry; when neither pressed nor selected colours are set, the plain drawable is
 * used on its own.
 */
package com.renmelio.ksgb.zwtd.views;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.renmelio.ksgb.zwtd.R;

public class ShapeHelper {
    public void applyShape(AttributeSet attrs, View view) {
        TypedArray typedArray = view.getContext().obtainStyledAttributes(attrs, R.styleable.SuperShapeView);
        int strokeSelColor;
        // Every size defaults to 0 when its attribute is missing, which means no rounding, no
        // stroke and no dashes.
        float corner = typedArray.getDimension(R.styleable.SuperShapeView_ss_cornerRadius, 0);
        // Truncated to whole pixels, so 1.5 px becomes 1.
        int strokeWidth = (int) typedArray.getDimension(R.styleable.SuperShapeView_ss_strokeWidth, 0);
        float dashLine = typedArray.getDimension(R.styleable.SuperShapeView_ss_dashWidth, 0);
        float dashSpace = typedArray.getDimension(R.styleable.SuperShapeView_ss_dashGap, 0);
        float cornerTopLeft = typedArray.getDimension(R.styleable.SuperShapeView_ss_topLeftRadius, 0);
        float cornerTopRight = typedArray.getDimension(R.styleable.SuperShapeView_ss_topRightRadius, 0);
        float cornerBottomLeft = typedArray.getDimension(R.styleable.SuperShapeView_ss_bottomLeftRadius, 0);
        float cornerBottomRight = typedArray.getDimension(R.styleable.SuperShapeView_ss_bottomRightRadius, 0);

        StateListDrawable drawable = null;

        int solidPressed = typedArray.getColor(R.styleable.SuperShapeView_ss_solidPressColor, 0);
        strokeSelColor = typedArray.getColor(R.styleable.SuperShapeView_ss_strokePressColor, 0);
        // A colour of 0 counts as unset, so a colour set to fully transparent black is treated as
        // absent.
        boolean hasSelDrawable = (solidPressed != 0 || strokeSelColor != 0);
        if (hasSelDrawable) {
            Drawable shapeDrawable = createShapeDrawable(corner, strokeSelColor, solidPressed, strokeWidth, dashLine, dashSpace, cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight);
            drawable = new StateListDrawable();
            // Matches only while the view is pressed and its window has focus.
            drawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_window_focused}, shapeDrawable);
        }

        if (hasSelDrawable) {
            Drawable shapeDrawable = createShapeDrawable(corner, strokeSelColor, solidPressed, strokeWidth, dashLine, dashSpace, cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight);
            drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_window_focused}, shapeDrawable);
        }

        int strokeChecked = typedArray.getColor(R.styleable.SuperShapeView_ss_strokeSelectColor, 0);
        int solidChecked = typedArray.getColor(R.styleable.SuperShapeView_ss_solidSelectColor, 0);

        // Added after the pressed entry, so a view that is both pressed in a focused window and
        // selected shows the pressed look, since the first matching entry wins.
        boolean hasCheckedDrawable = (solidChecked != 0 || strokeChecked != 0);
        if (hasCheckedDrawable) {
            Drawable shapeDrawable = createShapeDrawable(corner, strokeChecked, solidChecked, strokeWidth, dashLine, dashSpace, cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight);
            if (drawable != null) {
                drawable.addState(new int[]{android.R.attr.state_selected}, shapeDrawable);
            } else {
                drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_selected}, shapeDrawable);
            }
        }

        int strokeDisabled = typedArray.getColor(R.styleable.SuperShapeView_ss_strokeColor, 0);
        int solidDisabled = typedArray.getColor(R.styleable.SuperShapeView_ss_solidColor, 0);

        // Built from the plain colours even when they are 0, giving a transparent fill and stroke.
        Drawable disDrawable = createShapeDrawable(corner, strokeDisabled, solidDisabled, strokeWidth, dashLine, dashSpace, cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight);
        if (drawable != null) {
            // An empty state set matches any state, so it must stay the last entry or it would
            // hide the ones after it.
            drawable.addState(new int[]{}, disDrawable);
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackgroundDrawable(disDrawable);
        }
        typedArray.recycle();
    }

    private Drawable createShapeDrawable(float corner, int strokeSelColor, int solidNormal, int strokeWidth,
                                        float dashLine, float dashSpace,
                                        float cornerTopLeft, float cornerTopRight,
                                        float cornerBottomLeft, float cornerBottomRight) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(solidNormal);
        // A dash width of 0 draws a solid stroke.
        drawable.setStroke(strokeWidth, strokeSelColor, dashLine, dashSpace);
        // Radii go in x/y pairs clockwise from top-left: top-left, top-right, bottom-right,
        // bottom-left.
        float[] radius = new float[]{cornerTopLeft, cornerTopLeft, cornerTopRight, cornerTopRight,
                cornerBottomRight, cornerBottomRight, cornerBottomLeft, cornerBottomLeft};
        // A non-zero uniform corner overrides the per-corner values, e.g. corner 8 with top-left
        // 20 rounds all four corners by 8.
        if (corner == 0) {
            drawable.setCornerRadii(radius);
        } else {
            drawable.setCornerRadius(corner);
        }
        return drawable;
    }
}
