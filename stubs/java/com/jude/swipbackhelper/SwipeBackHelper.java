package com.jude.swipbackhelper;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for jude SwipeBackHelper: each activity's content is wrapped in a page; a swipe to the right that
 * starts near the left edge drags the content and, past the close share of the width, finishes the activity,
 * moving the page below along when relate is on.
 */
public class SwipeBackHelper {
    static final List<Page> pages = new ArrayList<>();

    public static Page getCurrentPage(Activity activity) {
        for (Page page : pages) if (page.activity == activity) return page;
        return null;
    }

    public static void onCreate(Activity activity) {
        pages.add(new Page(activity));
    }

    /** Puts the page between the window and its content. */
    public static void onPostCreate(Activity activity) {
        Page page = getCurrentPage(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        decor.removeView(content);
        page.addView(content);
        decor.addView(page, lp);
    }

    public static void onDestroy(Activity activity) {
        pages.remove(getCurrentPage(activity));
    }

    public static class Page extends FrameLayout {
        final Activity activity;
        final int slop;
        boolean enabled = true, relate, dragging;
        float edge = 0.1f, close = 0.3f, downX, downY;
        int offset = 500;

        Page(Activity activity) {
            super(activity);
            this.activity = activity;
            slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        public Page setSwipeBackEnable(boolean on) {
            enabled = on;
            return this;
        }

        /** The share of the width, from the left, where a swipe may start. */
        public Page setSwipeEdgePercent(float percent) {
            edge = percent;
            return this;
        }

        public Page setSwipeRelateEnable(boolean on) {
            relate = on;
            return this;
        }

        /** How far left, in px, the page below starts. */
        public Page setSwipeRelateOffset(int px) {
            offset = px;
            return this;
        }

        /** The share of the width past which the activity finishes. */
        public Page setClosePercent(float percent) {
            close = percent;
            return this;
        }

        boolean down(MotionEvent e) {
            downX = e.getX();
            downY = e.getY();
            return dragging = enabled && getChildCount() > 0 && downX < edge * getWidth();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) down(e);
            float dx = e.getX() - downX;
            return dragging && e.getActionMasked() == MotionEvent.ACTION_MOVE && dx > slop && dx > Math.abs(e.getY() - downY);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float dx = Math.max(0, e.getX() - downX);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return down(e);
                case MotionEvent.ACTION_MOVE:
                    move(dx);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dx > close * getWidth()) {
                        move(getWidth());
                        activity.finish();
                    } else move(0);
            }
            return dragging;
        }

        void move(float x) {
            getChildAt(0).setTranslationX(x);
            int i = pages.indexOf(this);
            if (!relate || i < 1 || pages.get(i - 1).getChildCount() == 0) return;
            pages.get(i - 1).getChildAt(0).setTranslationX(x == 0 || x >= getWidth() ? 0 : -offset * (1 - x / getWidth()));
        }
    }
}
