package com.scwang.smartrefresh.layout.c;

import com.scwang.smartrefresh.layout.a.h;

/** Stand-in for SmartRefreshLayout 1.0.4's listener.OnRefreshListener (obfuscated c.c): a(h) is onRefresh. */
public interface c {
    void a(h refreshLayout);
}
