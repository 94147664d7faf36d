/*
 * Builds the about screen. After the swipe-enabled base sets up, onCreate inflates the layout,
 * styles the status bar, then runs initViews, bindListeners and initData in that order, because
 * the listeners and the text need the views to be looked up first. A single click handler serves
 * the back button and three rows. Back closes the screen, one row hands off to QQ through the base
 * class, and the other two open an in-app web view with an address passed as an extra.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;

public class AboutRenmelioActivity extends BaseSwipeActivity implements View.OnClickListener{
    ImageButton backButton;
    TextView titleView;
    TextView versionView;
    RelativeLayout qqLayout;
    RelativeLayout wapLayout;
    RelativeLayout webLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        backButton = (ImageButton) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);
        versionView = (TextView) findViewById(R.id.aa_version);
        qqLayout = (RelativeLayout) findViewById(R.id.aa_qq_rl);
        wapLayout = (RelativeLayout) findViewById(R.id.aa_wap_rl);
        webLayout = (RelativeLayout) findViewById(R.id.aa_web_rl);

        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        wapLayout.setOnClickListener(this);
        webLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        titleView.setText(R.string.about_us);
        versionView.setText("版本 "+KFCommonFuns.getAppVersionName(this));
    }

    @Override
    public void onClick(View view) {
        // Taps that come less than 600 ms after the last accepted one are dropped, using the
        // lastClickTime kept in BaseActivity. It starts at 0, so the first tap always passes. For
        // example, an accepted tap at 10,000 ms blocks a tap at 10,500 ms, while a tap at 10,700
        // ms goes through and becomes the new reference.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 600){
            return;
        }
        lastClickTime = currentTime;

        if (view.getId() == backButton.getId()){
            finish();
        }else if (view.getId() == qqLayout.getId()){
            openQQ();
        }else if (view.getId() == webLayout.getId()){
            // KSWebViewActivity reads the address from the "TAG_URL" extra; the wap row below
            // differs only in that value.
            Intent intent = new Intent(this,KSWebViewActivity.class);
            intent.putExtra("TAG_URL","http://www.bookapp.example");
            startActivity(intent);
        }else if (view.getId() == wapLayout.getId()){
            Intent intent = new Intent(this,KSWebViewActivity.class);
            intent.putExtra("TAG_URL","http://wap.bookapp.example");
            startActivity(intent);
        }
    }
}
