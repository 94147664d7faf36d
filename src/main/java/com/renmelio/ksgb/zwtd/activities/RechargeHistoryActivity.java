/*
 * Shows the user's recharge records in a pull-to-refresh list that loads pages through
 * KSGetPayListTask. pageIndex is shared state: loadPayList requests that page, and a successful
 * result with hasNext moves it forward. The first load, pull-to-refresh and tapping the error
 * layout all restart from page 1, and page 1 clears payList before new rows are added. payList is
 * the list handed to RechargeHistoryAdapter, so adding rows and calling notifyDataSetChanged
 * updates the screen. The empty layout appears when a successful load leaves no rows, and the
 * error layout when a load fails with nothing cached.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.RechargeHistoryAdapter;
import com.renmelio.ksgb.zwtd.tasks.KSGetPayListTask;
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

/**
 * 充值记录界面
 */
public class RechargeHistoryActivity extends BaseSwipeActivity
    implements View.OnClickListener,KSGetPayListTask.KSGetPayListTaskCallback, OnLoadmoreListener, OnRefreshListener{
    ImageButton navBack;
    TextView navTitle;
    RefreshLayout refreshLayout;
    ClassicsFooter footer;
    ListView listView;
    RelativeLayout emptyLayout;
    RelativeLayout errorLayout;
    RechargeHistoryAdapter adapter;
    KSGetPayListTask payListTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_history);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Detaches the callback so a task that finishes later does not call back into a destroyed
        // activity.
        if(payListTask!=null){
            payListTask.setCallback(null);
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        navBack = findViewById(R.id.nav_back);
        navTitle = findViewById(R.id.nav_title);

        navBack.setVisibility(View.VISIBLE);
        navTitle.setVisibility(View.VISIBLE);

        refreshLayout = findViewById(R.id.refresh_layout);
        footer = findViewById(R.id.refresh_layout_footer);
        listView = findViewById(R.id.arh_lv);
        emptyLayout = findViewById(R.id.arh_nodata_rl);
        errorLayout = findViewById(R.id.net_error_rl);
    }

    @Override
    protected void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        navBack.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        refreshLayout.setEnableAutoLoadmore(true);
        footer.setFinishDuration(10);

        // Created before the adapter, which is given this same list object; later loads fill it in
        // place.
        payList = new LinkedList<JSONObject>();
        navTitle.setText(R.string.record_recharge);
        adapter = new RechargeHistoryAdapter(this, payList);
        listView.setAdapter(adapter);
        loadPayList();
        showWaiting();
    }

    /**
     * Page 1 means a fresh load: loadPayList resets no-more-data, and OnGetPayList clears old
     * rows.
     */
    int pageIndex = 1;
    List<JSONObject> payList = null;//充值历史队列

    @Override
    public void OnGetPayList(JSONArray result, boolean hasNext) {
        dismissWaiting();
        errorLayout.setVisibility(View.GONE);
        // Clearing only on page 1 makes a refresh replace the rows while load-more adds to them.
        if (pageIndex == 1) {
            payList.clear();
        }

        if (refreshLayout != null) {
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(true);
        }

        // A malformed entry is logged and skipped; the other entries on the page are still added.
        int orderCount = result.length();
        for (int i = 0; i < orderCount; i++) {
            try {
                payList.add(result.getJSONObject(i));
            } catch (Exception ex) {
                Log.e("RechargeHistoryActivity", ex.toString());
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // With hasNext the next load-more asks for the following page. Otherwise the footer is
        // marked as having no more data, which stops auto load-more.
        if (hasNext) {
            pageIndex += 1;
        } else {
            refreshLayout.finishLoadmoreWithNoMoreData();
        }

        if (payList != null && payList.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void OnGetPayListError() {
        // This toast only appears when the error layout is already visible, which happens when a
        // retry from the error screen also fails.
        if(errorLayout.getVisibility() == View.VISIBLE)
            ToastMaker.showToastShort(R.string.error_net);
        dismissWaiting();
        emptyLayout.setVisibility(View.GONE);

        if (refreshLayout != null) {
            refreshLayout.finishRefresh(true);
            // Marks load-more as failed; pageIndex is unchanged, so the next load-more asks for
            // the same page again.
            refreshLayout.finishLoadmore(false);
        }

        ToastMaker.showToastShort(R.string.no_network);

        // Rows already loaded stay on screen after a failure; the error layout is shown only when
        // there is nothing to display.
        if (payList != null && payList.size() > 0) {
            adapter.notifyDataSetChanged();
        } else {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    void loadPayList() {
        // On page 1, resetting no-more-data lets load-more work again after an earlier load
        // reached the last page.
        if(pageIndex==1){
            refreshLayout.resetNoMoreData();
        }
        payListTask = new KSGetPayListTask(this, pageIndex, 100);
        payListTask.setCallback(this);
        payListTask.execute();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==navBack.getId()){
            finish();
        }else if(v.getId()==errorLayout.getId()){
            // Retrying from the error screen starts again from the first page.
            refreshLayout.resetNoMoreData();
            pageIndex = 1;
            loadPayList();
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        this.refreshLayout.resetNoMoreData();
        pageIndex = 1;
        loadPayList();
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        // Uses the current pageIndex, which the last successful load already moved forward.
        loadPayList();
    }
}
