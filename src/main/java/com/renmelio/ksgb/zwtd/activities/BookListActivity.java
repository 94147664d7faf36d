/*
 * Shows a paged, pull-to-refresh list of books for a catalog, a search or a tag, as chosen by the
 * launching intent. onCreate wires the views and listeners, then initData reads the show type and
 * keywords, sets the title, builds the adapter over the shared books list and starts the first
 * load. loadBooks runs a KSGetBookListTask for pageIndex and then advances it. When page 1 comes
 * back, the finish callback replaces the list; later pages are appended. The error callback steps
 * pageIndex back and shows the error layout only if nothing is listed. Refresh, load-more and a
 * tap on the error layout all go through loadBooks.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.os.Build;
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
import com.renmelio.ksgb.zwtd.adapter.BookListAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookListTask;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

public class BookListActivity extends BaseSwipeActivity implements View.OnClickListener, BookListAdapter.BookListListener, KSGetBookListTask.KSGetBookListTaskCallback, OnLoadmoreListener, OnRefreshListener
{
    ImageView navBg;
    ImageButton backButton;
    TextView titleView;

    RecyclerView recyclerView;
    RefreshLayout refreshLayout;
    ClassicsFooter footer;
    BookListAdapter adapter;
    /**
     * Backing list handed to the adapter. It is changed in place and the adapter is notified, so
     * it is created once in initData and never reassigned.
     */
    List<KSBookBean> books;
    KSGetBookListTask bookTask;
    /**
     * initData turns a null keyword2 or keyword3 into an empty string. A non-empty keyword3 makes
     * loadBooks use the task constructor that takes three keywords.
     */
    private String keyword, keyword2, keyword3;
    private BookListShowType showType;
    private RelativeLayout noDataLayout, netErrorLayout;

    private final int pageSize = 20;
    /**
     * Always the number of the next page to request. loadBooks bumps it after starting a task, so
     * it reads 2 while page 1 is in flight; a failed request takes it back.
     */
    private int pageIndex = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy()
    {
        // Clearing the callback stops the task holding this activity as its listener once the
        // screen is gone.
        if (bookTask != null)
        {
            bookTask.setCallback(null);
            books.clear();
        }
        if (adapter != null)
            adapter.setListener(null);
        super.onDestroy();
    }

    @Override
    protected void initViews()
    {
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        recyclerView = (RecyclerView) findViewById(R.id.abl_listview);
        footer = (ClassicsFooter) findViewById(R.id.refresh_layout_footer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        navBg = (ImageView) findViewById(R.id.nav_bg);
        backButton = (ImageButton) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);

        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);

        noDataLayout = (RelativeLayout) findViewById(R.id.arh_nodata_rl);
        netErrorLayout = (RelativeLayout) findViewById(R.id.net_error_rl);
    }

    @Override
    protected void bindListeners()
    {
        backButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        netErrorLayout.setOnClickListener(this);

        // View.setOnScrollChangeListener exists only from API 23 (M). On older devices the bar is
        // made fully opaque at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            navBg.setAlpha(0f);
            // Fade the navigation background in over the first 30dp of scrolling
            recyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener()
            {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
                {
                    // This is 30dp in pixels. At density 3 it is 90px, so a list scrolled by 45
                    // gives alpha 0.5 and anything past 90 stays fully opaque.
                    float maxTransY = KFCommonFuns.dip2px(BookListActivity.this, 30);
                    // The list's own scroll offset is read rather than scrollY, because a
                    // RecyclerView scrolls its children and leaves its own scroll position at
                    // zero.
                    int cury = recyclerView.computeVerticalScrollOffset();
                    if (cury > maxTransY)
                        navBg.setAlpha(1f);
                    else
                        navBg.setAlpha(cury / maxTransY);
                }
            });
        }
        else
            navBg.setAlpha(1f);
    }

    @Override
    protected void initData()
    {
        // Auto load-more calls onLoadmore as the list nears its end. The 10 ms finish duration
        // lets the footer close almost at once.
        refreshLayout.setEnableAutoLoadmore(true);
        footer.setFinishDuration(10);

        Intent intent = getIntent();
        showType = (BookListShowType) intent.getSerializableExtra("TAG_TYPE");
        keyword = intent.getStringExtra("TAG_SEARCH_KEYWORD");
        keyword2 = intent.getStringExtra("TAG_SEARCH_KEYWORD2");
        keyword3 = intent.getStringExtra("TAG_SEARCH_KEYWORD3");

        // This gives the task a non-null keyword2. It also lets the keyword3 check in loadBooks
        // fall back to the two-keyword constructor.
        if (keyword3 == null)
            keyword3 = "";
        if (keyword2 == null)
            keyword2 = "";

        switch (showType)
        {
            // For a catalog the keyword holds the catalog id. "1" and "2" get their own titles;
            // any other value keeps the title from the layout.
            case ST_CATALOG:
                if (keyword.equals("1"))
                    titleView.setText(R.string.boy_like_most);
                else if (keyword.equals("2"))
                    titleView.setText(R.string.girl_like_most);
                break;
            case ST_SEARCH:
                titleView.setText(R.string.search_result);

                break;
            // A tag list uses the tag itself as its title and reports the tag to the analytics
            // service.
            case ST_TAG:
                titleView.setText(keyword);
                MobclickAgent.onEvent(this, "UMENG_EVENT_TAG", keyword);
                break;
            default:
                break;
        }

        books = new LinkedList<>();
        // Only search results hand the keyword to the adapter.
        if (showType == BookListShowType.ST_SEARCH)
            adapter = new BookListAdapter(this, books, keyword);
        else
            adapter = new BookListAdapter(this, books);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        // releaseDialogs closes this waiting dialog in either callback.
        showWaiting();
        loadBooks();

    }

    private void loadBooks()
    {
        // Loading page 1 clears the footer's no-more-data state, so load-more works again after a
        // refresh or a retry.
        if (pageIndex == 1)
            refreshLayout.resetNoMoreData();
        // A request still in flight is detached, so only the latest reply moves pageIndex.
        if (bookTask != null)
            bookTask.setCallback(null);
        if (keyword3 != null && !keyword3.equals(""))
            bookTask = new KSGetBookListTask(this, showType, keyword, keyword2, keyword3, 0, pageIndex, pageSize);
        else
            bookTask = new KSGetBookListTask(this, showType, keyword, keyword2, 0, pageIndex, pageSize);
        bookTask.setCallback(this);
        bookTask.execute();
        // The increment comes after execute, so a callback sees pageIndex one past the page it
        // answers: a value of 2 means the reply is for page 1.
        ++pageIndex;
    }

    @Override
    public void OnGetBookListFinish(int code, List<KSBookBean> bookList)
    {
        netErrorLayout.setVisibility(View.GONE);
        // pageIndex 2 marks a reply for page 1, from the first load, a refresh or a retry. The old
        // rows are dropped before the new ones go in.
        if (pageIndex == 2)
            books.clear();

        if (refreshLayout != null)
        {
            // Both finish calls are made because the reply does not record whether a refresh or a
            // load-more asked for it.
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(true);
        }

        if (bookList != null)
        {
            books.addAll(bookList);
            adapter.notifyDataSetChanged();
        }
        releaseDialogs();

        // An empty page of a search brings a toast, even when it is a later page. The no-data
        // layout below appears only when the whole list is empty.
        if (showType == BookListShowType.ST_SEARCH && (bookList == null || bookList.size() == 0))
        {
            ToastMaker.showToastShort(R.string.no_result);
        }

        if ((books == null || (books != null && books.size() == 0)) && showType == BookListShowType.ST_SEARCH)
            noDataLayout.setVisibility(View.VISIBLE);
        else
            noDataLayout.setVisibility(View.GONE);
    }

    @Override
    public void OnGetBookListError(int code)
    {
        // Undoes the advance made in loadBooks. For example, a failed page 3 leaves pageIndex at
        // 3, so the next load asks for page 3 again.
        --pageIndex;
        // The toast shows only when the error layout is already up, that is, on a repeated failure
        // such as a failed retry from that layout.
        if (netErrorLayout.getVisibility() == View.VISIBLE)
            ToastMaker.showToastShort(R.string.error_net);

        noDataLayout.setVisibility(View.GONE);
        // Rows already listed stay visible. The error layout appears only while the list is empty.
        if (books != null && books.size() > 0)
            netErrorLayout.setVisibility(View.GONE);
        else
            netErrorLayout.setVisibility(View.VISIBLE);

        if (refreshLayout != null)
        {
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(true);
        }
        releaseDialogs();
    }

    @Override
    public void onClick(View v)
    {
        // Views are told apart by id. A tap on the error layout restarts from page 1.
        if (v.getId() == backButton.getId())
            finish();
        else if (v.getId() == netErrorLayout.getId())
        {
            pageIndex = 1;
            loadBooks();
        }
    }

    @Override
    public void onPlotLabelClick(String label)
    {
        // A non-empty plot label opens a new instance of this activity that lists books with that
        // tag.
        if (label != null && (!label.equals("")))
        {
            Intent intent = new Intent(BookListActivity.this, BookListActivity.class);
            intent.putExtra("TAG_TYPE", BookListShowType.ST_TAG);
            intent.putExtra("TAG_SEARCH_KEYWORD", label);
            startActivity(intent);
        }
    }

    @Override
    public void onBookClick(KSBookBean book)
    {
        long curTick = System.currentTimeMillis();
        // A tap within 600 ms of the previous one is ignored, so a double tap opens the book page
        // once. lastClickTime is inherited, not declared here.
        if ((curTick - lastClickTime) < 600)
            return;
        lastClickTime = curTick;

        if (book != null)
            openBookInfo(book.book_id);
    }

    @Override
    public void onRefresh(RefreshLayout refreshlayout)
    {
        // A refresh restarts at page 1, and that reply replaces the whole list.
        this.pageIndex = 1;
        loadBooks();
    }

    @Override
    public void onLoadmore(RefreshLayout refreshlayout)
    {
        // Load-more asks for the page that pageIndex already points to.
        loadBooks();
    }
}
