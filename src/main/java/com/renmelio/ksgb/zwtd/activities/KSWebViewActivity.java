/*
 * Shows the web page whose address arrives in the TAG_URL extra, inside an in-app WebView with a
 * back button and a title bar. initData shows the waiting dialog before loading. The chrome client
 * removes that dialog once loading reaches 100 percent and copies each page title into the title
 * bar. The view lookups in initViews must run before bindListeners and initData, which use those
 * views.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;

public class KSWebViewActivity extends BaseSwipeActivity implements View.OnClickListener {
    ImageButton backButton;
    TextView    titleView;
    WebView     webView;

    String      url;

    /**
     * The chrome client is held in a field and attached in bindListeners. It touches titleView,
     * which is only assigned in initViews.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress reaches 100 when a load finishes, and this is what closes the waiting
            // dialog opened in initData. A load that never reaches 100 leaves that dialog up.
            if (newProgress >= 100) {
                releaseDialogs();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Each page's own title replaces the title bar text, so the bar follows navigation
            // inside the WebView.
            titleView.setText(title);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        StatusBarUtils.makeStatusBar(this);

        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        backButton = (ImageButton) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);
        webView = (WebView) findViewById(R.id.aw_wv);

        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        webView.setWebChromeClient(chromeClient);
        // With a WebViewClient set, WebView loads followed links itself instead of passing them to
        // another app. The empty subclass keeps every default behaviour.
        webView.setWebViewClient(new WebViewClient() {
        });
    }

    @Override
    protected void initData() {
        showWaiting();

        url = getIntent().getStringExtra("TAG_URL");
        // JavaScript is turned on for the loaded pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // Wide viewport together with overview mode fits the page to the screen width.
        // SINGLE_COLUMN reflows the content into one column.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            finish();
        }
    }
}
