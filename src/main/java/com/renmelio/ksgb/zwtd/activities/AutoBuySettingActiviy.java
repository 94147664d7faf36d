/*
 * Lists the books that can be set to auto-buy. initData walks the shelf entries cached by
 * BookShelfDao and skips any with a negative update_time. It looks up each remaining book_id in
 * BookDao and hands the resulting list, in shelf order, to BookAutoBuyAdapter for the ListView.
 * The only control wired here is the back button, which closes the screen.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.BookAutoBuyAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;

import java.util.LinkedList;
import java.util.List;

public class AutoBuySettingActiviy extends BaseSwipeActivity implements View.OnClickListener{
    ImageButton backButton;
    TextView titleView;
    ListView listView;

    List<KSBookBean> books;
    BookAutoBuyAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_buy);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        titleView = (TextView) findViewById(R.id.nav_title);
        backButton = (ImageButton) findViewById(R.id.nav_back);
        listView = (ListView) findViewById(R.id.aab_lv);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        titleView.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        // A fresh list is made on each call, so running initData again does not append duplicates
        // to what the adapter already holds.
        books = new LinkedList<>();

        titleView.setText(getString(R.string.auto_buy));
        List<KSBookShelfBean> list = BookShelfDao.getInstance().getCachedBooks();
        for (KSBookShelfBean bean:list){
            // Entries whose update_time is below zero are left out. For the others, the lookup
            // result is added as returned, with no null check here.
            if (bean.update_time < 0) continue;
            KSBookBean bookBean = BookDao.getInstance().getBook(bean.book_id);
            books.add(bookBean);
        }

        adapter = new BookAutoBuyAdapter(this,books);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == backButton.getId()){
            finish();
        }
    }
}
