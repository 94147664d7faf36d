/*
 * Shows the table of contents for the book that BookCenter currently holds, in ascending or
 * reversed order. The chapter list comes from the BookCenter singleton, and this screen registers
 * itself as that singleton's callback so it can receive lists loaded later from cache or the
 * network. A reversed copy is rebuilt whenever the list changes, and the order toggle swaps which
 * copy the adapter shows. Tapping a chapter either opens the reader at its first page or, when
 * BookCenter denies access, opens the chapter purchase screen.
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
import com.renmelio.ksgb.zwtd.adapter.ChapterListAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;

import java.util.LinkedList;
import java.util.List;

public class ChapterListActivity extends BaseSwipeActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BookCenter.BookCenterCallback {

    ListView listView = null;
    TextView titleView;
    ImageButton backButton;
    ImageButton orderButton;

    ChapterListAdapter adapter = null;
    String bookId;
    // 倒叙 = false
    List<KSChapterBean> chapterList = null;
    LinkedList<KSChapterBean> reversedChapterList = null;
    /**
     * True while chapterList is shown; selects which list both the adapter and item clicks use.
     */
    boolean ascending = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_list);
        StatusBarUtils.makeStatusBar(this);
        bookId = getIntent().getStringExtra("TAG_INTENT_BOOK_ID");
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        listView = findViewById(R.id.acl_lv);
        titleView = findViewById(R.id.nav_title);
        backButton = findViewById(R.id.nav_back);
        orderButton = (ImageButton) findViewById(R.id.nav_search);
        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.catalog));
        orderButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        BookCenter.getSingleton().setCallback(this);
        // This may be null or empty if BookCenter has not loaded chapters yet.
        chapterList = BookCenter.getSingleton().getCurrentChapterList();
        buildReversedList();
        adapter = new ChapterListAdapter(this, chapterList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        orderButton.setImageResource(R.drawable.icon_sequence);
        // No chapters yet: wait for the BookCenter callback
        if (chapterList == null || chapterList.size() == 0) {
            showWaiting();
        }
    }


    @Override
    protected void onResume() {
        // Redraws the rows each time the screen returns to the front, so data shared through
        // BookCenter is shown fresh after leaving for the reader or the purchase screen.
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        long now = System.currentTimeMillis();
        // Ignores clicks that arrive within 600 ms of the last accepted one, which stops a double
        // tap from toggling twice or finishing twice.
        if (now - lastClickTime < 600L)
            return;
        lastClickTime = now;
        if (view.getId() == backButton.getId()) {
            this.finish();
        } else if (view.getId() == orderButton.getId()) {
            // The nav bar's search button serves as the order toggle here, and its icon shows the
            // order currently displayed.
            if (ascending) {
                ascending = false;
                adapter.setChapters(reversedChapterList);
                orderButton.setImageResource(R.drawable.icon_reverse);

            } else {
                ascending = true;
                adapter.setChapters(chapterList);
                orderButton.setImageResource(R.drawable.icon_sequence);
            }

        }
    }

    @Override
    public void OnBookInfoFromCache(KSBookBean book) {

    }

    @Override
    public void OnChapterListGetFromCache(List<KSChapterBean> chapters) {
        // A new list replaces both copies, and the adapter keeps whichever order the user last
        // picked.
        chapterList = chapters;
        buildReversedList();
        adapter.setChapters(ascending ? chapterList : reversedChapterList);
        dismissWaiting();
    }

    @Override
    public void OnChapterListGetReady(List<KSChapterBean> chapters) {
        chapterList = chapters;
        buildReversedList();
        adapter.setChapters(ascending ? chapterList : reversedChapterList);
        dismissWaiting();
    }

    @Override
    public void OnGetChapterListFail() {
        ToastMaker.showToastShort(R.string.error_net);
    }

    @Override
    public void OnBookInfosGetReady(KSBookBean book) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        KSChapterBean chapter = null;
        // The position refers to the list the adapter is showing, so it must be read from the same
        // list the current order selects.
        if (ascending)
            chapter = chapterList.get(i);
        else
            chapter = reversedChapterList.get(i);
        if (chapter == null)
            return;
        if (BookCenter.getSingleton().hasTheChapterAccess(chapter)) {
            // Tells the reader which chapter to open and that it should start on page 0.
            BookCenter.getSingleton().getReadInfo().content_id = chapter.content_id;
            BookCenter.getSingleton().getReadInfo().current_page = 0;
            startActivity(ReadingActivity.createIntent(this, this.bookId));
        } else {
            Intent intent = new Intent(this, KSBuyChapterActivity.class);
            intent.putExtra("TAG_FROM_PAGE", "ChapterListActivity");
            intent.putExtra("TAG_CONTENT_ID", chapter.content_id);
            startActivity(intent);
        }
    }

    /**
     * Builds the reversed copy with addFirst, so [A, B, C] becomes [C, B, A]. A null source leaves
     * any earlier copy untouched, and reusing the same LinkedList keeps the reference already
     * given to the adapter valid.
     */
    void buildReversedList() {
        if (chapterList == null)
            return;
        if (reversedChapterList == null)
            reversedChapterList = new LinkedList<KSChapterBean>();
        else
            reversedChapterList.clear();
        for (KSChapterBean chapter : chapterList)
            reversedChapterList.addFirst(chapter);
    }
}
