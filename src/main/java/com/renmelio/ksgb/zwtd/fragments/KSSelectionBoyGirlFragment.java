/*
 * Shows two book cards per list for a boys' list and a girls' list, and hides the whole section
 * unless both lists hold at least two books. When the section is shown, loadDataOnVisible first
 * paints the lists cached through SettingUtil. It then starts KSGetBookModuleListTask, whose
 * getSelectedAllBooksSuccess callback overwrites the cache and the fields and repaints. boyBooks
 * and girlBooks drive painting, visibility and clicks, so refreshVisibility must run after they
 * change and before any card is bound. Taps are debounced; the headers open a catalog list and
 * each card opens its book.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.activities.BookRankListActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookModuleListTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import java.util.List;

// 发现页精选里的男女生频道
public class KSSelectionBoyGirlFragment extends SelectionNormalFragment implements View.OnClickListener, KSGetBookModuleListTask.KSGetDiscoverySingleBookListTaskCallback {
    private LinearLayout boyLayout;
    private LinearLayout girlLayout;
    private RelativeLayout boy1Layout;
    private RelativeLayout boy2Layout;
    private RelativeLayout girl1Layout;
    private RelativeLayout girl2Layout;

    private SimpleDraweeView boy1Image;
    private SimpleDraweeView boy2Image;
    private SimpleDraweeView girl1Image;
    private SimpleDraweeView girl2Image;

    private TextView boy1Title;
    private TextView boy2Title;
    private TextView girl1Title;
    private TextView girl2Title;

    /**
     * Last lists shown, taken from the cache or the latest fetch. Null until loadDataOnVisible
     * runs; onClick picks a book from them by position.
     */
    List<KSBookBean> boyBooks = null;
    List<KSBookBean> girlBooks = null;

    KSGetBookModuleListTask bookModuleTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and reused. On reuse it is first detached from its old parent,
        // since a view can't join a new parent while it still has one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_selection_boygirl, container, false);
            initViews();
            initListeners();
            // Loads at once only if the page is already visible to the user; otherwise this call
            // loads nothing.
            if (getUserVisibleHint()) {
                loadDataOnVisible();
            }
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    void initViews() {
        boyLayout = (LinearLayout) rootView.findViewById(R.id.fsb_boy_ll);
        girlLayout = (LinearLayout) rootView.findViewById(R.id.fsb_girl_ll);
        boy1Layout = (RelativeLayout) rootView.findViewById(R.id.fsb_boy1_rl);
        boy2Layout = (RelativeLayout) rootView.findViewById(R.id.fsb_boy2_rl);
        girl1Layout = (RelativeLayout) rootView.findViewById(R.id.fsb_girl1_rl);
        girl2Layout = (RelativeLayout) rootView.findViewById(R.id.fsb_girl2_rl);

        boy1Image = (SimpleDraweeView) rootView.findViewById(R.id.fsb_boy1_iv);
        boy2Image = (SimpleDraweeView) rootView.findViewById(R.id.fsb_boy2_iv);
        girl1Image = (SimpleDraweeView) rootView.findViewById(R.id.fsb_girl1_iv);
        girl2Image = (SimpleDraweeView) rootView.findViewById(R.id.fsb_girl2_iv);

        boy1Title = (TextView) rootView.findViewById(R.id.fsb_boy1_tv);
        boy2Title = (TextView) rootView.findViewById(R.id.fsb_boy2_tv);
        girl1Title = (TextView) rootView.findViewById(R.id.fsb_girl1_tv);
        girl2Title = (TextView) rootView.findViewById(R.id.fsb_girl2_tv);
    }

    @Override
    void initListeners() {
        boyLayout.setOnClickListener(this);
        girlLayout.setOnClickListener(this);
        boy1Layout.setOnClickListener(this);
        boy2Layout.setOnClickListener(this);
        girl1Layout.setOnClickListener(this);
        girl2Layout.setOnClickListener(this);
    }

    @Override
    void loadDataOnVisible() {
        // 先显示上次数据
        boyBooks = SettingUtil.getObject("STR_MODEL_LIST_DISCOVERY_SELECTED_BOY");
        girlBooks = SettingUtil.getObject("STR_MODEL_LIST_DISCOVERY_SELECTED_GIRL");
        // Must run before the check below. The root is VISIBLE only when both lists have at least
        // two entries, so get(0) and get(1) are reached only then.
        refreshVisibility();

        if (rootView.getVisibility() == View.VISIBLE) {
            boy1Image.setImageURI(boyBooks.get(0).cover_url);
            boy2Image.setImageURI(boyBooks.get(1).cover_url);
            girl1Image.setImageURI(girlBooks.get(0).cover_url);
            girl2Image.setImageURI(girlBooks.get(1).cover_url);

            boy1Title.setText(boyBooks.get(0).book_title);
            boy2Title.setText(boyBooks.get(1).book_title);
            girl1Title.setText(girlBooks.get(0).book_title);
            girl2Title.setText(girlBooks.get(1).book_title);
        }

        // 再拉取最新数据
        bookModuleTask = new KSGetBookModuleListTask(getActivity(), KSGetBookModuleListTask.BookModuleListType.ALL);
        bookModuleTask.setCallback(this);
        bookModuleTask.execute();
    }

    @Override
    public void onClick(View v) {
        // 过滤多次点击
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 600) {
            return;
        }
        lastClickTime = currentTime;


        if (v.getId() == boyLayout.getId()) {
            Intent intent = new Intent(getActivity(), BookRankListActivity.class);
            // Both headers open the same list screen in catalog mode. They differ only in the
            // keyword extra, "1" here and "2" for the girls' header.
            intent.putExtra("TAG_TYPE", BookListShowType.ST_CATALOG);
            intent.putExtra("TAG_SEARCH_KEYWORD", "1");
            startActivity(intent);
        } else if (v.getId() == girlLayout.getId()) {
            Intent intent = new Intent(getActivity(), BookRankListActivity.class);
            intent.putExtra("TAG_TYPE", BookListShowType.ST_CATALOG);
            intent.putExtra("TAG_SEARCH_KEYWORD", "2");
            startActivity(intent);
        } else if (v.getId() == boy1Layout.getId()) {
            // Each card checks that its list reaches its slot. For example, with a one-book list a
            // tap on the second card does nothing.
            if (boyBooks == null || boyBooks.size() < 1) {
                return;
            }

            openBookInfo(boyBooks.get(0).book_id);
        } else if (v.getId() == boy2Layout.getId()) {
            if (boyBooks == null || boyBooks.size() < 2) {
                return;
            }

            openBookInfo(boyBooks.get(1).book_id);
        } else if (v.getId() == girl1Layout.getId()) {
            if (girlBooks == null || girlBooks.size() < 1) {
                return;
            }

            openBookInfo(girlBooks.get(0).book_id);
        } else if (v.getId() == girl2Layout.getId()) {
            if (girlBooks == null || girlBooks.size() < 2) {
                return;
            }

            openBookInfo(girlBooks.get(1).book_id);
        }
    }

    @Override
    public void getSelectedAllBooksSuccess(List<KSBookBean> boyBooks, List<KSBookBean> girlBooks, List<KSBookBean> godBooks, List<KSBookBean> extraBooks) {
        // A short or missing list is dropped whole, so the cache and the screen keep the previous
        // data. extraBooks is never used here.
        if (boyBooks == null || girlBooks == null || boyBooks.size() < 2 || girlBooks.size() < 2) {
            return;
        }

        SettingUtil.saveObject("STR_MODEL_LIST_DISCOVERY_SELECTED_BOY", boyBooks);
        SettingUtil.saveObject("STR_MODEL_LIST_DISCOVERY_SELECTED_GIRL", girlBooks);
        // This third list is cached under its own key but is not shown by this fragment.
        SettingUtil.saveObject("STR_MODEL_LIST_DISCOVERY_SELECTED_GOD", godBooks);

        this.boyBooks = boyBooks;
        this.girlBooks = girlBooks;

        refreshVisibility();

        if (rootView.getVisibility() == View.VISIBLE) {
            boy1Image.setImageURI(this.boyBooks.get(0).cover_url);
            boy2Image.setImageURI(this.boyBooks.get(1).cover_url);
            girl1Image.setImageURI(this.girlBooks.get(0).cover_url);
            girl2Image.setImageURI(this.girlBooks.get(1).cover_url);

            boy1Title.setText(this.boyBooks.get(0).book_title);
            boy2Title.setText(this.boyBooks.get(1).book_title);
            girl1Title.setText(this.girlBooks.get(0).book_title);
            girl2Title.setText(this.girlBooks.get(1).book_title);
        }

    }

    /**
     * This callback and the error callback do nothing, so on failure the cached lists stay on
     * screen.
     */
    @Override
    public void getSelectedBooksSuccess(List<KSBookBean> books) {

    }

    /**
     * Does nothing; data is loaded only through loadDataOnVisible.
     */
    @Override
    public void loadData() {

    }

    @Override
    public void getSelectedBooksError() {

    }

    /**
     * Hides the whole root, never single cards. For example, three boys' books and one girls' book
     * give GONE.
     */
    void refreshVisibility() {
        if (boyBooks == null || girlBooks == null || boyBooks.size() < 2 || girlBooks.size() < 2) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }
}
