/*
 * A "recently updated" home section that shows up to four books. It shows a saved list first and
 * refreshes it with a KSGetBookListTask. onCreateView inflates the view once and reuses it.
 * loadDataOnVisible binds the saved list, sets visibility, detaches any earlier task's callback
 * and starts a new request. The callbacks save and rebind a result, or just reapply visibility on
 * a null result or an error. onDestroy detaches the pending task so a late result is not delivered
 * here.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.activities.BookListV2Activity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookListTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import java.util.List;

public class KSSelectionUpdateBookFragment extends SelectionNormalFragment implements View.OnClickListener, KSGetBookListTask.KSGetBookListTaskCallback {

    RelativeLayout titleBar;

    RelativeLayout book1Layout;
    RelativeLayout book2Layout;
    RelativeLayout book3Layout;
    RelativeLayout book4Layout;

    TextView title;
    SimpleDraweeView book1Cover;
    TextView book1Title;
    SimpleDraweeView book2Cover;
    TextView book2Title;
    SimpleDraweeView book3Cover;
    TextView book3Title;
    SimpleDraweeView book4Cover;
    TextView book4Title;

    /**
     * Comes from the settings key STR_SELECTION_NEW_BOOKS or from the last non-null request
     * result; it is null until one of those supplies a list.
     */
    List<KSBookBean> books;
    KSGetBookListTask task;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Lookup, listeners and the first load run only when rootView is created; later calls
        // reuse the same view.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.item_selection_type1, container, false);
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
        title = rootView.findViewById(R.id.ist_title);
        titleBar = rootView.findViewById(R.id.ist_title_bar);
        book1Layout = rootView.findViewById(R.id.ist_book1_rl);
        book2Layout = rootView.findViewById(R.id.ist_book2_rl);
        book3Layout = rootView.findViewById(R.id.ist_book3_rl);
        book4Layout = rootView.findViewById(R.id.ist_book4_rl);
        book1Cover = rootView.findViewById(R.id.ist_book1_iv);
        book2Cover = rootView.findViewById(R.id.ist_book2_iv);
        book3Cover = rootView.findViewById(R.id.ist_book3_iv);
        book4Cover = rootView.findViewById(R.id.ist_book4_iv);
        book1Title = rootView.findViewById(R.id.ist_title1_tv);
        book2Title = rootView.findViewById(R.id.ist_title2_tv);
        book3Title = rootView.findViewById(R.id.ist_title3_tv);
        book4Title = rootView.findViewById(R.id.ist_title4_tv);
    }

    @Override
    void initListeners() {
        titleBar.setOnClickListener(this);
        book1Layout.setOnClickListener(this);
        book2Layout.setOnClickListener(this);
        book3Layout.setOnClickListener(this);
        book4Layout.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // Refetches only when the current list is missing or short; for example, four books
        // trigger a reload, while six or more skip it.
        if ((books == null) || (books.size() < 6)) {
            loadDataOnVisible();
        }
    }

    @Override
    void loadDataOnVisible() {
        books = SettingUtil.getObject("STR_SELECTION_NEW_BOOKS");
        // Binding runs before the visibility check because bindBooks fills whatever slots the list
        // covers regardless of visibility.
        bindBooks();
        updateVisibility();
        title.setText("最近更新");
        // A request still pending from an earlier call no longer reports here.
        if (task != null) task.cancelCallback();
        // Six books are requested, matching the six-book minimum in updateVisibility.
        task = new KSGetBookListTask(getActivity(), BookListShowType.ST_NEW, "", 0, 1, 6);
        task.setCallback(this);
        task.execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == titleBar.getId()) {
            openBookList();
        } else if (v.getId() == book1Layout.getId()) {
            openBook(0);
        } else if (v.getId() == book2Layout.getId()) {
            openBook(1);
        } else if (v.getId() == book3Layout.getId()) {
            openBook(2);
        } else if (v.getId() == book4Layout.getId()) {
            openBook(3);
        }
    }

    void openBook(int index) {
        // An index past the list end is ignored, so a list of three leaves the fourth slot inert.
        if (index >= books.size()) return;
        String bookId = books.get(index).book_id;
        openBookInfo(bookId);
    }

    void openBookList() {
        Intent bookListIntent = new Intent(getActivity(), BookListV2Activity.class);
        bookListIntent.putExtra("TAG_LIST_TYPE", BookListV2Type.NEW_UPDATE);
        startActivity(bookListIntent);
    }

    @Override
    public void onDestroy() {
        // The callback is cancelled before the reference is dropped so a result arriving after
        // destruction does not touch the views.
        if (task != null) {
            task.cancelCallback();
            task = null;
        }
        super.onDestroy();
    }

    void updateVisibility() {
        // Needs at least six books even though only four slots are bound; a list of four or five
        // keeps the section hidden.
        if ((books == null) || (books.size() < 6)) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void OnGetBookListFinish(int index, List<KSBookBean> bookList) {
        // A null result keeps the current list and only reapplies visibility.
        if (bookList == null) {
            updateVisibility();
            return;
        }
        books = bookList;
        // Saved so the next loadDataOnVisible starts from this list.
        SettingUtil.saveObject("STR_SELECTION_NEW_BOOKS", books);
        updateVisibility();
        bindBooks();
    }

    void bindBooks() {
        if (books == null) return;

        // Each slot is filled only when the list reaches it; with three books the fourth slot
        // keeps whatever it showed before.
        int length = books.size();
        if (length > 0) {
            KSBookBean book = books.get(0);
            book1Title.setText(book.book_title);
            book1Cover.setImageURI(book.cover_url);
        }
        if (length > 1) {
            KSBookBean book = books.get(1);
            book2Title.setText(book.book_title);
            book2Cover.setImageURI(book.cover_url);
        }
        if (length > 2) {
            KSBookBean book = books.get(2);
            book3Title.setText(book.book_title);
            book3Cover.setImageURI(book.cover_url);
        }
        if (length > 3) {
            KSBookBean book = books.get(3);
            book4Title.setText(book.book_title);
            book4Cover.setImageURI(book.cover_url);
        }

    }

    @Override
    public void OnGetBookListError(int index) {
        // The error leaves the current list in place and only reapplies visibility.
        updateVisibility();
    }
}
