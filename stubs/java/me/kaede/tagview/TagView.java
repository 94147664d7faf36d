package me.kaede.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Stand-in for kaede TagView: lays its tags out in wrapping rows, in their colours, and reports a tap on one. */
public class TagView extends ViewGroup {
    OnTagClickListener listener;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        // The XML attributes go only to ViewGroup here, so tag spacing and text padding stay
        // fixed. Kaede TagView reads its margin and padding attributes from them.
        super(context, attrs);
    }

    int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    public void removeAllTags() {
        removeAllViews();
    }

    public void addTag(final Tag tag) {
        TextView view = new TextView(getContext());
        view.setText(tag.text);
        view.setTextColor(tag.tagTextColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        view.setPadding(dp(10), dp(4), dp(10), dp(4));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, shape(tag, tag.layoutColorPress));
        background.addState(new int[0], shape(tag, tag.layoutColor));
        view.setBackground(background);
        view.setOnClickListener(v -> {
            if (listener != null) listener.onTagClick(indexOfChild(v), tag);
        });
        addView(view);
    }

    GradientDrawable shape(Tag tag, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(tag.radius));
        shape.setStroke(dp(tag.layoutBorderSize), tag.layoutBorderColor);
        return shape;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    /** Walks the tags row by row within width; lays them out if asked; returns the height used. */
    int place(int width, boolean layout) {
        int gap = dp(6), x = 0, y = 0, row = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > width) {
                x = 0;
                y += row + gap;
                row = 0;
            }
            if (layout) child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + gap;
            row = Math.max(row, h);
        }
        return y + row;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measureChildren(widthSpec, heightSpec);
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int height = place(width, false) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(0, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        place(r - l - getPaddingLeft() - getPaddingRight(), true);
    }
}
