/*
 * Shows the user's purchase records as a paged list that supports pull-to-refresh and
 * load-on-scroll. Each load runs a KSGetBuyListTask on the thread pool for the current page, 40
 * rows at a time, and its callback appends the rows to one shared list backing the adapter. The
 * page field is the cursor shared by the refresh, load-more and retry paths: the success callback
 * advances it, and refresh or retry resets it to 1. An empty result shows a no-data view, and a
 * failure with nothing loaded shows a tappable network-error view.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.BuyHistoryAdapter;
import com.renmelio.ksgb.zwtd.tasks.KSGetBuyListTask;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyHistoryActivity extends BaseSwipeActivity implements View.OnClickListener,KSGetBuyListTask.KSGetBuyListTaskCallback, OnLoadmoreListener, OnRefreshListener{
    ImageButton backButton;
    TextView titleView;

    RefreshLayout refreshLayout;
    ClassicsFooter footer;
    ListView listView;
    RelativeLayout noDataLayout;
    RelativeLayout netErrorLayout;
    BuyHistoryAdapter adapter;
    KSGetBuyListTask buyListTask;
    /**
     * Next page to request, starting at 1; it moves forward only after a successful load that
     * reports another page.
     */
    int page = 1;
    /**
     * Backing list handed to the adapter, so it is cleared and filled in place rather than
     * replaced.
     */
    List<JSONObject> buyList = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_history);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        backButton = findViewById(R.id.nav_back);
        titleView = findViewById(R.id.nav_title);

        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        refreshLayout = findViewById(R.id.refresh_layout);
        footer = findViewById(R.id.refresh_layout_footer);
        listView = findViewById(R.id.abh_lv);
        noDataLayout = findViewById(R.id.abh_nodata_rl);
        netErrorLayout = findViewById(R.id.net_error_rl);
    }

    @Override
    protected void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        backButton.setOnClickListener(this);
        netErrorLayout.setOnClickListener(this);

    }

    @Override
    protected void initData() {
        refreshLayout.setEnableAutoLoadmore(true);
        footer.setFinishDuration(10);
        buyList = new LinkedList<JSONObject>();
        titleView.setText(R.string.record_buy);
        adapter = new BuyHistoryAdapter(this, buyList);
        listView.setAdapter(adapter);
        // The first load is started directly here; later loads go through loadBuyList with the
        // current page.
        buyListTask = new KSGetBuyListTask(this, page, 40);
        buyListTask.setCallback(this);
        buyListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        showWaiting();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == backButton.getId()) {
            finish();
        } else if (view.getId() == netErrorLayout.getId()) {
            // Tapping the error view retries from the first page, the same as a pull-to-refresh.
            refreshLayout.resetNoMoreData();
            page = 1;
            loadBuyList();
        }

    }

    @Override
    public void OnGetBuyList(JSONArray list, int realPage, boolean hasNextPage) {
        netErrorLayout.setVisibility(View.GONE);
        // A page-1 result replaces everything, so a refresh drops the old rows; later pages
        // append.
        if (page == 1)
            buyList.clear();
        dismissWaiting();
        if (refreshLayout != null) {
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(true);
        }

        // Rows that fail to parse are logged and skipped, so the list can hold fewer rows than the
        // server sent.
        int size = list.length();
        for (int i = 0; i < size; ++i) {
            try {
                buyList.add(list.getJSONObject(i));
            } catch (Exception e) {
                Log.e("RechargeHistoryActivity", e.toString());
            }

        }

        if (adapter != null)
            adapter.notifyDataSetChanged();
        // For example, page 1 with more data moves page to 2, so the next load-more asks for page
        // 2; without more data the footer stops offering load-more.
        if (hasNextPage) {
            page++;
        } else {
            refreshLayout.finishLoadmoreWithNoMoreData();
        }

        if (buyList != null && buyList.size() == 0)
            noDataLayout.setVisibility(View.VISIBLE);
        else
            noDataLayout.setVisibility(View.GONE);

    }

    @Override
    public void OnGetBuyListError() {
        // The toast only appears when the error view is already showing, meaning a retry from that
        // view has failed again.
        if (netErrorLayout.getVisibility() == View.VISIBLE) {
            ToastMaker.showToastShort(R.string.error_net);
        }
        dismissWaiting();
        noDataLayout.setVisibility(View.GONE);
        if (refreshLayout != null) {
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(true);
        }
        refreshLayout.finishLoadmore(false);

        // Rows that are already loaded stay visible after a failed load-more, and the error view
        // appears only when there is nothing to show. Because page does not change on failure, the
        // next attempt asks for the same page.
        if (buyList != null && buyList.size() > 0)
            adapter.notifyDataSetChanged();
        else
            netErrorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        refreshLayout.resetNoMoreData();
        page = 1;
        loadBuyList();
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        loadBuyList();
    }

    void loadBuyList() {
        buyListTask = new KSGetBuyListTask(this, page, 40);
        buyListTask.setCallback(this);
        buyListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


}
