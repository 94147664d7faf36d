/*
 * Reports page start and end to Umeng analytics on each resume and pause, under the concrete
 * subclass's class name, and gives subclasses a shared click timestamp and a helper that opens the
 * book detail screen.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.renmelio.ksgb.zwtd.activities.BookInfoActivity;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseStatisticsFragment extends Fragment {
    // 防止双击
    protected long lastClickTime = 0;

    void openBookInfo(String bookId) {
        // Null or empty ids are ignored, so callers can pass unchecked ids.
        if (bookId == null || bookId.equals(""))
            return;
        Intent intent = new Intent(getActivity(), BookInfoActivity.class);
        intent.putExtra("TAG_INTENT_BOOK_ID", bookId);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 统计页面
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
