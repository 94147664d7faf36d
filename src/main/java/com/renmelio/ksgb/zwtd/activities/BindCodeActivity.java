/*
 * Lets the user redeem an invite code. initData shows "游客" when the user is not logged in through
 * OAuth, otherwise the stored USER_NAME, and then focuses the code field. Tapping bind trims the
 * input and rejects an empty one with a toast. Otherwise it starts a KSBindInviteCodeTask on the
 * thread pool with this activity as the callback. On success it shows a toast and asks the
 * application to fetch the balance again; on failure it shows the task's message.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.tasks.KSBindInviteCodeTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;

public class BindCodeActivity extends BaseSwipeActivity implements View.OnClickListener, KSBindInviteCodeTask.KSBindInviteCodeTaskCallback{
    ImageButton backButton;
    TextView titleView;
    TextView nickView;
    EditText codeEdit;
    Button bindButton;

    KSBindInviteCodeTask bindTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_code);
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
        nickView = (TextView) findViewById(R.id.abc_nick_tv);
        codeEdit = (EditText) findViewById(R.id.abc_code_et);
        bindButton = (Button) findViewById(R.id.abc_bind_bt);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        titleView.setText("绑兑换码");
        if (!KSApplication.getInstance().isOauthLoggedIn()){
            nickView.setText("游客");
        }else {
            nickView.setText(SettingUtil.getString("USER_NAME"));
        }
        codeEdit.requestFocus();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == backButton.getId()){
            finish();
        }else if (view.getId() == bindButton.getId()){
            // Trimming first means input made only of spaces counts as empty and never reaches the
            // task.
            String code = codeEdit.getText().toString().trim();
            if (code.equals("")){
                ToastMaker.showToastLong("兑换码不能为空");
                return;
            }
            // A new task is made for each tap, because an AsyncTask instance can run only once.
            // The callback is set before execution so the result is not missed.
            bindTask = new KSBindInviteCodeTask(this,code);
            bindTask.setCallback(this);
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
            // behind them on the serial executor.
            bindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void OnBindInviteCodeSuccess() {
        ToastMaker.showToastLong("兑换码验证成功");
        // After a successful bind, the application reloads the account balance so the value it
        // holds is refreshed.
        KSApplication.getInstance().fetchAccountBalance();
    }

    @Override
    public void OnBindInviteCodeFail(String message) {
        ToastMaker.showToastLong(message);
    }
}
