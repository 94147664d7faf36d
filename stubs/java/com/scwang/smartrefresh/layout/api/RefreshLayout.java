package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/** Stand-in for SmartRefreshLayout 1.0.4's api.RefreshLayout. */
public interface RefreshLayout {
    RefreshLayout b(OnRefreshListener listener);              // setOnRefreshListener
    RefreshLayout b(OnLoadmoreListener listener);            // setOnLoadmoreListener
    RefreshLayout d(int delayed, boolean ok); // finishLoadmore(delayed, success)
    RefreshLayout j(boolean ok);              // finishLoadmore
    RefreshLayout k(boolean ok);              // finishRefresh
    RefreshLayout l(boolean on);              // setEnableLoadmoreWhenContentNotFull
    RefreshLayout n(boolean on);              // setEnableAutoLoadmore
    RefreshLayout o(boolean on);              // setEnableRefresh
    RefreshLayout p(boolean on);              // setEnableLoadmore
    RefreshLayout s();                        // resetNoMoreData
    RefreshLayout t();                        // finishLoadmoreWithNoMoreData
}
