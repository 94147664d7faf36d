/*
 * Shows a titled list of books handed over in the launching Intent and routes taps from it.
 * onCreate reads the title and the serialized book list from the extras, then runs initViews,
 * bindListeners and initData in that order, because initData fills views that only exist once
 * initViews has looked them up. The list is shown through a BookListV2Adapter that reports
 * plot-label taps back here. Back taps, label taps and row taps all share one lastClickTime, so
 * any two of them within 600 ms count as a single tap.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.BookListV2Adapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;

import java.util.List;

public class KSShowBookListAcitivity extends BaseSwipeActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, BookListV2Adapter.OnPlotLabelListener {
    ImageButton backButton;
    TextView    titleView;

    String             title;
    List<KSBookBean>   books;
    ListView           bookListView;
    BookListV2Adapter  adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_booklist);

        StatusBarUtils.makeStatusBar(this);

        title = getIntent().getStringExtra("TAG_TITLE");
        // The cast is unchecked: whatever list the caller put under TAG_BOOK_LIST is used as is,
        // and a missing extra leaves books null.
        books = (List<KSBookBean>) getIntent().getSerializableExtra("TAG_BOOK_LIST");

        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener means the adapter no longer calls back into this finished
        // activity.
        if (adapter != null) {
            adapter.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        backButton = (ImageButton) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);
        bookListView = (ListView) findViewById(R.id.asb_listview);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        bookListView.setOnItemClickListener(this);
    }

    @Override
    protected void initData() {
        titleView.setText(title);

        // The same books list backs both the adapter and onItemClick, so a row position maps
        // directly to an index in books.
        adapter = new BookListV2Adapter(this, books, BookListV2Type.NEW_ONLINE);
        adapter.setListener(this);
        bookListView.setAdapter(adapter);

        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Debounce: if less than 600 ms have passed since the last accepted tap on any handler
        // here, this tap is ignored. For example, a tap at t=1000 followed by one at t=1400 drops
        // the second.
        if ((currentTime - lastClickTime) < 600) {
            return;
        }
        lastClickTime = currentTime;

        if (v.getId() == backButton.getId()) {
            finish();
        }
    }

    @Override
    public void onPlotLabelClick(String keyword) {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) < 600) {
            return;
        }
        lastClickTime = currentTime;

        // An empty or null keyword would start a tag search with nothing to search for, so it is
        // ignored.
        if (keyword == null || keyword.equals("")) {
            return;
        }

        Intent intent = new Intent(this, BookListActivity.class);
        intent.putExtra("TAG_TYPE", BookListShowType.ST_TAG);
        intent.putExtra("TAG_SEARCH_KEYWORD", keyword);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) < 600) {
            return;
        }
        lastClickTime = currentTime;

        // The bounds check keeps a row position beyond the list, or a null list from a missing
        // extra, from throwing.
        if (books != null && position < books.size()) {
            openBookInfo(books.get(position).book_id);
        }
    }
}
