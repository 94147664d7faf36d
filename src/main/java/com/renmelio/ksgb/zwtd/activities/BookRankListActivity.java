/*
 * Shows a ranked, paged book list whose sort order switches between read count and latest chapter
 * time through onRankTypeClick. initData reads the show type and keywords from the intent, sets
 * the title and builds the adapter over the shared books list. loadBooks then runs a
 * KSGetBookListV2Task for VIP lists and a KSGetBookListTask otherwise, each carrying the current
 * sortOrder. Replies from either task go to showBooks or showNetError. These update books and
 * pageIndex the same way: a page-1 reply replaces the rows, and a failure steps the page back.
 * Changing the rank type, refreshing or retrying restarts at page 1.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.BookListAdapter2;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import com.renmelio.ksgb.zwtd.enums.BookRankListType;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookListTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookListV2Task;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

public class BookRankListActivity extends BaseSwipeActivity implements View.OnClickListener, BookListAdapter2.BookListListener, KSGetBookListTask.KSGetBookListTaskCallback, KSGetBookListV2Task.KSGetBookListV2TaskCallback, OnLoadmoreListener, OnRefreshListener
{
    ImageView navBg;
    ImageButton backButton;
    TextView titleView;

    RecyclerView recyclerView;
    RefreshLayout refreshLayout;
    ClassicsFooter footer;
    BookListAdapter2 adapter;
    List<KSBookBean> books;
    KSGetBookListTask bookTask;
    /**
     * After loadBooks, at most one of bookTask and bookV2Task is non-null. The V2 task is used
     * only for ST_VIP.
     */
    KSGetBookListV2Task bookV2Task;
    private String keyword, keyword2, keyword3;
    private BookListShowType showType;
    private RelativeLayout noDataLayout, netErrorLayout;

    private final int pageSize = 20;
    /**
     * Next page to request. loadBooks advances it after starting a task, so a reply for page 1
     * sees 2, and showNetError moves it back.
     */
    private int pageIndex = 1;
    /**
     * Ordering string set on the task's orderBy. onRankTypeClick switches it between two values,
     * and it stays in force across later pages and refreshes.
     */
    private String sortOrder = "read_num DESC";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_rank_list);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy()
    {
        // Both possible tasks have their callbacks cleared so neither keeps this activity as its
        // listener after destruction.
        if (bookTask != null)
        {
            bookTask.setCallback(null);
            books.clear();
        }
        if (bookV2Task != null)
            bookV2Task.setCallback(null);
        if (adapter != null)
            adapter.setListener(null);
        super.onDestroy();
    }

    @Override
    protected void initViews()
    {
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        recyclerView = (RecyclerView) findViewById(R.id.abrl_listview);
        footer = (ClassicsFooter) findViewById(R.id.refresh_layout_footer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        navBg = (ImageView) findViewById(R.id.nav_bg);
        backButton = (ImageButton) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);

        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);

        noDataLayout = (RelativeLayout) findViewById(R.id.abrl_nodata_rl);
        netErrorLayout = (RelativeLayout) findViewById(R.id.net_error_rl);
    }

    @Override
    protected void bindListeners()
    {
        backButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        netErrorLayout.setOnClickListener(this);
    }

    @Override
    protected void initData()
    {
        // Auto load-more triggers onLoadmore near the end of the list, and the footer closes after
        // 10 ms.
        refreshLayout.setEnableAutoLoadmore(true);
        footer.setFinishDuration(10);

        Intent intent = getIntent();
        showType = (BookListShowType) intent.getSerializableExtra("TAG_TYPE");
        keyword = intent.getStringExtra("TAG_SEARCH_KEYWORD");
        keyword2 = intent.getStringExtra("TAG_SEARCH_KEYWORD2");
        keyword3 = intent.getStringExtra("TAG_SEARCH_KEYWORD3");

        // Missing secondary keywords become empty strings, so the keyword3 test in loadBooks
        // selects the two-keyword request.
        if (keyword3 == null)
            keyword3 = "";
        if (keyword2 == null)
            keyword2 = "";

        switch (showType)
        {
            case ST_CATALOG:
                if (keyword.equals("1"))
                    titleView.setText(R.string.boy_like_most);
                else if (keyword.equals("2"))
                    titleView.setText(R.string.girl_like_most);
                break;
            case ST_SEARCH:
                titleView.setText(R.string.search_result);

                break;
            case ST_TAG:
                titleView.setText(keyword);
                MobclickAgent.onEvent(this, "UMENG_EVENT_TAG", keyword);
                break;
            // ST_VIP also makes loadBooks use the V2 task with the VIP list type and no keywords.
            case ST_VIP:
                titleView.setText("VIP书库");
                break;
            default:
                break;
        }

        books = new LinkedList<>();
        // Both branches give the adapter the show type; only a search also passes the keyword.
        if (showType == BookListShowType.ST_SEARCH)
        {
            adapter = new BookListAdapter2(this, books, keyword);
            adapter.showType = showType;
        }
        else
        {
            adapter = new BookListAdapter2(this, books);
            adapter.showType = showType;
        }
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        // showBooks and showNetError both call releaseDialogs and dismissWaiting, so this waiting
        // state ends on either outcome.
        showWaiting();
        loadBooks();

    }

    private void loadBooks()
    {
        // A page-1 load clears any no-more-data state left by an earlier short page.
        if (pageIndex == 1)
            refreshLayout.resetNoMoreData();
        // Both tasks are detached and nulled first so that exactly one, the one just built, is
        // executed below and only the latest reply moves pageIndex.
        if (bookTask != null)
            bookTask.setCallback(null);
        if (bookV2Task != null)
            bookV2Task.setCallback(null);
        bookTask = null;
        bookV2Task = null;
        // A VIP list ignores the keywords entirely, and its rank order travels in the V2 task's
        // orderBy.
        if (showType == BookListShowType.ST_VIP)
        {
            bookV2Task = new KSGetBookListV2Task(this, BookListV2Type.VIP, pageIndex, pageSize, 0);
            bookV2Task.orderBy = sortOrder;
        }
        else if (keyword3 != null && !keyword3.equals(""))
        {
            bookTask = new KSGetBookListTask(this, showType, keyword, keyword2, keyword3, 0, pageIndex, pageSize);
            bookTask.orderBy = sortOrder;
        }
        else
        {
            bookTask = new KSGetBookListTask(this, showType, keyword, keyword2, 0, pageIndex, pageSize);
            bookTask.orderBy = sortOrder;
        }

        // Only the task built above is non-null here, so exactly one request is started.
        if (bookTask != null)
        {
            bookTask.setCallback(this);
            bookTask.execute();
        }
        else if (bookV2Task != null)
        {
            bookV2Task.setCallback(this);
            bookV2Task.execute();
        }
        // Incremented after starting, so the handlers see one past the requested page.
        ++pageIndex;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == backButton.getId())
            finish();
        else if (v.getId() == netErrorLayout.getId())
        {
            refreshLayout.resetNoMoreData();
            pageIndex = 1;
            loadBooks();
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshlayout)
    {
        refreshLayout.resetNoMoreData();
        this.pageIndex = 1;
        loadBooks();
    }

    @Override
    public void onLoadmore(RefreshLayout refreshlayout)
    {
        loadBooks();
    }

    @Override
    public void onBookClick(KSBookBean book)
    {
        long curTick = System.currentTimeMillis();
        if ((curTick - lastClickTime) < 600)
            return;
        lastClickTime = curTick;

        if (book != null)
            openBookInfo(book.book_id);
    }

    @Override
    public void onRankTypeClick(BookRankListType type)
    {
        // Any other rank type keeps the current sortOrder but still reloads from page 1.
        if (type == BookRankListType.Hot_Click)
            sortOrder = "read_num DESC";
        else if (type == BookRankListType.New_Update)
            sortOrder = "last_chapter_time DESC";
        // Restarting at page 1 makes the reply replace the list in the new order. The waiting
        // dialog is shown after the request starts and is closed by showBooks or showNetError.
        pageIndex = 1;
        loadBooks();
        showWaiting();
    }

    @Override
    public void OnGetBookListFinish(int code, List<KSBookBean> list)
    {
        // Both task kinds report to the same two handlers, so the list logic does not depend on
        // which task ran.
        showBooks(list);
    }

    @Override
    public void OnGetBookListError(int code)
    {
        showNetError();
    }

    @Override
    public void OnGetBookListV2Success(int code, BookListV2Type listType, List<KSBookBean> bookList)
    {
        showBooks(bookList);
    }

    @Override
    public void OnGetBookListV2Fail(int code, BookListV2Type listType)
    {
        showNetError();
    }

    void showBooks(List<KSBookBean> list)
    {
        netErrorLayout.setVisibility(View.GONE);
        // A value of 2 means the reply is for page 1, as after a refresh, a retry or a rank
        // change, so the old rows are cleared.
        if (pageIndex == 2)
            books.clear();

        if (refreshLayout != null)
        {
            refreshLayout.finishRefresh(true);
            // Both finish calls are made because the reply does not say whether a refresh or a
            // load-more started it.
            refreshLayout.finishLoadmore(true);
        }

        if (list != null)
        {
            books.addAll(list);
            adapter.notifyDataSetChanged();
        }
        releaseDialogs();

        // For searches, any empty page brings a toast. The no-data layout below needs the whole
        // list to be empty.
        if (showType == BookListShowType.ST_SEARCH && (list == null || list.size() == 0))
            ToastMaker.showToastShort(R.string.no_result);

        if ((books == null || (books != null && books.size() == 0)) && showType == BookListShowType.ST_SEARCH)
            noDataLayout.setVisibility(View.VISIBLE);
        else
            noDataLayout.setVisibility(View.GONE);

        // With 20-row pages, a reply of 13 rows ends paging. A full page of 20 keeps load-more on,
        // and if the next page comes back empty, that page ends it.
        if (list != null && list.size() < pageSize)
            refreshLayout.finishLoadmoreWithNoMoreData();

        dismissWaiting();
    }

    void showNetError()
    {
        // The failed page is asked for again by the next load.
        --pageIndex;
        // The toast shows only when the error layout is already visible, meaning a retry from it
        // failed too.
        if (netErrorLayout.getVisibility() == View.VISIBLE)
            ToastMaker.showToastShort(R.string.error_net);

        if (refreshLayout != null)
        {
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(false);
        }

        noDataLayout.setVisibility(View.GONE);
        // When rows are already listed, the error layout stays hidden and the adapter redraws the
        // rows it has. Otherwise the error layout offers a retry.
        if (books != null && books.size() > 0)
        {
            netErrorLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
        else
            netErrorLayout.setVisibility(View.VISIBLE);
        dismissWaiting();
    }
}
