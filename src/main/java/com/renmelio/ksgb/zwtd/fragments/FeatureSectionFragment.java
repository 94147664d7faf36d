/*
 * Base for a section page with a title bar and six book slots. initViews binds the title bar, the
 * six slot layouts, their covers and their titles. It also binds description, author and three tag
 * views, but only for slots 4 to 6. initListeners sends clicks on the title bar and on the six
 * slots to this fragment. onClick ignores taps that come too quickly after the last accepted one,
 * then calls onTitleBarClick or onBookClick with a zero-based slot index. Subclasses fill the
 * package-visible views and implement both hooks. rootView and lastClickTime come from the parent
 * class.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;

/***
 *  标题栏 + 六本书 的栏目页基类，点击处理交给子类
 *
 */
public abstract class FeatureSectionFragment extends SelectionNormalFragment implements View.OnClickListener{
    @Override
    void initViews() {
        titleBar = (RelativeLayout) rootView.findViewById(R.id.fsn_title_bar);
        titleView = (TextView) rootView.findViewById(R.id.fsn_title);
        desView = (TextView) rootView.findViewById(R.id.fsn_des);

        book1Layout = (RelativeLayout) rootView.findViewById(R.id.fsn_book1_rl);
        book2Layout = (RelativeLayout) rootView.findViewById(R.id.fsn_book2_rl);
        book3Layout = (RelativeLayout) rootView.findViewById(R.id.fsn_book3_rl);
        book4Layout = (RelativeLayout) rootView.findViewById(R.id.fsn_book4_rl);
        book5Layout = (RelativeLayout) rootView.findViewById(R.id.fsn_book5_rl);
        book6Layout = (RelativeLayout) rootView.findViewById(R.id.fsn_book6_rl);

        book1Cover = (SimpleDraweeView) rootView.findViewById(R.id.fsn_book1_iv);
        book2Cover = (SimpleDraweeView) rootView.findViewById(R.id.fsn_book2_iv);
        book3Cover = (SimpleDraweeView) rootView.findViewById(R.id.fsn_book3_iv);
        book4Cover = (SimpleDraweeView) rootView.findViewById(R.id.fsn_book4_iv);
        book5Cover = (SimpleDraweeView) rootView.findViewById(R.id.fsn_book5_iv);
        book6Cover = (SimpleDraweeView) rootView.findViewById(R.id.fsn_book6_iv);

        title1 = (TextView) rootView.findViewById(R.id.fsn_title1_tv);
        title2 = (TextView) rootView.findViewById(R.id.fsn_title2_tv);
        title3 = (TextView) rootView.findViewById(R.id.fsn_title3_tv);
        title4 = (TextView) rootView.findViewById(R.id.fsn_title4_tv);
        title5 = (TextView) rootView.findViewById(R.id.fsn_title5_tv);
        title6 = (TextView) rootView.findViewById(R.id.fsn_title6_tv);
        des4 = (TextView) rootView.findViewById(R.id.fsn_des4_tv);
        des5 = (TextView) rootView.findViewById(R.id.fsn_des5_tv);
        des6 = (TextView) rootView.findViewById(R.id.fsn_des6_tv);
        author4 = (TextView) rootView.findViewById(R.id.fsn_author4_tv);
        author5 = (TextView) rootView.findViewById(R.id.fsn_author5_tv);
        author6 = (TextView) rootView.findViewById(R.id.fsn_author6_tv);
        tag4_1 = (TextView) rootView.findViewById(R.id.fsn_tag4_1_tv);
        tag4_2 = (TextView) rootView.findViewById(R.id.fsn_tag4_2_tv);
        tag4_3 = (TextView) rootView.findViewById(R.id.fsn_tag4_3_tv);
        tag5_1 = (TextView) rootView.findViewById(R.id.fsn_tag5_1_tv);
        tag5_2 = (TextView) rootView.findViewById(R.id.fsn_tag5_2_tv);
        tag5_3 = (TextView) rootView.findViewById(R.id.fsn_tag5_3_tv);
        tag6_1 = (TextView) rootView.findViewById(R.id.fsn_tag6_1_tv);
        tag6_2 = (TextView) rootView.findViewById(R.id.fsn_tag6_2_tv);
        tag6_3 = (TextView) rootView.findViewById(R.id.fsn_tag6_3_tv);

    }

    @Override
    void initListeners() {
        titleBar.setOnClickListener(this);
        book1Layout.setOnClickListener(this);
        book2Layout.setOnClickListener(this);
        book3Layout.setOnClickListener(this);
        book4Layout.setOnClickListener(this);
        book5Layout.setOnClickListener(this);
        book6Layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // lastClickTime is shared by the title bar and all six slots, and it is updated only when
        // a click is accepted. For example, a click at t=1000 is accepted, one at 1400 is dropped
        // (400 < 600), and one at 1650 is accepted (650 ≥ 600).
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 600) {
            return;
        }
        lastClickTime = time;

        // The clicked view is matched by view id. A click that passes the time check but matches
        // none of the seven views is ignored, yet it still resets lastClickTime.
        if (v.getId() == titleBar.getId()) {
            onTitleBarClick();
        } else if (v.getId() == book1Layout.getId()) {
            onBookClick(0);
        } else if (v.getId() == book2Layout.getId()) {
            onBookClick(1);
        } else if (v.getId() == book3Layout.getId()) {
            onBookClick(2);
        } else if (v.getId() == book4Layout.getId()) {
            onBookClick(3);
        } else if (v.getId() == book5Layout.getId()) {
            onBookClick(4);
        } else if (v.getId() == book6Layout.getId()) {
            onBookClick(5);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called after the time check when the title bar is tapped.
     */
    abstract void onTitleBarClick();
    /**
     * index runs from 0 to 5, for book1Layout through book6Layout in that order.
     */
    abstract void onBookClick(int index);

    /**
     * These fields have package visibility so that subclasses in this package can fill them.
     */
    RelativeLayout titleBar;
    TextView titleView;
    TextView desView;
    RelativeLayout book1Layout;
    RelativeLayout book2Layout;
    RelativeLayout book3Layout;
    RelativeLayout book4Layout;
    RelativeLayout book5Layout;
    RelativeLayout book6Layout;
    SimpleDraweeView book1Cover;
    SimpleDraweeView book2Cover;
    SimpleDraweeView book3Cover;
    SimpleDraweeView book4Cover;
    SimpleDraweeView book5Cover;
    SimpleDraweeView book6Cover;
    TextView title1;
    TextView title2;
    TextView title3;
    TextView title4;
    TextView title5;
    TextView title6;
    TextView des4;
    TextView des5;
    TextView des6;
    TextView author4;
    TextView author5;
    TextView author6;
    TextView tag4_1;
    TextView tag4_2;
    TextView tag4_3;
    TextView tag5_1;
    TextView tag5_2;
    TextView tag5_3;
    TextView tag6_1;
    TextView tag6_2;
    TextView tag6_3;
}
