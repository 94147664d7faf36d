/*
 * Collects a feedback message and a contact entry, then posts them in the background with
 * KSPostFeedbackTask. The submit button's background turns gray while either field is empty, and
 * the submit click checks both fields again before sending. The contact is folded into the message
 * text, and the screen closes once the task reports success.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.tasks.KSPostFeedbackTask;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;

public class FeedbackActivity extends BaseSwipeActivity implements TextWatcher, View.OnClickListener,
        KSPostFeedbackTask.KSPostFeedbackTaskCallback{

    ImageButton backButton;
    TextView titleView;
    Button submitButton;
    EditText problemEdit;
    EditText contactEdit;
    RelativeLayout qqLayout;
    KSPostFeedbackTask feedbackTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Detaches the callback, so a task that finishes after the screen is gone does not call
        // back into it.
        if(feedbackTask != null)
            feedbackTask.setCallback(null);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        titleView = findViewById(R.id.nav_title);
        backButton = findViewById(R.id.nav_back);
        submitButton =  findViewById(R.id.af_submit_bt);
        problemEdit = findViewById(R.id.af_problem_et);
        contactEdit =  findViewById(R.id.af_connect_et);
        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        qqLayout =  findViewById(R.id.af_qq_rl);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        contactEdit.addTextChangedListener(this);
        problemEdit.addTextChangedListener(this);
    }

    @Override
    protected void initData() {
        titleView.setText(R.string.feedback);
    }

    @Override
    public void onClick(View view) {
        long now = System.currentTimeMillis();
        // Clicks within 600 ms of the last accepted one are dropped, which keeps a double tap from
        // posting the feedback twice.
        if(now - lastClickTime < 600L)
            return ;
        lastClickTime = now;
        if (view.getId() == backButton.getId()) {
            this.finish();
        } else if (view.getId() == submitButton.getId()) {
            String problem = problemEdit.getText().toString();
            // The problem text is trimmed before this check, so whitespace alone is rejected; the
            // contact only has to be non-empty.
            if (problem.trim().equals("")) {
                ToastMaker.showToastShort(R.string.please_fill_the_content);
            } else if (contactEdit.getText().toString().equals("")) {
                ToastMaker.showToastShort("请填写联系方式");
            } else {
                // The contact is sent inside the message. For example, contact "abc" and problem
                // "slow" become "[abc]slow".
                problem = "[" + contactEdit.getText() + "]" + problem;
                feedbackTask = new KSPostFeedbackTask(this,"1",problem,"");
                feedbackTask.setCallback(this);
                feedbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                showMessageById(R.string.submiting);
            }
        } else if (view.getId() == qqLayout.getId()) {
            openQQ();
        }
    }

    @Override
    public void OnPostFeedBackSuccess() {
        dismissMessage();
        ToastMaker.showToastShort(R.string.receive_the_feedback_notice);
        this.finish();
    }

    @Override
    public void OnPostFeedBackError() {
        dismissMessage();
        ToastMaker.showToastShort(R.string.error_net);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This check does not trim, so a problem made only of spaces shows the active background
        // even though submitting it is rejected.
        if (problemEdit.getText().toString().equals("") || contactEdit.getText().toString().equals(""))
            submitButton.setBackgroundResource(R.drawable.bt_pay_gray);
        else
            submitButton.setBackgroundResource(R.drawable.bt_pay_bg);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
