/*
 * Shows a full-height drawer popup from the reader's start edge with two tabs: the book's chapter
 * catalog and its bookmarks. The constructor inflates the layout, then binds views, listeners and
 * data in that order, because initData uses the bound views. The chapter list is kept twice, as
 * chapters and as its mirror reversedChapters, and sortReversed decides which list the adapter
 * shows and which list a clicked position is looked up in. Each time the menu opens, refresh()
 * applies the night-mode colors, finds the current chapter, scrolls the catalog to it, reloads the
 * bookmarks and shows the popup. Chosen chapters and bookmarks go to the ReaderMenuListener.
 */
package com.renmelio.ksgb.zwtd.views.a;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.IdRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.ReadBookmarkAdapter;
import com.renmelio.ksgb.zwtd.adapter.ReadingCatalogAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookmarkBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.BookmarkDao;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.renmelio.ksgb.zwtd.views.SingleLineZoomTextView;

import java.util.LinkedList;
import java.util.List;

/**
 * 阅读页面侧面菜单弹窗
 */

public class LeftMenuPopup extends BasePopup implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        RadioGroup.OnCheckedChangeListener {
    private ReaderMenuListener listener;
    private boolean nightMode;
    private Context context;
    private ReadingCatalogAdapter chapterAdapter;
    private KSChapterBean currentChapter;
    /**
     * Holds the same beans as chapters in reverse order. It must be rebuilt whenever chapters
     * changes, because onItemClick looks up positions in it while sortReversed is set.
     */
    private LinkedList<KSChapterBean> reversedChapters = null;
    /**
     * Stays set across refresh() calls, so a reopened menu keeps the order the user picked.
     */
    private boolean sortReversed = false;

    private ReadBookmarkAdapter bookmarkAdapter;
    private List<KSBookmarkBean> bookmarks = null;

    private RelativeLayout rootLayout;
    private RadioGroup radioGroup;
    private RadioButton catalogRadio, bookmarkRadio;
    private ListView catalogListView, bookmarkListView;
    private SimpleDraweeView coverImage;
    private SingleLineZoomTextView titleView, authorView;
    private ImageButton sortButton;

    private List<KSChapterBean> chapters = null;

    public void setListener(ReaderMenuListener listener) {
        this.listener = listener;
    }

    public LeftMenuPopup(Activity activity, boolean nightMode) {
        super(activity);
        this.nightMode = nightMode;
        this.context = activity;

        View v = LayoutInflater.from(activity).inflate(R.layout.pop_reader_left_page, null);

        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setFocusable(true);
        this.setContentView(v);
        // A fixed 300 dp width, converted to pixels for this device.
        this.setWidth(KFCommonFuns.dip2px(context, 300.0f));
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        bindViews(v);
        this.bindListeners();
        this.initData();
    }

    private void bindViews(View v) {
        rootLayout = (RelativeLayout) v.findViewById(R.id.prlp_rl);
        radioGroup = (RadioGroup) v.findViewById(R.id.prlg_rp);
        catalogRadio = (RadioButton) v.findViewById(R.id.prlg_catalog_rb);
        bookmarkRadio = (RadioButton) v.findViewById(R.id.prlg_bookmark_rb);
        catalogListView = (ListView) v.findViewById(R.id.prlg_catalog_lv);
        bookmarkListView = (ListView) v.findViewById(R.id.prlg_bookmark_lv);
        coverImage = (SimpleDraweeView) v.findViewById(R.id.prlg_book_iv);
        titleView = (SingleLineZoomTextView) v.findViewById(R.id.prlg_title_tv);
        authorView = (SingleLineZoomTextView) v.findViewById(R.id.prlg_author_tv);
        sortButton = (ImageButton) v.findViewById(R.id.prlg_sort_ib);
    }

    private void bindListeners() {
        radioGroup.setOnCheckedChangeListener(this);
        catalogRadio.setOnClickListener(this);
        bookmarkRadio.setOnClickListener(this);
        catalogListView.setOnItemClickListener(this);
        bookmarkListView.setOnItemClickListener(this);
        bookmarkListView.setOnItemLongClickListener(this);
        sortButton.setOnClickListener(this);
    }

