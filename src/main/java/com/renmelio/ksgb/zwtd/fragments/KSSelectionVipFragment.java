/*
 * A VIP home section that shows three books with a struck-through per-thousand-character price.
 * Like the free section, loadDataOnVisible shows the list saved under a settings key, hides the
 * section when it has fewer than three books, sets the price labels and starts a
 * KSGetBookListV2Task. A successful result with at least three books is saved and bound. Taps on
 * the header or the "all" button open the VIP ranking screen, and a book row opens that book by
 * its position.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.activities.BookRankListActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookListV2Task;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import java.util.List;

public class KSSelectionVipFragment extends SelectionNormalFragment implements View.OnClickListener, KSGetBookListV2Task.KSGetBookListV2TaskCallback {
    RelativeLayout titleBar;
    TextView title;
    TextView description;

    RelativeLayout book1Layout;
    RelativeLayout book2Layout;
    RelativeLayout book3Layout;

    SimpleDraweeView book1Cover;
    TextView book1Title;
    TextView book1Price;
    SimpleDraweeView book2Cover;
    TextView book2Title;
    TextView book2Price;
    SimpleDraweeView book3Cover;
    TextView book3Title;
    TextView book3Price;
    /**
     * A second entry point to the same ranking screen the title bar opens.
     */
    TextView vipAllButton;

    KSGetBookListV2Task task;

    /**
     * Null until the saved list or a successful request supplies one; covers and titles are set
     * only when it holds at least three books.
     */
    List<KSBookBean> books = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built and wired once and then reused on later calls.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fragment_selection_vip, container, false);
            initViews();
            initListeners();
            if (getUserVisibleHint()) {
                loadDataOnVisible();
            }

        } else {
            // 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) p.removeView(rootView);
        }

        return rootView;
    }

    @Override
    void initViews() {
        titleBar = rootView.findViewById(R.id.fsv_title_bar);
        title = rootView.findViewById(R.id.fsv_title);
        description = rootView.findViewById(R.id.fsv_des);
        book1Layout = rootView.findViewById(R.id.fsv_book1_rl);
        book2Layout = rootView.findViewById(R.id.fsv_book2_rl);
        book3Layout = rootView.findViewById(R.id.fsv_book3_rl);

        book1Cover = rootView.findViewById(R.id.fsv_book1_iv);
        book2Cover = rootView.findViewById(R.id.fsv_book2_iv);
        book3Cover = rootView.findViewById(R.id.fsv_book3_iv);
        book1Title = rootView.findViewById(R.id.fsv_title1_tv);
        book2Title = rootView.findViewById(R.id.fsv_title2_tv);
        book3Title = rootView.findViewById(R.id.fsv_title3_tv);

        book1Price = rootView.findViewById(R.id.fsv_price1_tv);
        book2Price = rootView.findViewById(R.id.fsv_price2_tv);
        book3Price = rootView.findViewById(R.id.fsv_price3_tv);

        vipAllButton = rootView.findViewById(R.id.fsv_vip_all_tv);
    }

    @Override
    void initListeners() {
        titleBar.setOnClickListener(this);
        book1Layout.setOnClickListener(this);
        book2Layout.setOnClickListener(this);
        book3Layout.setOnClickListener(this);

        vipAllButton.setOnClickListener(this);
    }

    @Override
    public void loadData() {
    }

    @Override
    void loadDataOnVisible() {
        // The saved list gives the section content before the request finishes; if it is null or
        // short, the section stays hidden.
        books = SettingUtil.getObject("STR_MODEL_LIST_DISCOVERY_VIP");

        title.setText("会员精选");
        updateVisibility();
        // Visibility implies at least three books, so get(0) to get(2) are in range here.
        if (rootView.getVisibility() == View.VISIBLE) {
            book1Cover.setImageURI(books.get(0).cover_url);
            book2Cover.setImageURI(books.get(1).cover_url);
            book3Cover.setImageURI(books.get(2).cover_url);
            book1Title.setText(books.get(0).book_title);
            book2Title.setText(books.get(1).book_title);
            book3Title.setText(books.get(2).book_title);
        }

        // setFlags replaces the paint's whole flag set, so anti-aliasing is passed again together
        // with strike-through.
        book1Price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        book2Price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        book3Price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // The stored price is truncated by the int cast; a stored 5.8 shows as "5金币/千字", and 5 is
        // used when the setting is absent.
        book1Price.setText((int) SettingUtil.getFloat("BASE_PRICE", 5) + "金币/千字");
        book2Price.setText((int) SettingUtil.getFloat("BASE_PRICE", 5) + "金币/千字");
        book3Price.setText((int) SettingUtil.getFloat("BASE_PRICE", 5) + "金币/千字");

        // The fragment registers itself before execute, so the result arrives at
        // OnGetBookListV2Success or OnGetBookListV2Fail.
        task = new KSGetBookListV2Task(getActivity(), BookListV2Type.VIP, 1, 3, 110);
        task.setCallback(this);
        task.execute();
    }

    @Override
    public void onClick(View v) {
        // Both the title bar and the "all" button lead to openRankList.
        if (v.getId() == titleBar.getId()) {
            openRankList();
        } else if (v.getId() == book1Layout.getId()) {
            openBook(0);
        } else if (v.getId() == book2Layout.getId()) {
            openBook(1);
        } else if (v.getId() == book3Layout.getId()) {
            openBook(2);
        } else if (v.getId() == vipAllButton.getId()) {
            openRankList();
        }
    }

    void openRankList() {
        Intent intent = new Intent(getActivity(), BookRankListActivity.class);
        intent.putExtra("TAG_TYPE", BookListShowType.ST_VIP);
        startActivity(intent);
    }

    void openBook(int index) {
        // A null list or an index past its end does nothing.
        if ((books == null) || (index >= books.size())) return;

        openBookInfo(books.get(index).book_id);
    }

    void updateVisibility() {
        // Three is the slot count, so fewer books hide the whole section.
        if ((books == null) || (books.size() < 3)) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void OnGetBookListV2Success(int position, BookListV2Type type, List<KSBookBean> bookList) {
        // A null or short result is dropped, leaving the saved list and current display unchanged.
        if ((bookList == null) || (bookList.size() < 3)) return;

        // Saved before binding so the next visit shows this list at once.
        SettingUtil.saveObject("STR_MODEL_LIST_DISCOVERY_VIP", bookList);
        books = bookList;
        updateVisibility();
        // Only covers and titles are rebound; the price labels keep the text set in
        // loadDataOnVisible.
        if (rootView.getVisibility() == View.VISIBLE) {
            book1Cover.setImageURI(books.get(0).cover_url);
            book2Cover.setImageURI(books.get(1).cover_url);
            book3Cover.setImageURI(books.get(2).cover_url);
            book1Title.setText(books.get(0).book_title);
            book2Title.setText(books.get(1).book_title);
            book3Title.setText(books.get(2).book_title);

        }
    }

    @Override
    public void OnGetBookListV2Fail(int position, BookListV2Type type) {

    }
}
