/*
 * Lists the user's invited friends in pages of 20, with pull-to-refresh and automatic load-more.
 * Each load starts a task for pageIndex and then increments it. Replies are appended to the one
 * shared list that the adapter shows, and a reply shorter than a page marks the end of the data.
 * Errors step the index back, so the failed page is requested again. Refresh resets the index to
 * page 1 and clears the list before loading.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.InviteInfoAdapter;
import com.renmelio.ksgb.zwtd.bean.KSInviteInfoBean;
import com.renmelio.ksgb.zwtd.tasks.KSGetInviteListTask;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsInfoActivity extends BaseSwipeActivity implements View.OnClickListener, KSGetInviteListTask.KSGetInviteListTaskCallback, OnLoadmoreListener, OnRefreshListener {
    ImageButton backButton;
    TextView titleView;
    KSGetInviteListTask inviteListTask;
    /**
     * The adapter is built on the same list that replies are appended to, and it is handed that
     * list again after each append.
     */
    InviteInfoAdapter inviteInfoAdapter;
    ListView listView;
    /**
     * Holds every page received since the last refresh, in arrival order.
     */
    List<KSInviteInfoBean> inviteInfos;
    /**
     * pageIndex is the next page to request, not the last one received. A failed request takes it
     * back.
     */
    int pageIndex = 1;
    /**
     * Also acts as the end test: a page with fewer than 20 items means there are no more pages.
     */
    final int pageSize = 20;
    RefreshLayout refreshLayout;
    ClassicsFooter footer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_info_list);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        titleView = (TextView) findViewById(R.id.nav_title);
        backButton = (ImageButton) findViewById(R.id.nav_back);
        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        footer = (ClassicsFooter) findViewById(R.id.refresh_layout_footer);
        listView = (ListView) findViewById(R.id.aiil_lv);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
    }

    @Override
    protected void initData() {
        titleView.setText("邀请列表");
        // The waiting dialog stays up until the first reply or error calls releaseDialogs.
        showWaiting();
        refreshLayout.setEnableAutoLoadmore(true);
        footer.setFinishDuration(10);
        // The list is created only when absent; the adapter is given this instance, so it must not
        // be replaced later, or the adapter would keep showing the old list.
        if(inviteInfos == null) {
            inviteInfos = new ArrayList<>(10);
        }
        inviteInfoAdapter = new InviteInfoAdapter(this, inviteInfos);
        listView.setAdapter(inviteInfoAdapter);
        loadInviteList();
    }

    private void loadInviteList() {
        // A request still in flight is detached, so only the latest reply moves pageIndex.
        if (inviteListTask != null) {
            inviteListTask.setCallback(null);
        }
        inviteListTask = new KSGetInviteListTask(this, pageIndex, pageSize);
        inviteListTask.setCallback(this);
        inviteListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The index advances as soon as the task starts; OnGetInviteListError takes it back, so
        // the next load asks for the failed page again.
        pageIndex++;
    }

    @Override
    public void onClick(View v) {
        if (backButton.getId() == v.getId()) {
            finish();
        }
    }

    @Override
    public void OnGetInviteList(List<KSInviteInfoBean> invites) {
        releaseDialogs();
        if(refreshLayout != null) {
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(false);
        }
        if (invites != null) {
            inviteInfos.addAll(invites);
            inviteInfoAdapter.setInvites(inviteInfos);
        }
        if(invites != null && invites.size() < pageSize) {
            // This stays off until onRefresh calls resetNoMoreData.
            refreshLayout.finishLoadmoreWithNoMoreData();
        }
    }

    @Override
    public void OnGetInviteListError() {
        // Undoes the increment made in loadInviteList; for example, requesting page 3 moved the
        // index to 4, and this returns it to 3 so the next load asks for page 3 again.
        pageIndex--;
        releaseDialogs();
        // The indicators are stopped here too, so a failed request does not leave the refresh or
        // load-more spinner running.
        if(refreshLayout != null) {
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(false);
        }
        ToastMaker.showToastLong(R.string.error_net);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // The index, the list and the no-more-data state are all reset before loading, so page 1
        // replaces the old rows instead of being appended to them, and load-more works again after
        // an earlier short page.
        pageIndex = 1;
        inviteInfos.clear();
        this.refreshLayout.resetNoMoreData();
        loadInviteList();
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        // Load-more needs no setup of its own; it requests whatever page pageIndex currently
        // holds.
        loadInviteList();
    }
}
