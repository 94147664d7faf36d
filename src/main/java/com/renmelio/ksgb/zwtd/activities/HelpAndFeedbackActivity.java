/*
 * Shows a help screen: a fixed list of help topics plus buttons to leave feedback or view earlier
 * feedback. onCreate sets the layout, then finds the views, then attaches listeners, then sets the
 * title. Each later step depends on the one before it. Clicks go to onClick for the back and
 * feedback buttons and to onItemClick for list rows. onItemClick chooses a response by row
 * position alone. Row 9 opens a web page. Every other row opens the text screen with a fixed
 * string passed in the "TAG_TXT" extra.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.HelpAndFeedbackAdapter;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;

/**
 * The activity is its own click and item-click listener, so both handlers must tell their sources
 * apart by view id or row position.
 */
public class HelpAndFeedbackActivity extends BaseSwipeActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * These view fields stay null until initViews assigns them, and bindListeners and onClick both
     * dereference them.
     */
    ImageButton backButton;
    TextView titleView;
    ListView listView;
    Button feedbackButton;
    Button myFeedbackButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById only finds views in the
        // content view set here; otherwise the casts yield null and the first setVisibility call
        // throws.
        setContentView(R.layout.activity_help_and_feedback);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        // bindListeners runs after initViews because it calls methods on the fields that initViews
        // fills in.
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        backButton = (ImageButton) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);
        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.ahaf_lv);
        // onItemClick maps row positions to fixed responses, so its texts are tied to the order of
        // rows this adapter produces; reordering the adapter's rows without updating the switch
        // shows the wrong answer.
        listView.setAdapter(new HelpAndFeedbackAdapter(this));
        feedbackButton = (Button) findViewById(R.id.ahaf_feedback_bt);
        myFeedbackButton = (Button) findViewById(R.id.ahaf_myfeed_bt);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        myFeedbackButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The title is set here rather than in the layout, and it relies on titleView already
        // being found.
        titleView.setText("帮助与反馈");
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id is compared with each stored button's id in turn; a view matching
        // none of them is ignored.
        if(v.getId() == backButton.getId()) {
            finish();
        } else if(v.getId() == feedbackButton.getId()) {
            startActivity(new Intent(this, FeedbackActivity.class));
        } else if(v.getId() == myFeedbackButton.getId()) {
            startActivity(new Intent(this, MyFeedbackActivity.class));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 9 is handled before the text intent is built and returns early, so it starts only
        // the web page activity with its address in "TAG_URL" and never the text screen.
        if(position == 9) {
            Intent intent = new Intent(this, KSWebViewActivity.class);
            intent.putExtra("TAG_URL", "http://devwap.books.example/help/ios");
            startActivity(intent);
            return;
        }
        // All other rows share this one intent; each case below only chooses the string placed
        // under "TAG_TXT".
        Intent intent = new Intent(this, ProblemTxtActivity.class);
        switch (position) {
            case 0:
                intent.putExtra("TAG_TXT", "\u3000\u3000\u8bf7\u5148\u786e\u8ba4\u60a8\u652f\u4ed8\u7684\u5361\uf9e9\u662f\u5426\u5df2\u6263\u8d39\uff0c\u5982\u679c\u672a\u6263\u8d39\uff0c\u8bf7\u91cd\u65b0\u70b9\u51fb\u8d2d\u4e70\u3002\u53e6iOS\u5230\u8d26\u6839\u636e\u7f51\u7edc\u60c5\u51b5\uff0c\u53ef\u80fd\u4f1a\u6709\u6700\u957f5\u5206\u949f\u7684\u5ef6\u8fdf\u3002\n\u3000\u3000\u5982\u679c\u5df2\u6263\u8d39\uff0c\u4e66\u5e01\u6ca1\u6709\u5230\u8d26\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u542f\u5ba2\u6237\u7aef\uff0c\u518d\u68c0\u67e5\u8d26\u6237\u4f59\u989d\uff0c\u5982\u4ecd\u7136\u65e0\u6cd5\u89e3\u51b3\uff0c\u8bf7\u52a0\u5165QQ\u5ba2\u670d\u7fa4:12345678\uff0c\u8fdb\ufa08\u54a8\u8be2\u3002");
                break;
            case 1:
                intent.putExtra("TAG_TXT", "\u3000\u3000\u56e0\u653f\u7b56\u95ee\u9898\uff0c\u5ba2\u6237\u7aef\u4f59\u989d\u548c\u7f51\u7ad9/\u516c\u4f17\u53f7\u4f59\u989d\u65e0\u6cd5\u4e92\u901a\u4f7f\u7528\uff0c\u5982\u9700\u8981\u5728\u5ba2\u6237\u7aef\u4ed8\u8d39\u770b\u4e66\uff0c\u6bcf\u4f4d\u7528\u6237\u53ef\u6709\u4e00\u6b21\u673a\u4f1a\u8f6c\u79fb\u4e66\u5e01\u81f3\u5ba2\u6237\u7aef\u3002\n\u3000\u3000\u8f6c\u79fb\u65b9\u5f0f\u5982\u4e0b:\n\u3000\u30001 \u516c\u4f17\u53f7/\u7f51\u7ad9\u8d26\u6237\u3001\u4f59\u989d\u622a\u56fe;\n\u3000\u30002 \u79fb\u52a8\u5ba2\u6237\u7aef\u8fdb\u5165\u201c\u6211\u7684\u201d->\u201c\u8bbe\u7f6e\u201d\u622a\u56fe\u7528\u6237ID;\n\u3000\u30003 \u52a0\u5165QQ\u5ba2\u670d\u7fa4:12345678\uff0c\u5c06\u4e24\u4e2a\u622a\u56fe\u53d1\u7ed9\u5ba2\u670d\n\u3000\u30004 \u6211\u4eec\u5ba1\u6838\u540e\u53ef\u5c06\u4e66\u5e01\u8f6c\u79fb\u5230\u4f60\u7684\u5ba2\u6237\u7aef\u8d26\u6237");
                break;
            case 2:
                intent.putExtra("TAG_TXT", "\u3000\u3000\u7531\u4e8e\u7f51\u7ad9\u548cAPP\u7684\u5ba1\u6838\u6807\u51c6\u5dee\u5f02\uff0c\u90e8\u5206\u7684\u4e66\u4e0a\u7ebf\u5230\u5ba2\u6237\u7aef\u4f1a\u6709\u6570\u5c0f\u65f6\u7684\u5ef6\u8fdf\uff0c\u8bf7\u8010\u2f3c\u7b49\u5f85\u3002\u5982\u679c\u6709\u4e66\u5df2\u7ecf\u5728\u770b\u4e66\u7f51\u7ad9\u66f4\u65b0\uff0c\u4f46\u5ba2\u6237\u7aef\u957f\u65f6\u95f4\u6ca1\u6709\u66f4\u65b0\uff0c\u8bf7\u4e0e\u5ba2\u670d\u8054\u7cfb\u3002");
                break;
            case 3:
                intent.putExtra("TAG_TXT", "\u3000\u3000\u4e66\u57ce\u7684\u8fde\u8f7d\u4e662-4\u5929\u66f4\u65b0\u4e00\u6b21\u90fd\u5c5e\u4e8e\u6b63\u5e38\uf901\u65b0\u8303\u56f4\uff0c\u56e0\u4e3a\u4f5c\u8005\u5728\u5199\u4f5c\u65f6\u4e5f\u4f1a\u9047\u5230\u74f6\u9888\u9700\u8981\u6784\u601d\uff0c\u77ed\u65f6\u95f4\u5185\u8010\u5fc3\u7b49\u5f85\u4f5c\u8005\uff0c\u4f5c\u8005\u4f1a\u5448\u73b0\u51fa\u66f4\uf901\u597d\u7684\u4f5c\u54c1\u7ed9\u6211\u4eec\u3002\u5f53\u7136\u5982\u679c\u9047\u5230\u4f5c\u8005\u2f00\u4e2a\u661f\u671f\u6216\u66f4\u4e45\u6ca1\u6709\u66f4\u65b0\uff0c\u4f60\u53ef\u4ee5\u8bf7\u52a0\u5165QQ \u5ba2\u670d\u7fa4:12345678\uff0c\u8fdb\ufa08\u54a8\u8be2\u3002");
                break;
            case 4:
                intent.putExtra("TAG_TXT", "\u3000\u3000\u6253\u5f00\u9605\u8bfb\u754c\u9762\u2014\u70b9\u51fb\u5c4f\u5e55\u4e2d\u95f4\u2014\u70b9\u51fb\u53f3\u4e0b\u89d2\u8bbe\u7f6e\uff0c\u5728\u5f39\u51fa\u7684\u9762\u677f\uf9e9\uff0c\u53ef\u4ee5\u8c03\u6574\u5c4f\u5e55\u4eae\u5ea6\uff0c\u4fee\u6539\u5b57\u4f53\u5927\u5c0f\uff0c\u5e76\u9009\u62e9\u80cc\u666f\u989c\u8272\u3002");
                break;
            case 5:
                intent.putExtra("TAG_TXT", "\u3000\u3000\u8fd9\u79cd\u60c5\u51b5\u4e00\u822c\u662f\u7531\u4e8e\u7f51\u7edc\u4e0d\u7a33\u5b9a\u5bfc\u81f4\u7684\uff0c\u53ef\u4ee5\u5c1d\u8bd5\u4ee5\u4e0b\u51e0\u79cd\u65b9\u6cd5:\n\u3000\u30001. \u66f4\u6362\u5176\u4ed6\u7684\u7f51\u7edc\u540e\u5c1d\u8bd5\uff0c\u6bd4\u5982WIFI\u4e0e4G\u4e92\u76f8\u5207\u6362\u4e0b;\n\u3000\u30002. \u91cd\u542f\u5ba2\u6237\u7aef\uff0c\u786e\u8ba4\u521a\u624d\u7684\u7ae0\u8282\u662f\u5426\u53d8\u4e3a\u5df2\u8d2d\u4e70\uff0c\u5982\u679c\uf967\u662f\u5df2\u8d2d\u4e70\uff0c\u53ef\u80fd\u662f\u8d2d\u4e70\u672a\u6210\u529f\uff0c\u5c1d\u8bd5\u91cd\u65b0\u8d2d\u4e70(\u4e0d\u4f1a\u91cd\u590d\u6263\u8d39)\u3002\n\u3000\u30003. \u6e05\uf9e4\u7f13\u5b58\uff0c\u518d\u6b21\u91cd\u542f\u5ba2\u6237\u7aef\u5c1d\u8bd5\u3002 \u5982\u679c\u90fd\u4e0d\ufa08\uff0c\u4f60\u53ef\u4ee5\u8bf7\u52a0\u5165QQ\u5ba2\u670d\u7fa4:12345678\uff0c\u8fdb\ufa08\u54a8\u8be2\u3002");
                break;
            case 6:
                intent.putExtra("TAG_TXT", "\u3000\u3000\u8bf7\u5148\u786e\u8ba4\u4f60\u652f\u4ed8\u7684\u5361\u91cc\u662f\u5426\u5df2\u6263\u8d39\uff0c\u5982\u679c\u672a\u6263\u8d39\uff0c\u8bf7\u91cd\u65b0\u70b9\u51fb\u8d2d\u4e70\u3002\n\u3000\u3000\u5982\u679c\u5df2\u6263\u8d39\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u542f\u5ba2\u6237\u7aef\uff0c\u518d\u68c0\u67e5\u662f\u5426\u4e3aVIP\uff0c\u5982\u4ecd\u7136\u65e0\u6cd5\u89e3\u51b3\uff0c\u8bf7\u52a0\u5165QQ\u5ba2\u670d\u7fa4:12345678\uff0c\u8fdb\u884c\u54a8\u8be2\u3002");
                break;
            case 7:
                intent.putExtra("TAG_TXT", "\u3000\u3000\u4f9d\u6b21\u8fdb\u5165:\u6211\u7684\u2014\u8bbe\u7f6e\u2014\u81ea\u52a8\u8d2d\u4e70\u7ae0\u8282\u8bbe\u7f6e\uff0c\u5173\u95ed\u4f60\u60f3\u53d6\u6d88\u7684\u90a3\u672c\u4e66\u3002");
                break;
            case 8:
                intent.putExtra("TAG_TXT", "\u3000\u3000\u957f\u6309\u4f60\u60f3\u5220\u9664\u7684\u4e66\u7c4d\u5c01\u9762\uff0c\u4f1a\u5f39\u51fa\u5220\u9664\u63d0\u793a\uff0c\u786e\u8ba4\u5220\u9664\u5373\u53ef\u3002");
                break;
            case 9:
                intent.putExtra("TAG_TXT", "");
                break;
            case 10:
                intent.putExtra("TAG_TXT", "\u3000\u3000\u5f00\u901aVIP\u662f\u53ef\u4ee5\u770bVIP\u4e13\u533a\u2fa5\u7684\u4e66\u7c4d\uff0c\u5982\u679c\u60a8\u770b\u7684\u4e66\u7c4d\u6536\u8d39\uff0c\u8bf7\u5148\u5230\u8be5\u4e66\u7684\u8be6\u60c5\u4e2d\u67e5\u770b\u662f\u5426\u6709\u201c\u5f00\u901aVIP\uff0c\u514d\u8d39\u9605\u8bfb\u201d\u7684\u63d0\u793a\uff0c\u5982\u679c\u6ca1\u6709\uff0c\u8fd9\u672c\u4e66\u5c31\u4e0d\u662fVIP\u4e13\u533a\u7684\u4e66\u7c4d\uff0c\u4e0d\u53ef\u4ee5\u514d\u8d39\u9605\u8bfb\u3002\u540c\u65f6\u5efa\u8bae\u4f60\u5f00\u901aVIP\u540e\uff0c\u76f4\u63a5\u8fdb\u5165VIP\u4e66\u5e93\uff0c\u8fd9\uf9e9\u7684\u4e66\u7c4d\u90fd\u662f\u4f60\u53ef\u4ee5\u514d\u8d39\u9605\u8bfb\u7684\u3002");
                break;
            // Positions past 10 still open the text screen, with an empty string as its text.
            default:
                intent.putExtra("TAG_TXT", "");
                break;
        }
        // The activity starts once, after the switch, so each case only has to set the extra and
        // break.
        startActivity(intent);
    }
}
