/*
 * Shows the current user's feedback entries, fetched in the background, and passes a QQ-button tap
 * from any entry on to openQQ. initData starts a KSGetMyFeedbackTask and shows a waiting dialog.
 * The task reports back through OnGetFeedbackSuccess or OnGetFeedbackFail, and both close the
 * dialog. onDestroy detaches the task's callback so a late reply does not touch views that are
 * gone.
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
import com.renmelio.ksgb.zwtd.adapter.FeedbackAdapter;
import com.renmelio.ksgb.zwtd.tasks.KSGetMyFeedbackTask;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;

import org.json.JSONArray;

public class MyFeedbackActivity extends BaseSwipeActivity implements View.OnClickListener,
        KSGetMyFeedbackTask.KSGetMyFeedbackTaskCallback, FeedbackAdapter.FeedbackClickListener {
    ImageButton backButton;
    TextView    titleView;
    ListView    listView;

    KSGetMyFeedbackTask feedbackTask;
    FeedbackAdapter     adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_feedback);

        StatusBarUtils.makeStatusBar(this);

        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        if (feedbackTask != null) {
            // This detaches the callback without stopping the task, so the result is simply
            // dropped. Nulling the field releases the reference.
            feedbackTask.cancelCallback();
            feedbackTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void initViews() {
        backButton = (ImageButton) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);

        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);

        listView = (ListView) findViewById(R.id.amfb_lv);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        titleView.setText("我的反馈");

        feedbackTask = new KSGetMyFeedbackTask(this);
        showWaiting();
        // The callback is registered before the task starts, so even a fast reply has somewhere to
        // go.
        feedbackTask.setCallback(this);
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        feedbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            finish();
        }
    }

    @Override
    public void OnGetFeedbackSuccess(JSONArray array) {
        dismissWaiting();

        // The first result creates the adapter and wires its click listener to this activity.
        // Later results only swap in the new array.
        if (adapter == null) {
            adapter = new FeedbackAdapter(this, array);
            adapter.clickListener = this;
        } else {
            adapter.setFeedbackArray(array);
        }

        // Setting the adapter again after each success makes the list rebind to the current array.
        listView.setAdapter(adapter);
    }

    @Override
    public void OnGetFeedbackFail() {
        dismissWaiting();
        ToastMaker.showToastLong(R.string.error_net);
    }

    @Override
    public void onQqButtonClick() {
        openQQ();
    }
}
