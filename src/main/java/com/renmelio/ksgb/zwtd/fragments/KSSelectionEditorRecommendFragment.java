/*
 * Fills a six-book section built from views inherited from FeatureSectionFragment. Slots 1–3 show
 * a cover and title; slots 4–6 also show intro, author and up to three plot tags.
 * loadDataOnVisible paints the list cached under "STR_SELECTION_CHIEF_BOOKS", then starts a
 * KSGetBookModuleListV2Task. Its OnGetBookModuleV2ListFinish callback replaces chiefBooks,
 * rewrites the cache and repaints. The root stays hidden until chiefBooks holds six or more books,
 * and a new request or onDestroy cancels the previous task's callback.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.Intent;
import android.view.View;

import com.renmelio.ksgb.zwtd.activities.BookListV2Activity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookModuleListV2Task;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import java.util.List;

// 发现页精选里的主编推荐频道
public class KSSelectionEditorRecommendFragment extends FeatureSectionFragment implements KSGetBookModuleListV2Task.KSGetBookModuleListV2TaskCallback {
    /**
     * Current list behind painting and onBookClick. Null until loadDataOnVisible reads the cache.
     */
    List<KSBookBean> chiefBooks;
    KSGetBookModuleListV2Task chiefTask;
    @Override
    void loadDataOnVisible() {
        chiefBooks = SettingUtil.getObject("STR_SELECTION_CHIEF_BOOKS");
        // bindBooks fills only the slots the list reaches, so it can run before refreshVisibility
        // decides whether the root shows.
        bindBooks();
        refreshVisibility();

        titleView.setText("主编推荐");
        desView.setText("精选畅销小说");

        // A request still pending from an earlier call no longer reports here.
        if (chiefTask != null) chiefTask.cancelCallback();
        // Results come back through OnGetBookModuleV2ListFinish or OnGetBookModuleV2ListError,
        // with this fragment as callback.
        chiefTask = new KSGetBookModuleListV2Task(getActivity(), KSGetBookModuleListV2Task.BookModuleListTypeV2.Chief_Recommend, 0);
        chiefTask.setCallback(this);
        chiefTask.execute();
    }

    @Override
    public void loadData() {
        // For example, a cached list of four books triggers a full reload, while six or more keeps
        // what is shown and sends no request.
        if (chiefBooks == null || chiefBooks.size() < 6) { // 数据不足时才重新拉取
            loadDataOnVisible();
        }
    }

    @Override
    void onBookClick(int index) {
        // Guards slots the list doesn't reach; for example, index 5 on a five-book list returns
        // without opening anything.
        if (index >= chiefBooks.size()) {
            return;
        }

        openBookInfo(chiefBooks.get(index).book_id);
    }

    @Override
    void onTitleBarClick() {
        Intent intent = new Intent(getActivity(), BookListV2Activity.class);
        intent.putExtra("TAG_LIST_TYPE", BookListV2Type.CHIEF_PUSH);

        startActivity(intent);
    }

    @Override
    public void OnGetBookModuleV2ListFinish(int tid, List<KSBookBean> books) {
        // A null list is treated as failure. The previous chiefBooks and cache stay, and
        // visibility is recomputed from them.
        if (books == null) { // 出错
            refreshVisibility();
            return;
        }

        this.chiefBooks = books;
        // Saved whatever its size, so the next loadDataOnVisible starts from this list even if
        // fewer than six books came back.
        SettingUtil.saveObject("STR_SELECTION_CHIEF_BOOKS", this.chiefBooks);

        refreshVisibility();
        bindBooks();
    }

    @Override
    public void OnGetBookModuleV2ListError(int tid) {
        refreshVisibility();
    }

    @Override
    public void onDestroy() {
        // Detaches the pending request so a late result can't reach the views of a destroyed
        // fragment.
        if (chiefTask != null) {
            chiefTask.cancelCallback();
            chiefTask = null;
        }

        super.onDestroy();
    }

    void refreshVisibility() {
        if (chiefBooks == null || chiefBooks.size() < 6) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A slot is filled only if the list reaches it; slots past the end keep their old content.
     * Below six books refreshVisibility hides the whole root anyway.
     */
    void bindBooks() {
        if (chiefBooks == null) {
            return;
        }

        int size = chiefBooks.size();
        if (size > 0) {
            KSBookBean book = chiefBooks.get(0);

            title1.setText(book.book_title);
            book1Cover.setImageURI(book.cover_url);
        }

        if (size > 1) {
            KSBookBean book = chiefBooks.get(1);

            title2.setText(book.book_title);
            book2Cover.setImageURI(book.cover_url);
        }

        if (size > 2) {
            KSBookBean book = chiefBooks.get(2);

            title3.setText(book.book_title);
            book3Cover.setImageURI(book.cover_url);
        }

        if (size > 3) {
            KSBookBean book = chiefBooks.get(3);

            title4.setText(book.book_title);
            book4Cover.setImageURI(book.cover_url);

            des4.setText(book.book_intro);
            author4.setText(book.author_name);

            // The number of tags shown is the label count capped at three. Two labels show tag4_1
            // and tag4_2 and hide tag4_3; a fourth label is never shown.
            if (book.plotlabel == null || book.plotlabel.size() == 0) {
                tag4_1.setVisibility(View.GONE);
                tag4_2.setVisibility(View.GONE);
                tag4_3.setVisibility(View.GONE);
            } else if (book.plotlabel.size() == 1) {
                tag4_1.setVisibility(View.VISIBLE);
                tag4_2.setVisibility(View.GONE);
                tag4_3.setVisibility(View.GONE);

                tag4_1.setText(book.plotlabel.get(0));
            } else if (book.plotlabel.size() == 2) {
                tag4_1.setVisibility(View.VISIBLE);
                tag4_2.setVisibility(View.VISIBLE);
                tag4_3.setVisibility(View.GONE);

                tag4_1.setText(book.plotlabel.get(0));
                tag4_2.setText(book.plotlabel.get(1));
            } else if (book.plotlabel.size() >= 3) {
                tag4_1.setVisibility(View.VISIBLE);
                tag4_2.setVisibility(View.VISIBLE);
                tag4_3.setVisibility(View.VISIBLE);

                tag4_1.setText(book.plotlabel.get(0));
                tag4_2.setText(book.plotlabel.get(1));
                tag4_3.setText(book.plotlabel.get(2));
            }
        }

        // Slots 5 and 6 repeat slot 4's intro, author and tag rules on their own views.
        if (size > 4) {
            KSBookBean book = chiefBooks.get(4);

            title5.setText(book.book_title);
            book5Cover.setImageURI(book.cover_url);
            des5.setText(book.book_intro);
            author5.setText(book.author_name);

            if (book.plotlabel == null || book.plotlabel.size() == 0) {
                tag5_1.setVisibility(View.GONE);
                tag5_2.setVisibility(View.GONE);
                tag5_3.setVisibility(View.GONE);
            } else if (book.plotlabel.size() == 1) {
                tag5_1.setVisibility(View.VISIBLE);
                tag5_2.setVisibility(View.GONE);
                tag5_3.setVisibility(View.GONE);

                tag5_1.setText(book.plotlabel.get(0));
            } else if (book.plotlabel.size() == 2) {
                tag5_1.setVisibility(View.VISIBLE);
                tag5_2.setVisibility(View.VISIBLE);
                tag5_3.setVisibility(View.GONE);

                tag5_1.setText(book.plotlabel.get(0));
                tag5_2.setText(book.plotlabel.get(1));
            } else if (book.plotlabel.size() >= 3) {
                tag5_1.setVisibility(View.VISIBLE);
                tag5_2.setVisibility(View.VISIBLE);
                tag5_3.setVisibility(View.VISIBLE);

                tag5_1.setText(book.plotlabel.get(0));
                tag5_2.setText(book.plotlabel.get(1));
                tag5_3.setText(book.plotlabel.get(2));
            }
        }

        if (size > 5) {
            KSBookBean book = chiefBooks.get(5);

            title6.setText(book.book_title);
            book6Cover.setImageURI(book.cover_url);
            des6.setText(book.book_intro);
            author6.setText(book.author_name);

            if (book.plotlabel == null || book.plotlabel.size() == 0) {
                tag6_1.setVisibility(View.GONE);
                tag6_2.setVisibility(View.GONE);
                tag6_3.setVisibility(View.GONE);
            } else if (book.plotlabel.size() == 1) {
                tag6_1.setVisibility(View.VISIBLE);
                tag6_2.setVisibility(View.GONE);
                tag6_3.setVisibility(View.GONE);

                tag6_1.setText(book.plotlabel.get(0));
            } else if (book.plotlabel.size() == 2) {
                tag6_1.setVisibility(View.VISIBLE);
                tag6_2.setVisibility(View.VISIBLE);
                tag6_3.setVisibility(View.GONE);

                tag6_1.setText(book.plotlabel.get(0));
                tag6_2.setText(book.plotlabel.get(1));
            } else if (book.plotlabel.size() >= 3) {
                tag6_1.setVisibility(View.VISIBLE);
                tag6_2.setVisibility(View.VISIBLE);
                tag6_3.setVisibility(View.VISIBLE);

                tag6_1.setText(book.plotlabel.get(0));
                tag6_2.setText(book.plotlabel.get(1));
                tag6_3.setText(book.plotlabel.get(2));
            }
        }
    }
}