    private void initData() {
        // RadioGroup.check only notifies the listener when the checked id changes, so the first
        // tab's selected state is also set here directly.
        radioGroup.getChildAt(0).setSelected(true);
        radioGroup.check(catalogRadio.getId());

        // CATALOG
        chapters = BookCenter.getSingleton().getCurrentChapterListCopy();
        refreshReversedChapters();
        // The adapter starts with no chapters; refresh() or setChapters gives it the list.
        chapterAdapter = new ReadingCatalogAdapter(context, nightMode);
        catalogListView.setAdapter(chapterAdapter);

        // BOOKMARKS
        try {
            bookmarks = BookmarkDao.getInstance().getBookmarks(BookCenter.getSingleton().getCurrentBookInfo().book_id);
        } catch (Exception e) {
            // An empty list stands in when the book info or the DAO fails, so later lookups do not
            // run on a null list.
            bookmarks = new LinkedList<>();
        }
        bookmarkAdapter = new ReadBookmarkAdapter(context);
        bookmarkListView.setAdapter(bookmarkAdapter);

        this.setAnimationStyle(R.style.AnimationLeftFade);

        // OTHERS
        try {
            coverImage.setImageURI(BookCenter.getSingleton().getCurrentBookInfo().cover_url);
            titleView.setText(BookCenter.getSingleton().getCurrentBookInfo().book_title);
            // Builds "author  (status)", where a writing_process ending in "1" gives "完结" and
            // anything else gives "连载中". Any failure in this block is only logged, and the header
            // is left unfilled.
            authorView.setText(String.format("%s  (%s)", BookCenter.getSingleton().getCurrentBookInfo().author_name, BookCenter.getSingleton().getCurrentBookInfo().writing_process.endsWith("1") ? "完结" : "连载中"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ! SHOW MENU
    public void refresh(View parent, String cid, boolean nightMode) {

        // Only a change of mode reaches the adapters. The colors below are applied on every call,
        // because the sort icon also depends on sortReversed.
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;

            bookmarkAdapter.notifyDataSetChanged();
            chapterAdapter.setNightMode(this.nightMode);
            chapterAdapter.notifyDataSetChanged();
        }

        if (nightMode) {
            rootLayout.setBackgroundColor(context.getResources().getColor(R.color.black));
            titleView.setTextColor(context.getResources().getColor(R.color.txt_color_reading_menu));

            if (sortReversed) {
                sortButton.setImageResource(R.drawable.pop_left_sort2_night);
            } else {
                sortButton.setImageResource(R.drawable.pop_left_sort_night);
            }

        } else {
            rootLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            titleView.setTextColor(context.getResources().getColor(R.color.black));
            if (sortReversed) {
                sortButton.setImageResource(R.drawable.pop_left_sort2_day);
            } else {
                sortButton.setImageResource(R.drawable.pop_left_sort_day);
            }

        }

        // An empty cid, or one that matches no chapter, keeps the chapter found last time.
        if (!TextUtils.isEmpty(cid)) {
            for (KSChapterBean bean : chapters) {
                if (bean.content_id.equals(cid)) {
                    currentChapter = bean;
                    break;
                }
            }
        }
        chapterAdapter.setChapters(chapters, currentChapter);
        if (currentChapter != null) {
            int sel;
            // Scrolls so the current chapter sits about six rows below the top: order "20" gives
            // selection 14, and orders below 6 clamp to 0. This is computed from the forward
            // order.
            sel = Integer.valueOf(currentChapter.order) - 6;
            if (sel < 0) {
                sel = 0;
            }
            catalogListView.setSelection(sel);
        }
        // The mirror is rebuilt before it is given to the adapter, in case chapters was replaced
        // since the last open.
        refreshReversedChapters();
        // The forward list set above is replaced with the reversed one when reverse order is on.
        if (sortReversed) {
            chapterAdapter.setChapters(reversedChapters, currentChapter);
        }


        // BOOKMARKS
        try {
            // Bookmarks are read again on each open. If the read fails, the previous list and
            // adapter contents stay.
            bookmarks = BookmarkDao.getInstance().getBookmarks(BookCenter.getSingleton().getCurrentBookInfo().book_id);
            bookmarkAdapter.setBookmarks(bookmarks);
        } catch (Exception e) {
            e.printStackTrace();
        }



        // The popup is shown only after the colors and data are in place.
        show(parent);
    }

    public void show(View parent) {
        beforeShow();
        this.showAtLocation(parent, Gravity.START, 0, 0);
    }

    /**
     * Clears the listener before dismissing, so a popup reopened with refresh() reports no clicks
     * until setListener is called again.
     */
    public void close() {
        listener = null;
        this.dismiss();
    }

    // ! LISTENERS

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // The highlight comes from the selected state, not the checked state, so every tab is
        // cleared before the chosen one is marked.
        for (int i = 0; i < radioGroup.getChildCount(); ++i) {
            radioGroup.getChildAt(i).setSelected(false);
        }
        switch (checkedId) {
            case R.id.prlg_catalog_rb:
                catalogRadio.setSelected(true);
                catalogListView.setVisibility(View.VISIBLE);
                bookmarkListView.setVisibility(View.GONE);
                break;
            case R.id.prlg_bookmark_rb:
                bookmarkRadio.setSelected(true);
                catalogListView.setVisibility(View.GONE);
                bookmarkListView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == sortButton.getId()) {
            // Each press switches the adapter between the two lists and swaps the icon to match
            // the current day or night mode.
            sortReversed = !sortReversed;
            if (sortReversed) {
                chapterAdapter.setChapters(reversedChapters, currentChapter);
                if (nightMode) {
                    sortButton.setImageResource(R.drawable.pop_left_sort2_night);
                } else {
                    sortButton.setImageResource(R.drawable.pop_left_sort2_day);
                }
            } else {
                chapterAdapter.setChapters(chapters, currentChapter);
                if (nightMode) {
                    sortButton.setImageResource(R.drawable.pop_left_sort_night);
                } else {
                    sortButton.setImageResource(R.drawable.pop_left_sort_day);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        try {
            if (parent == catalogListView) {
                if (listener != null) {
                    // The position indexes whichever list is shown: with 100 chapters in reverse
                    // order, position 0 is chapters.get(99).
                    if (!sortReversed) {
                        KSChapterBean bean = chapters.get(pos);
                        listener.onChapterSelected(bean);
                    } else {
                        KSChapterBean bean = reversedChapters.get(pos);
                        listener.onChapterSelected(bean);
                    }

                }
            } else if (parent == bookmarkListView) {
                if (listener != null) {
                    KSBookmarkBean bean = bookmarks.get(pos);
                    listener.onBookmarkSelected(bean);
                }
            }
        } catch (Exception e) {
            // Failures such as a position outside the list are only logged, and no selection is
            // reported.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
        // Returning true consumes the long press, so it does not also fire as an item click.
        confirmDeleteBookmark(bookmarks.get(pos));
        return true;
    }

    private void confirmDeleteBookmark(KSBookmarkBean bean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("");
        builder.setMessage("确认删除该书签?");
        builder.setPositiveButton("确定", (d, w) -> {
            // The bookmark is deleted through BookmarkDao, and the adapter is then given the
            // bookmarks field again.
            BookmarkDao.getInstance().deleteBookmark(bean);
            bookmarkAdapter.setBookmarks(bookmarks);
        });
        builder.setNegativeButton("取消", (d, w) -> {
        });
        builder.show();
    }

    public void setChapters(List<KSChapterBean> chapters) {
        // A null list is ignored, and the current chapters stay.
        if (chapters == null) {
            return;
        }
        try {
            this.chapters = chapters;
            refreshReversedChapters();
            if (currentChapter != null) {
                // Finds the current chapter again by content_id, so the highlight and scroll use
                // the matching bean from the new list.
                for (KSChapterBean bean : this.chapters) {
                    if (bean.content_id.equals(currentChapter.content_id)) {
                        currentChapter = bean;
                        break;
                    }
                }
            }
            chapterAdapter.setChapters(sortReversed ? reversedChapters : chapters, currentChapter);
            if (currentChapter != null) {
                int sel;
                sel = Integer.valueOf(currentChapter.order) - 6;
                if (sel < 0) {
                    sel = 0;
                }
                catalogListView.setSelection(sel);
            }
        } catch (Exception e) {
            // Exceptions here, such as a non-numeric order, are only logged; the adapter may
            // already hold the new list.
            e.printStackTrace();
        }
    }


    private void refreshReversedChapters() {
        // While chapters is null, reversedChapters stays as it was, which may still be null.
        if (chapters == null) {
            return;
        }
        if (reversedChapters == null) {
            reversedChapters = new LinkedList<>();
        } else {
            // The existing list object is cleared and refilled rather than replaced.
            reversedChapters.clear();
        }

        for (KSChapterBean bean : chapters) {
            // addFirst puts each bean in front of the ones before it, so [a, b, c] becomes [c, b,
            // a].
            reversedChapters.addFirst(bean);
        }
    }

    // ! INTERFACE
    public interface ReaderMenuListener {
        /**
         * Receives the bean taken from the list on display, which is the reversed one when reverse
         * order is on.
         */
        void onChapterSelected(KSChapterBean bean);

        /**
         * Receives the bookmark at the clicked position in the bookmarks field.
         */
        void onBookmarkSelected(KSBookmarkBean bean);
    }
}
