/*
 * Shows the user's bookshelf as a grid of books, built from the cached shelf entries in
 * BookShelfDao joined with book details from BookDao. onCreateView wires the views, loads the
 * shelf (online once if a setting flag asks for it, otherwise from cache) and may request a
 * new-user gift notice. onResume then rebuilds the grid and, until one update result has arrived,
 * asks the server for updates to the listed books. Entries are never removed from the cache here;
 * removal stores a negative update_time, and every shelf walk skips such entries.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.MainActivity;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.BookGridAdapter2;
import com.renmelio.ksgb.zwtd.activities.BaseActivity;
import com.renmelio.ksgb.zwtd.activities.KSLoginActivity;
import com.renmelio.ksgb.zwtd.activities.ReadingActivity;
import com.renmelio.ksgb.zwtd.activities.SearchActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.epd.BroadcastSender;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.tasks.KSBookShelfListTask;
import com.renmelio.ksgb.zwtd.tasks.KSDelLocalTxtTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookUpdateTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetSendVipTask;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.renmelio.ksgb.zwtd.views.ObservableScrollView;

import java.util.LinkedList;
import java.util.List;

public class BookShelfFragment extends BaseStatisticsFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, KSBookShelfListTask.KSBookShelfListTaskCallback,
        KSGetBookUpdateTask.KSGetBookUpdateTaskCallback, KSGetSendVipTask.KSGetSendVipTaskCallback {
    ImageButton ib_back;
    TextView tv_title;
    ImageButton ib_search;
    GridView gv_book;
    ObservableScrollView sv;
    ImageView nav_bg;

    BookGridAdapter2 adapter;
    List<KSBookBean> listBook;
    List<KSBookShelfBean> listBookShelf;
    /**
     * Kept so the update request's callback target stays reachable; only created in
     * checkBookUpdates.
     */
    KSGetBookUpdateTask taskGetBookUpdate;

    /**
     * Stays null until OnKSGetBookUpdateSuccess gets a non-null list; refreshBookShelf uses this
     * null to decide whether to check for updates again.
     */
    List<KSBookBean> listUpdateBook;

    /**
     * Only assigned on the online load path, so both shelf-list callbacks check it for null before
     * releasing dialogs.
     */
    BaseActivity mActivity;

    ImageView iv_nobooks;
    TextView tv_notice;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookshelf,container,false);

        ib_back = (ImageButton) v.findViewById(R.id.nav_back);
        tv_title = (TextView) v.findViewById(R.id.nav_title);
        ib_search = (ImageButton) v.findViewById(R.id.nav_search);
        gv_book = (GridView) v.findViewById(R.id.fb_gridview);
        sv = (ObservableScrollView) v.findViewById(R.id.fb_sv);
        nav_bg = (ImageView) v.findViewById(R.id.nav_bg);
        nav_bg.setVisibility(View.VISIBLE);
        iv_nobooks = (ImageView) v.findViewById(R.id.fb_nobook_iv);

        ib_back.setVisibility(View.INVISIBLE);
        tv_title.setVisibility(View.VISIBLE);
        ib_search.setVisibility(View.VISIBLE);

        tv_title.setText("书架");

        tv_notice = (TextView) v.findViewById(R.id.fb_notice_tv);
        tv_notice.setOnClickListener(this);

        gv_book.setFocusable(false);
        gv_book.setOnItemClickListener(this);
        gv_book.setOnItemLongClickListener(this);

        ib_search.setOnClickListener(this);

        // The nav background fades in over the first stretch of scrolling; alpha is scrollY
        // divided by the pixel value from dip2px for 20, so if that value is 40, a scroll of 10
        // gives alpha 0.25 and anything past 40 is fully opaque.
        if (Build.VERSION.SDK_INT >= 23) {
            nav_bg.setAlpha(0.0f);
            sv.setOnScrollChangeListener((v1, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                float distance = KFCommonFuns.dip2px(getActivity(),20);
                if (scrollY > distance)
                    nav_bg.setAlpha(1.0f);
                else nav_bg.setAlpha(scrollY / distance);
            });
        } else {
            // Older platforms lack setOnScrollChangeListener, so the custom scroll view's listener
            // does the same fade.
            sv.setScrollViewListener((scrollView, x, y, oldx, oldy) -> {
                float distance = KFCommonFuns.dip2px(getActivity(),20);
                if (y > distance)
                    nav_bg.setAlpha(1.0f);
                else nav_bg.setAlpha(y / distance);
            });
        }

        loadBookShelf();

        // The gift notice is only fetched when OAuth binding is not disabled and the user is not
        // logged in; otherwise the notice is hidden later by refreshBookList.
        if (!SettingUtil.getBoolean("IS_NO_BINDING_OAUTH", false)) {
            if (!KSApplication.getInstance().isOauthLoggedIn()) {
                fetchSendVipInfo();
            }
        }

        return v;
    }

    void fetchSendVipInfo() {
        KSGetSendVipTask t = new KSGetSendVipTask();
        t.setCallback(this);
        t.execute();
    }

    void loadBookShelf() {
        // When the flag is set, the shelf is downloaded and OnGetBookShelfListSuccess clears the
        // flag, so later loads take the cached branch.
        if (SettingUtil.getBoolean("IS_NEED_DOWNLOAD_BOOKSHELF_ONLINE", false)) {
            try {
                // The cast is wrapped so a host that is not a BaseActivity just skips the progress
                // message instead of failing the load.
                mActivity = (BaseActivity) getActivity();
                if (mActivity != null)
                    mActivity.showMessage("正在更新书架...");
            } catch (Exception ex) {
            }
            KSBookShelfListTask t = new KSBookShelfListTask(KSApplication.getInstance());
            t.setCallback(this);
            t.execute();
        } else {
            // The cached branch passes only non-deleted ids to BookDao.loadBooks; the grid itself
            // is built later by refreshBookList on resume.
            listBookShelf = BookShelfDao.getInstance().getCachedBooks();
            List<String> temp = new LinkedList<>();
            for (KSBookShelfBean b : listBookShelf) {
                if (b.update_time < 0)//已删除的
                    continue;
                temp.add(b.book_id);
            }
            BookDao.getInstance().loadBooks(temp);
        }
    }

    /**
     * Joins the ids of live shelf entries into one comma-separated string; ids starting with "-"
     * are also skipped, so ids "12", "-3", "45" give "12,45". Nothing is sent when no id
     * qualifies.
     */
    void checkBookUpdates() {
        if (listBookShelf == null)
            return;
        String bid = "";
        for (KSBookShelfBean b : listBookShelf) {
            if (b.update_time >= 0 && !b.book_id.startsWith("-"))
                bid += b.book_id + ",";
        }
        // Drops the trailing comma added after the last id.
        if (bid.length() > 0)
            bid = bid.substring(0, bid.length() - 1);
        if (bid.length() > 0) {
            //正在更新书籍
            taskGetBookUpdate = new KSGetBookUpdateTask(getActivity(), bid);
            taskGetBookUpdate.setCallback(this);
            taskGetBookUpdate.execute();
        }
    }

    void refreshBookShelf() {
        //刷新本地书架，尚未获取更新信息时检查书籍更新
        refreshBookList();

        // Checks for updates on every resume until the first successful result sets
        // listUpdateBook.
        if (listUpdateBook == null)
            checkBookUpdates();
    }

    /**
     * Rebuilds listBook from the cached shelf, keeping only entries that are not deleted and whose
     * book BookDao can return; a missing book is only logged, so it silently drops out of the
     * grid.
     */
    public void refreshBookList() {
        if (listBook == null)
            listBook = new LinkedList<>();
        else listBook.clear();
        //从缓存的书架列表中取出书籍信息
        listBookShelf = BookShelfDao.getInstance().getCachedBooks();

        for (KSBookShelfBean b : listBookShelf) {
            if (b.update_time < 0)//已删除的
                continue;
            KSBookBean book = BookDao.getInstance().getBook(b.book_id);
            if (book != null)
                listBook.add(book);
            else Log.d("BookShelfFragment", b.book_id);
        }
        // The adapter is created once with the transparent selector; later refreshes hand it the
        // rebuilt list.
        if (adapter == null) {
            adapter = new BookGridAdapter2(KSApplication.getInstance(), listBook);
            gv_book.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gv_book.setAdapter(adapter);
        } else {
            adapter.setBooks(listBook);
        }

        // Only hides the notice; when neither condition holds its visibility is left to the gift
        // callbacks.
        if (SettingUtil.getBoolean("IS_NO_BINDING_OAUTH", false)) {
            tv_notice.setVisibility(View.GONE);
        } else if (KSApplication.getInstance().isOauthLoggedIn()) {
            tv_notice.setVisibility(View.GONE);
        }

        if (listBook.size() > 0) {
            iv_nobooks.setVisibility(View.GONE);
        } else {
            iv_nobooks.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshBookShelf();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // listBook is non-null whenever the adapter exists, since refreshBookList fills the list
        // before creating the adapter.
        if (adapter != null) {
            listBook.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A position equal to the book count is the extra cell after the last book, so it gets no
        // remove dialog.
        if (position == listBook.size())
            return true;
        showRemoveDialog(listBook.get(position));
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The extra cell after the last book switches MainActivity to tab 1 instead of opening a
        // book.
        if (position == listBook.size()) {
            MainActivity ac = (MainActivity) getActivity();
            ac.selectTab(1);
        } else {
            long time = System.currentTimeMillis();
            // Clicks within 600 ms of the last accepted one are ignored, so a double tap opens the
            // reader only once.
            if (time - lastClickTime < 600) {
            } else {
                lastClickTime = time;
                Intent readIntent = ReadingActivity.createIntent(getActivity(), listBook.get(position).book_id);
                startActivity(readIntent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ib_search.getId()) {
            startActivity(new Intent(getActivity(), SearchActivity.class));
        }else if (v.getId() == tv_notice.getId()) {
            startActivity(new Intent(getActivity(), KSLoginActivity.class));
        }
    }

    /**
     * Confirming marks the book deleted by storing the negated current time as its update_time,
     * starts deletion of its local text, and drops it from the visible list without reloading the
     * shelf.
     */
    private void showRemoveDialog(final KSBookBean book){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View viewRemoveDialog = View.inflate(getActivity(),R.layout.dialog_custom_yesorno, null);
        builder.setView(viewRemoveDialog);
        builder.setCancelable(true);

        Button bt_ok = (Button) viewRemoveDialog.findViewById(R.id.dcy_ok_bt);
        Button bt_cancel = (Button) viewRemoveDialog.findViewById(R.id.dcy_cancel_bt);
        TextView tv_title = (TextView) viewRemoveDialog.findViewById(R.id.dcy_title);

        AlertDialog dialog = builder.show();

        tv_title.setText("确认从书架中移除?");

        bt_ok.setText(getString(R.string.ok));
        bt_cancel.setText(getString(R.string.cancel));

        bt_ok.setOnClickListener(v -> {
            // If the reader currently holds this book, the mark goes through BookCenter's read
            // info, so that saveReadInfo persists it.
            if (BookCenter.getSingleton().getCurrentBookInfo() != null && TextUtils.equals(BookCenter.getSingleton().getCurrentBookInfo().book_id, book.book_id)) {
                BookCenter.getSingleton().getReadInfo().update_time = -System.currentTimeMillis();//加个"-"号，表示书籍已删除
                BookCenter.getSingleton().saveReadInfo();
            } else {
                // Otherwise the shelf entry is marked through the DAO, and a data-changed
                // broadcast is sent.
                KSBookShelfBean b = BookShelfDao.getInstance().findByBookId(book.book_id);
                b.update_time = -System.currentTimeMillis();
                BookShelfDao.getInstance().insertOrUpdate(b);
                BroadcastSender.getInstance().sendBroadcast("com.renmelio.ksgb.zwtd.action.bookdatachanged");
            }
            new KSDelLocalTxtTask(KSApplication.getInstance(), book).execute();
            listBook.remove(book);
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        bt_cancel.setOnClickListener(v -> dialog.dismiss());
    }

    @Override
    public void OnKSGetBookUpdateFail() {

    }

    /**
     * A null result is ignored, leaving listUpdateBook null so the next resume checks again.
     */
    @Override
    public void OnKSGetBookUpdateSuccess(List<KSBookBean> list) {
        if (list == null)
            return;
        listUpdateBook = list;
        if (adapter != null && listBook != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Each downloaded book is stored as a shelf entry stamped with the current time, so none of
     * them count as deleted.
     */
    @Override
    public void OnGetBookShelfListSuccess(List<KSBookBean> list) {
        for (KSBookBean b:list){
            KSBookShelfBean book = new KSBookShelfBean(b.book_id,null,0,System.currentTimeMillis(),b.book_title,"",b.cover_url,0.0f);
            BookShelfDao.getInstance().insertOrUpdate(book);
        }
        ToastMaker.showToastShort("书架更新成功");
        // The grid is rebuilt before the flag is cleared, so it shows the freshly stored entries.
        refreshBookList();
        SettingUtil.setBoolean("IS_NEED_DOWNLOAD_BOOKSHELF_ONLINE", false);
        if (mActivity != null) mActivity.releaseDialogs();
    }

    @Override
    public void OnGetBookShelfListFail() {
        if (mActivity != null) mActivity.releaseDialogs();
    }

    /**
     * Integer.valueOf throws on a non-numeric gold or vipDays, which the catch turns into a hidden
     * notice. A blank message names the user with a fixed default label instead of the message
     * text.
     */
    @Override
    public void OnGetSendVipInfoSuccess(String code, String message, String gold, String vipDays) {
        try {
            int gold_val = Integer.valueOf(gold);
            int vipDays_val = Integer.valueOf(vipDays);
            String name = message.equals("") ? "新用户" : message + "用户";
            // With no gold and no VIP days there is nothing to offer, so the notice is hidden.
            if (gold_val == 0 && vipDays_val == 0) {
                tv_notice.setVisibility(View.GONE);
                return;
            }

            String msg = "";
            // One of three wordings is chosen by which of gold and VIP days is positive; for
            // example 45 VIP days and 100 gold mention "1个月" of VIP plus 100 gold.
            if ((gold_val > 0) && (vipDays_val > 0)) {
                msg = name + "首次登陆，送" + formatVipDuration(vipDays_val) + "VIP和" + gold_val + "金币";
            } else if (vipDays_val > 0 && gold_val == 0) {
                msg = name + "首次登陆，送" + formatVipDuration(vipDays_val) + "VIP";
            } else if (vipDays_val == 0 && gold_val > 0) {
                msg = name + "首次登陆，送" + gold_val + "金币";
            }

            tv_notice.setVisibility(View.VISIBLE);
            tv_notice.setText(msg);
        } catch (Exception ex) {
            tv_notice.setVisibility(View.GONE);
        }
    }

    @Override
    public void OnGetSendVipInfoFail() {
        tv_notice.setVisibility(View.GONE);
    }

    /**
     * Days under 30 are shown as days; from 30 on, integer division gives whole months, so 29
     * gives "29天" and 59 gives "1个月".
     */
    private String formatVipDuration(int vipDays) {
        if (vipDays < 30) {
            return vipDays + "天";
        } else {
            int months = vipDays / 30;
            return months + "个月";
        }
    }
}
