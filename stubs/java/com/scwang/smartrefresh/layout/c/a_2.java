package com.scwang.smartrefresh.layout.c;

import com.scwang.smartrefresh.layout.a.h;

/** Stand-in for SmartRefreshLayout 1.0.4's listener.OnLoadmoreListener (obfuscated c.a): b(h) is onLoadmore. */
public interface a_2 {
    void b(h refreshLayout);
}
