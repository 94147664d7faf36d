package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Stand-in for SmartRefreshLayout 1.0.4's listener.OnLoadmoreListener: b(RefreshLayout) is onLoadmore. */
public interface OnLoadmoreListener {
    void b(RefreshLayout refreshLayout);
}
