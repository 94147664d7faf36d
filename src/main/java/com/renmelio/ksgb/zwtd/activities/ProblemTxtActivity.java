/*
 * Shows a block of text passed in the TAG_TXT extra under a fixed title, with a back button that
 * closes the screen. The views are looked up in initViews before initData writes the text into
 * them. A missing extra gives a null string, which shows as an empty content view.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;

public class ProblemTxtActivity extends BaseSwipeActivity implements View.OnClickListener {
    ImageButton backButton;
    TextView    titleView;
    TextView contentView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);

        StatusBarUtils.makeStatusBar(this);

        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        backButton = (ImageButton) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);

        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);

        contentView = (TextView) findViewById(R.id.ap_tv);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        titleView.setText("问题详情");

        // The text is shown exactly as the caller put it in the Intent.
        String content = getIntent().getStringExtra("TAG_TXT");
        contentView.setText(content);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            finish();
        }
    }
}
