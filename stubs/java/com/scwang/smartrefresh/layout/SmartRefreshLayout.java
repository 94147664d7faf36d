/*
 * The stub stacks a zero-height TextView header, the inflated content and a ClassicsFooter in a
 * column. A downward drag at the content's top sets the header height to half the drag. Releasing
 * with that half-drag above 60dp calls onRefresh. loadMore runs on an upward release or on a
 * scroll to the end, and is held back by the enable, loading, noMore and refreshing flags.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

/**
 * Stand-in for SmartRefreshLayout 1.0.4 (com.scwang.smartrefresh): a column of header, content and footer.
 * Pulling the content down at its top refreshes; reaching or pulling up at its end loads more.
 */
public class SmartRefreshLayout extends LinearLayout implements RefreshLayout, ViewTreeObserver.OnScrollChangedListener {
    OnRefreshListener refreshListener;
    OnLoadmoreListener moreListener;
    boolean canRefresh = true, canMore = true, autoMore = true, moreWhenNotFull, refreshing, loading, noMore;
    View content;
    ClassicsFooter footer;
    final TextView header;
    final int slop, trigger;
    float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        trigger = (int) (60 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 1; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof ClassicsFooter) footer = (ClassicsFooter) v;
            else content = v;
        }
        if (footer == null) addView(footer = new ClassicsFooter(getContext()));
        if (content != null) content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onScrollChanged() {
        if (autoMore && content != null && !content.canScrollVertically(1) && content.canScrollVertically(-1)) loadMore();
    }

    boolean pullable() {
        return canRefresh && refreshListener != null && !refreshing && !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (content == null) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) downY = e.getY();
        if (e.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        float dy = e.getY() - downY;
        return dy > slop && pullable() || dy < -slop && !content.canScrollVertically(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (content == null) return false;
        int pull = (int) (e.getY() - downY) / 2;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pull > 0 && pullable()) setHeader(pull, pull > trigger ? "释放立即刷新" : "下拉刷新");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pull > trigger && pullable()) {
                    refreshing = true;
                    setHeader(trigger, "正在刷新...");
                    refreshListener.onRefresh(this);
                } else {
                    if (!refreshing) setHeader(0, null);
                    if (pull < 0 && !content.canScrollVertically(1) && (content.canScrollVertically(-1) || moreWhenNotFull)) loadMore();
                }
        }
        return true;
    }

    /**
     * Height and text change at once here. The real library animates the header and content
     * instead, and its header is a pluggable view rather than a plain TextView.
     */
    void setHeader(int height, String state) {
        header.setText(state);
        header.getLayoutParams().height = height;
        header.requestLayout();
    }

    void loadMore() {
        if (!canMore || moreListener == null || loading || noMore || refreshing) return;
        loading = true;
        footer.show("正在加载...", true);
        moreListener.onLoadmore(this);
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        moreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore(int delayed, boolean success) {
        postDelayed(() -> {
            if (!loading) return;
            loading = false;
            footer.show(success ? "加载完成" : "加载失败", false);
        }, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore(boolean success) {
        return finishLoadmore(0, success);
    }

    @Override
    public RefreshLayout finishRefresh(boolean success) {
        refreshing = false;
        setHeader(0, null);
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadmoreWhenContentNotFull(boolean enabled) {
        moreWhenNotFull = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableAutoLoadmore(boolean enabled) {
        autoMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        canRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadmore(boolean enabled) {
        canMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout resetNoMoreData() {
        noMore = false;
        if (!loading) footer.setVisibility(GONE);
        return this;
    }

    @Override
    public RefreshLayout finishLoadmoreWithNoMoreData() {
        loading = false;
        noMore = true;
        footer.show("没有更多数据了", true);
        return this;
    }
}
