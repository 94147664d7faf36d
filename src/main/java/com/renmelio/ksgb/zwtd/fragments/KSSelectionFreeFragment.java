/*
 * A home-screen section that shows three free books. It shows a saved list at once, then refreshes
 * it from a network request. onCreateView inflates and wires the view once and reuses it
 * afterwards. loadDataOnVisible reads the list saved under a settings key, decides whether the
 * section is shown, binds it and starts a KSGetBookListV2Task. On success, the task's callback
 * saves the new list, shows the section and rebinds it. Taps on the header open the full list
 * screen, and taps on a book row open that book by its position in books.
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
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookListV2Task;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import java.util.List;

public class KSSelectionFreeFragment extends SelectionNormalFragment implements View.OnClickListener, KSGetBookListV2Task.KSGetBookListV2TaskCallback {

    RelativeLayout titleBar;
    TextView title;
    TextView description;

    RelativeLayout book1Layout;
    RelativeLayout book2Layout;
    RelativeLayout book3Layout;

    SimpleDraweeView book1Cover;
    TextView book1Title;
    SimpleDraweeView book2Cover;
    TextView book2Title;
    SimpleDraweeView book3Cover;
    TextView book3Title;

    TextView book1Des;
    TextView book2Des;
    TextView book3Des;

    TextView book1Author;
    TextView book2Author;
    TextView book3Author;

    /**
     * Each tag array is indexed by book slot (0 to 2): tags1[i] holds the first plot label of book
     * i, tags2[i] the second and tags3[i] the third, matching how bindBooks reads plotlabel.
     */
    TextView[] tags1;
    TextView[] tags2;
    TextView[] tags3;

    KSGetBookListV2Task task;

    /**
     * Stays null until either the saved list or a successful request provides one; every display
     * path needs at least three entries.
     */
    List<KSBookBean> books = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView and reused, so lookup, listeners and the first
        // load happen only on the first call.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fragment_selection_free, container, false);
            initViews();
            initListeners();
            // Data loads here only if the fragment is already visible to the user; otherwise
            // loading waits for the loadDataOnVisible call.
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
        titleBar = rootView.findViewById(R.id.fsf_title_bar);
        title = rootView.findViewById(R.id.fsf_title);
        description = rootView.findViewById(R.id.fsf_des);
        book1Layout = rootView.findViewById(R.id.fsf_book1_rl);
        book2Layout = rootView.findViewById(R.id.fsf_book2_rl);
        book3Layout = rootView.findViewById(R.id.fsf_book3_rl);

        book1Cover = rootView.findViewById(R.id.fsf_book1_iv);
        book2Cover = rootView.findViewById(R.id.fsf_book2_iv);
        book3Cover = rootView.findViewById(R.id.fsf_book3_iv);
        book1Title = rootView.findViewById(R.id.fsf_title1_tv);
        book2Title = rootView.findViewById(R.id.fsf_title2_tv);
        book3Title = rootView.findViewById(R.id.fsf_title3_tv);

        book1Des = rootView.findViewById(R.id.fsf_des1_tv);
        book2Des = rootView.findViewById(R.id.fsf_des2_tv);
        book3Des = rootView.findViewById(R.id.fsf_des3_tv);

        book1Author = rootView.findViewById(R.id.fsf_author1_tv);
        book2Author = rootView.findViewById(R.id.fsf_author2_tv);
        book3Author = rootView.findViewById(R.id.fsf_author3_tv);

        // Three entries per array because the layout has three book slots.
        tags1 = new TextView[3];
        tags2 = new TextView[3];
        tags3 = new TextView[3];

        tags1[0] = rootView.findViewById(R.id.fsf_tag1_1_tv);
        tags2[0] = rootView.findViewById(R.id.fsf_tag1_2_tv);
        tags3[0] = rootView.findViewById(R.id.fsf_tag1_3_tv);
        tags1[1] = rootView.findViewById(R.id.fsf_tag2_1_tv);
        tags2[1] = rootView.findViewById(R.id.fsf_tag2_2_tv);
        tags3[1] = rootView.findViewById(R.id.fsf_tag2_3_tv);
        tags1[2] = rootView.findViewById(R.id.fsf_tag3_1_tv);
        tags2[2] = rootView.findViewById(R.id.fsf_tag3_2_tv);
        tags3[2] = rootView.findViewById(R.id.fsf_tag3_3_tv);
    }

    @Override
    void initListeners() {
        titleBar.setOnClickListener(this);
        book1Layout.setOnClickListener(this);
        book2Layout.setOnClickListener(this);
        book3Layout.setOnClickListener(this);
    }

    @Override
    public void loadData() {
    }

    @Override
    void loadDataOnVisible() {

        // The saved list is shown first so the section has content before the request returns; if
        // it is null or holds fewer than three books, updateVisibility hides the whole section.
        books = SettingUtil.getObject("STR_MODEL_LIST_DISCOVERY_FREE");

        title.setText("全本免费");
        updateVisibility();

        if (rootView.getVisibility() == View.VISIBLE) {
            bindBooks();
        }
        // The result comes back through OnGetBookListV2Success or OnGetBookListV2Fail on this
        // fragment, which is registered as the callback before execute.
        task = new KSGetBookListV2Task(getActivity(), BookListV2Type.FULL_FREE, 1, 3, 110);
        task.setCallback(this);
        task.execute();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by comparing ids, so each clickable view needs a distinct id in the
        // layout.
        if (v.getId() == titleBar.getId()) {
            openBookList();
        } else if (v.getId() == book1Layout.getId()) {
            openBook(0);
        } else if (v.getId() == book2Layout.getId()) {
            openBook(1);
        } else if (v.getId() == book3Layout.getId()) {
            openBook(2);
        }
    }

    void openBookList() {
        Intent intent = new Intent(getActivity(), BookListV2Activity.class);
        intent.putExtra("TAG_LIST_TYPE", BookListV2Type.FULL_FREE);
        startActivity(intent);
    }

    void openBook(int index) {
        // An index past the list end is ignored; for example, with two books, tapping the third
        // row does nothing.
        if ((books == null) || (index >= books.size())) return;

        openBookInfo(books.get(index).book_id);
    }

    void updateVisibility() {
        // Three is the number of slots, so a shorter list hides the section instead of leaving
        // slots empty.
        if ((books == null) || (books.size() < 3)) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void OnGetBookListV2Success(int position, BookListV2Type type, List<KSBookBean> bookList) {
        // A short or null result is dropped, and the previously saved list and the current display
        // stay as they are; for example, two books change nothing.
        if ((bookList == null) || (bookList.size() < 3)) return;

        // The list is saved before binding so the next loadDataOnVisible shows it straight away.
        SettingUtil.saveObject("STR_MODEL_LIST_DISCOVERY_FREE", bookList);
        books = bookList;
        updateVisibility();
        bindBooks();
    }

    @Override
    public void OnGetBookListV2Fail(int position, BookListV2Type type) {
    }

    void bindBooks() {
        if (books == null) return;
        // The section is visible only with at least three books, so passing this check makes
        // get(0) to get(2) stay in bounds.
        if (rootView.getVisibility() != View.VISIBLE) return;

        book1Cover.setImageURI(books.get(0).cover_url);
        book2Cover.setImageURI(books.get(1).cover_url);
        book3Cover.setImageURI(books.get(2).cover_url);
        book1Title.setText(books.get(0).book_title);
        book2Title.setText(books.get(1).book_title);
        book3Title.setText(books.get(2).book_title);
        // strip HTML tags and line breaks from the intro
        book1Des.setText(books.get(0).book_intro.replaceAll("\\<.*?>|\\n", ""));
        book2Des.setText(books.get(1).book_intro.replaceAll("\\<.*?>|\\n", ""));
        book3Des.setText(books.get(2).book_intro.replaceAll("\\<.*?>|\\n", ""));
        book1Author.setText(books.get(0).author_name);
        book2Author.setText(books.get(1).author_name);
        book3Author.setText(books.get(2).author_name);
        // Each book shows one tag view per label, up to three; with five labels only the first
        // three appear, and with none all three tag views are hidden.
        for (int i = 0; i < 3; i++) {
            if (books.get(i).plotlabel.size() == 0) {
                tags1[i].setVisibility(View.GONE);
                tags2[i].setVisibility(View.GONE);
                tags3[i].setVisibility(View.GONE);
            } else if (books.get(i).plotlabel.size() == 1) {
                tags1[i].setVisibility(View.VISIBLE);
                tags2[i].setVisibility(View.GONE);
                tags3[i].setVisibility(View.GONE);
                tags1[i].setText(books.get(i).plotlabel.get(0));
            } else if (books.get(i).plotlabel.size() == 2) {
                tags1[i].setVisibility(View.VISIBLE);
                tags2[i].setVisibility(View.VISIBLE);
                tags3[i].setVisibility(View.GONE);
                tags1[i].setText(books.get(i).plotlabel.get(0));
                tags2[i].setText(books.get(i).plotlabel.get(1));
            } else if (books.get(i).plotlabel.size() >= 3) {
                tags1[i].setVisibility(View.VISIBLE);
                tags2[i].setVisibility(View.VISIBLE);
                tags3[i].setVisibility(View.VISIBLE);
                tags1[i].setText(books.get(i).plotlabel.get(0));
                tags2[i].setText(books.get(i).plotlabel.get(1));
                tags3[i].setText(books.get(i).plotlabel.get(2));
            }
        }
    }
}
