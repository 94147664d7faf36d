package com.scwang.smartrefresh.layout.a;

import com.scwang.smartrefresh.layout.c.a_2;
import com.scwang.smartrefresh.layout.c.c;

/** Stand-in for SmartRefreshLayout 1.0.4's api.RefreshLayout, under its obfuscated name a.h. */
public interface h {
    h b(c listener);              // setOnRefreshListener
    h b(a_2 listener);            // setOnLoadmoreListener
    h d(int delayed, boolean ok); // finishLoadmore(delayed, success)
    h j(boolean ok);              // finishLoadmore
    h k(boolean ok);              // finishRefresh
    h l(boolean on);              // setEnableLoadmoreWhenContentNotFull
    h n(boolean on);              // setEnableAutoLoadmore
    h o(boolean on);              // setEnableRefresh
    h p(boolean on);              // setEnableLoadmore
    h s();                        // resetNoMoreData
    h t();                        // finishLoadmoreWithNoMoreData
}
