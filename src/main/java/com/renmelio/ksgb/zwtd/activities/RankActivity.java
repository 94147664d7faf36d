/*
 * Shows a paged book ranking that the user can filter by site, rank type and time span. Each
 * filter change resets paging, clears the list and calls loadRankList. That method starts a
 * KSGetRankListTask and advances page. The task replies through OnGetRankBookListSuccess or
 * OnGetRankBookListFail, which either add rows or roll page back. A SmartRefresh layout drives
 * pull-to-refresh, which reloads from page 1, and load-more, which asks for the next page. A
 * time-span popup opens from the title bar and closes on any other tap or scroll.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.RankListAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.enums.BookSiteType;
import com.renmelio.ksgb.zwtd.enums.RankDurantType;
import com.renmelio.ksgb.zwtd.enums.RankType;
import com.renmelio.ksgb.zwtd.tasks.KSGetRankListTask;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one ranking request is live at a time, held in rankTask. Replies are matched to the current
 * state through the page field, not through the pageIndex the task returns.
 */
public class RankActivity extends BaseSwipeActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, RankListAdapter.TagClickListener, KSGetRankListTask.KSGetRankListTaskCallback, OnLoadmoreListener,
        OnRefreshListener {
    /**
     * These three filters, together with page, define the next request. The switch methods change
     * them one at a time.
     */
    RankType        rankType;
    RankDurantType  durationType;
    BookSiteType    siteType;

    ImageButton     backButton;
    LinearLayout    timeLayout;
    LinearLayout    popLayout;
    Button          boyButton;
    Button          girlButton;
    Button          wellSellButton;
    Button          newButton;
    Button          hotSearchButton;
    Button          weekButton;
    Button          monthButton;
    Button          allButton;

    TextView        timeText;
    FrameLayout     boyLineLayout;
    FrameLayout     girlLineLayout;
    RelativeLayout  errorLayout;
    ListView        listView;

    KSGetRankListTask   rankTask;

    RefreshLayout  refreshLayout;
    ClassicsFooter    footer;

    List<KSBookBean>  books;
    RankListAdapter   adapter;
    /**
     * Index of the next page to request. loadRankList increments it after each request, so it is 2
     * while the first page is in flight. A failed request sets it back to the failed page.
     */
    int page = 1;
    /**
     * Every request uses this size. A shorter page ends load-more.
     */
    final int pageSize = 49;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_rank);

        StatusBarUtils.makeStatusBar(this, false);

        initViews();
        bindListeners();
        initData();
    }

    /**
     * Detaching the callback stops a reply that is still on its way from reaching this destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (rankTask != null) {
            rankTask.setCallback(null);
            books.clear();
        }
        if (adapter != null) {
            adapter.setTagClickListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        footer = (ClassicsFooter) findViewById(R.id.refresh_layout_footer);
        backButton = (ImageButton) findViewById(R.id.nav_back);
        timeLayout = (LinearLayout) findViewById(R.id.nav_rank_time_ll);
        popLayout = (LinearLayout) findViewById(R.id.ar_rank_pop_ll);
        popLayout.setVisibility(View.GONE);
        boyButton = (Button) findViewById(R.id.ar_boy_bt);
        girlButton = (Button) findViewById(R.id.ar_girl_bt);
        boyLineLayout = (FrameLayout) findViewById(R.id.ar_boy_line_fl);
        girlLineLayout = (FrameLayout) findViewById(R.id.ar_girl_line_fl);
        wellSellButton = (Button) findViewById(R.id.ar_well_sell_bt);
        hotSearchButton = (Button) findViewById(R.id.ar_hot_search_bt);
        newButton = (Button) findViewById(R.id.ar_new_bt);
        weekButton = (Button) findViewById(R.id.ar_durant_week_bt);
        monthButton = (Button) findViewById(R.id.ar_durant_month_bt);
        allButton = (Button) findViewById(R.id.ar_durant_all_bt);

        timeText = (TextView) findViewById(R.id.nav_time_tv);
        listView = (ListView) findViewById(R.id.ar_lv);
        errorLayout = (RelativeLayout) findViewById(R.id.net_error_rl);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        boyButton.setOnClickListener(this);
        girlButton.setOnClickListener(this);
        wellSellButton.setOnClickListener(this);
        hotSearchButton.setOnClickListener(this);
        newButton.setOnClickListener(this);
        weekButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);
        allButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        errorLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Auto load-more starts the next page when the footer scrolls into view. The second
        // setting lets load-more run even when a short list does not fill the screen.
        refreshLayout.setEnableAutoLoadmore(true);
        refreshLayout.setEnableLoadmoreWhenContentNotFull(true);
        footer.setFinishDuration(10);

        // These defaults are set directly, not through the switch methods, so no button is
        // restyled for them here.
        rankType = RankType.WELL_SELL;
        durationType = RankDurantType.Week;
        siteType = BookSiteType.Boy;

        books = new ArrayList<>();
        adapter = new RankListAdapter(this, books, rankType);
        adapter.setTagClickListener(this);
        listView.setAdapter(adapter);

        // The waiting dialog is closed by releaseDialogs in either callback.
        showWaiting();

        page = 1;
        loadRankList();
    }

    private void loadRankList() {
        // On page 1, the "no more data" state left by an earlier short page is cleared, so
        // load-more works again after a refresh, a retry or a filter switch.
        if (page == 1) {
            refreshLayout.resetNoMoreData();
        }

        // A request still in flight is detached, so a reply for an earlier filter or page is dropped.
        if (rankTask != null) {
            rankTask.setCallback(null);
        }
        rankTask = new KSGetRankListTask(this, rankType, siteType, durationType, page, pageSize, 101);
        rankTask.setCallback(this);
        rankTask.execute();

        // page moves on as soon as the request is sent. For example, a refresh sends page 1 and
        // leaves page at 2, so the success handler can tell a first-page reply by page == 2.
        ++ page;
    }

    @Override
    public void onClick(View v) {
        // The same 600 ms debounce applies to every button here. A tap too soon after the last
        // accepted one is ignored before the popup is touched.
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) < 600) {
            return;
        }
        lastClickTime = currentTime;

        // Tapping the time area opens or closes the popup. Any other accepted tap closes it before
        // its own action runs.
        if (v.getId() == timeLayout.getId()) {
            if (popLayout.getVisibility() == View.VISIBLE) {
                popLayout.setVisibility(View.GONE);
            } else {
                popLayout.setVisibility(View.VISIBLE);
            }
        } else {
            popLayout.setVisibility(View.GONE);
        }

        if (v.getId() == backButton.getId()) {
            finish();
        } else if (v.getId() == boyButton.getId()) {
            switchSite(BookSiteType.Boy);
        } else if (v.getId() == girlButton.getId()) {
            switchSite(BookSiteType.Girl);
        } else if (v.getId() == wellSellButton.getId()) {
            switchRankType(RankType.WELL_SELL);
        } else if (v.getId() == hotSearchButton.getId()) {
            switchRankType(RankType.HOT_SEARCH);
        } else if (v.getId() == newButton.getId()) {
            switchRankType(RankType.NEW_ONLINE);
        } else if (v.getId() == weekButton.getId()) {
            switchDuration(RankDurantType.Week);
        } else if (v.getId() == monthButton.getId()) {
            switchDuration(RankDurantType.Month);
        } else if (v.getId() == allButton.getId()) {
            switchDuration(RankDurantType.All);
        } else if (v.getId() == errorLayout.getId()) {
            page = 1;
            loadRankList();
        }
    }

    /**
     * Nothing happens if the site is already selected. Otherwise the Boy/Girl buttons and
     * underlines are restyled, the list is emptied so old rows don't show during the load, and
     * paging restarts at page 1.
     */
    void switchSite(BookSiteType type) {
        if (siteType == type) {
            return;
        }
        siteType = type;
        switch (siteType) {
            case Boy:
                boyButton.setTextColor(getColorCompat(R.color.nav_active_color));
                girlButton.setTextColor(getColorCompat(R.color.black));
                boyLineLayout.setBackgroundResource(R.color.nav_active_color);
                girlLineLayout.setBackgroundResource(R.color.white);
                break;
            case Girl:
                girlButton.setTextColor(getColorCompat(R.color.nav_active_color));
                boyButton.setTextColor(getColorCompat(R.color.black));
                girlLineLayout.setBackgroundResource(R.color.nav_active_color);
                boyLineLayout.setBackgroundResource(R.color.white);
                break;
            default:
                break;
        }
        showWaiting();
        page = 1;
        books.clear();
        adapter.notifyDataSetChanged();
        loadRankList();
    }

    /**
     * The popup is closed before the same-value check, so choosing the span already in use still
     * dismisses it. A real change updates the title text and button colours, then reloads from
     * page 1.
     */
    void switchDuration(RankDurantType type) {
        popLayout.setVisibility(View.GONE);
        if (durationType == type) {
            return;
        }
        durationType = type;
        switch (durationType) {
            case Week:
                timeText.setText("周榜");
                weekButton.setTextColor(getColorCompat(R.color.nav_active_color));
                monthButton.setTextColor(getColorCompat(R.color.black));
                allButton.setTextColor(getColorCompat(R.color.black));
                break;
            case Month:
                timeText.setText("月榜");
                weekButton.setTextColor(getColorCompat(R.color.black));
                monthButton.setTextColor(getColorCompat(R.color.nav_active_color));
                allButton.setTextColor(getColorCompat(R.color.black));
                break;
            case All:
                timeText.setText("总榜");
                weekButton.setTextColor(getColorCompat(R.color.black));
                monthButton.setTextColor(getColorCompat(R.color.black));
                allButton.setTextColor(getColorCompat(R.color.nav_active_color));
                break;
            default:
                break;
        }
        showWaiting();
        page = 1;
        books.clear();
        adapter.notifyDataSetChanged();
        loadRankList();
    }

    /**
     * The same value does nothing. A new type restyles the three type buttons and is passed to the
     * adapter before the list is cleared and reloaded, so the rows that arrive are drawn for that
     * type.
     */
    void switchRankType(RankType type) {
        if (rankType == type) {
            return;
        }
        rankType = type;
        switch (rankType) {
            case WELL_SELL:
                wellSellButton.setTextColor(getColorCompat(R.color.nav_active_color));
                newButton.setTextColor(getColorCompat(R.color.black));
                hotSearchButton.setTextColor(getColorCompat(R.color.black));
                wellSellButton.setBackgroundResource(R.color.white);
                newButton.setBackgroundResource(R.color.transparent);
                hotSearchButton.setBackgroundResource(R.color.transparent);
                break;
            case NEW_ONLINE:
                wellSellButton.setTextColor(getColorCompat(R.color.black));
                newButton.setTextColor(getColorCompat(R.color.nav_active_color));
                hotSearchButton.setTextColor(getColorCompat(R.color.black));
                wellSellButton.setBackgroundResource(R.color.transparent);
                newButton.setBackgroundResource(R.color.white);
                hotSearchButton.setBackgroundResource(R.color.transparent);
                break;
            case HOT_SEARCH:
                wellSellButton.setTextColor(getColorCompat(R.color.black));
                newButton.setTextColor(getColorCompat(R.color.black));
                hotSearchButton.setTextColor(getColorCompat(R.color.nav_active_color));
                wellSellButton.setBackgroundResource(R.color.transparent);
                newButton.setBackgroundResource(R.color.transparent);
                hotSearchButton.setBackgroundResource(R.color.white);
                break;
            default:
                break;
        }

        adapter.setRankType(rankType);
        showWaiting();
        page = 1;
        books.clear();
        adapter.notifyDataSetChanged();
        loadRankList();
    }

    @Override
    public void onTagClick(String keyword) {
        // A null or empty keyword would open a search with nothing to look for, so it is ignored.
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
        // The bounds check skips positions that no longer exist, for example a tap on a stale row
        // just after a filter switch has emptied books.
        if (books != null && position < books.size()) {
            openBookInfo(books.get(position).book_id);
        }
    }

    @Override
    public void OnGetRankBookListSuccess(int pageIndex, List<KSBookBean> list, RankType rankType, BookSiteType bookType,
                                         RankDurantType durantType) {
        // The error view is hidden on any success, even when the reply has no rows.
        errorLayout.setVisibility(View.GONE);
        // page == 2 means the request just answered was for page 1 (a refresh, retry or filter
        // switch). The old rows are dropped so the new first page replaces them instead of being
        // appended.
        if (page == 2) {
            books.clear();
        }
        if (refreshLayout != null) {
            // Both indicators are finished, because this reply may answer either a pull-to-refresh
            // or a load-more.
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(true);
        }
        if (list != null) {
            books.addAll(list);
            adapter.notifyDataSetChanged();
        }
        releaseDialogs();
        // A page shorter than pageSize marks the end of the ranking. For example, 30 rows against
        // 49 stops load-more until loadRankList resets it on page 1. A full 49-row page keeps
        // load-more enabled.
        if(list!=null&&list.size()<pageSize){
            refreshLayout.finishLoadmoreWithNoMoreData();
        }
    }

    @Override
    public void OnGetRankBookListFail(int pageIndex) {
        // page is rolled back to the page that failed, so the next load-more or retry asks for it
        // again. For example, if page 3 fails, page goes from 4 back to 3.
        page = pageIndex;
        // The toast appears only when the error view was already showing, that is on repeated
        // failures with an empty list.
        if (errorLayout.getVisibility() == View.VISIBLE) {
            ToastMaker.showToastShort(R.string.error_net);
        }
        // With rows already on screen, a failure keeps them visible and hides the error view. Only
        // an empty list shows it.
        if (books != null && books.size() > 0) {
            errorLayout.setVisibility(View.GONE);
        } else {
            errorLayout.setVisibility(View.VISIBLE);
        }
        if (refreshLayout != null) {
            refreshLayout.finishRefresh(true);
            // Load-more is finished as failed, while refresh is finished as successful.
            refreshLayout.finishLoadmore(false);
        }
        releaseDialogs();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any change in scroll state closes the time-span popup.
        popLayout.setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * On API 23 and above the context's getColor is used. Older versions fall back to
     * Resources.getColor.
     */
    private int getColorCompat(int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getColor(colorRes);
        } else {
            return getResources().getColor(colorRes);
        }
    }

    // pull to refresh: reload from the first page
    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        // Resetting to page 1 makes loadRankList clear the no-more-data state, and makes the
        // success handler replace the list.
        page = 1;
        loadRankList();
    }

    // load more: fetch the next page
    @Override
    public void onLoadmore(RefreshLayout refreshlayout) {
        // page already points at the next page to fetch, or at the failed page after an error, so
        // it is not changed here.
        loadRankList();
    }
}
