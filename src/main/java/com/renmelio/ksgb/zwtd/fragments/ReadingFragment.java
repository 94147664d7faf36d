/*
 * Drives the reading screen on top of ReadFragment, with the BookCenter singleton owning the
 * current book, its chapter list and the reading position. initData hands this fragment to
 * BookCenter, which calls back here as book info and chapter lists arrive from cache or network,
 * and when a chapter needs buying. Page-view events feed the progress bars, and bookmarks are
 * toggled through BookmarkDao. Paid chapters go through KSBuyChapterActivity and come back in
 * onActivityResult, where buyPending is cleared. Sharing fetches share text once and caches it in
 * shareInfo. Leaving the reader may first ask whether to add the book to the shelf.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.activities.KSBuyChapterActivity;
import com.renmelio.ksgb.zwtd.activities.KSBuyMoreChapterActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookmarkBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.BookmarkDao;
import com.renmelio.ksgb.zwtd.tasks.KSGetShareInfoTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.renmelio.ksgb.zwtd.utils.center.KSWorkCenter;
import com.renmelio.reader.PageLoaderAdapter;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.List;
import java.util.Objects;

public class ReadingFragment extends ReadFragment implements KSGetShareInfoTask.KSGetShareInfoTaskCallback, BookCenter.BookCenterCallback, BookCenter.BookCenterReadCallback {

    private String bookId;
    /**
     * The argument key includes a trailing space; initData reads it with the identical string, so
     * the two must stay in sync.
     */
    public static ReadingFragment newInstance(String bookId) {
        Bundle args = new Bundle();
        args.putString("ARG_FLIP_BOOK_ID ", bookId);
        ReadingFragment fragment = new ReadingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the buy guard on every start so a new buy screen can open after the user returns.
        buyPending = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        //保存当前的 读到哪儿了？
        BookCenter.getSingleton().saveReadInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Theme and flip style are written to settings on stop; initData applies getThemeIndex()
        // and getFlipStyle() when the next reader opens.
        SettingUtil.setInt("SettingPopup_Theme", getThemeIndex());
        SettingUtil.setInt("SettingPopup_FlipStyle", getFlipStyle());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the page adapter from the singleton when this fragment is destroyed.
        BookCenter.getSingleton().clearAdapter();
    }


    @Override
    void initData() {
        bookId = getArguments().getString("ARG_FLIP_BOOK_ID ");
        // Posting defers setting the current book, flip style and theme until the page view
        // handles its message queue, after initData has returned; this fragment is passed as both
        // BookCenter callbacks.
        pageView.post(() -> {
            BookCenter.getSingleton().setCurrentBook(bookId, this, this);
            setFlipStyle(getFlipStyle());
            applyThemeIndex(getThemeIndex());
        });
    }

    @Override
    public void onPageChange(int nPageIndex) {
        syncProgress(nPageIndex);
    }

    @Override
    public void onPageCountChange(int nCount) {
        updateProgressMax(nCount);
    }

    @Override
    public void setPageAdapter(PageLoaderAdapter adapter) {
        pageView.setAdapter(adapter);
    }

    @Override
    public void openChapter(int chapterIndex, int pageIndex) {
        Log.i("ReadingFragment", "ReadingFragment--------------openChapter");
        pageView.openChapter(chapterIndex, pageIndex);
    }

    @Override
    public void setChapterDisplay(String title, int position) {
        // Only the title is stored, in BookCenter's read info; position is not used here.
        BookCenter.getSingleton().getReadInfo().title = title;
    }


    private void updateProgressMax(int pageCount) {
        // Max is count minus one so progress holds zero-based page indexes, e.g. 12 pages gives a
        // range of 0 to 11.
        progressBar.setMax(pageCount - 1);
        bottomProgressBar.setMax(pageCount - 1);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void OnBookInfosGetReady(KSBookBean book) {
        if (book != null) {
            bookNameText.setText("《" + book.book_title + "》");
        }
    }

    @Override
    public void OnChapterListGetReady(List<KSChapterBean> chapters) {
        // A non-empty fresh list reopens the current chapter and refreshes the catalog dialog if
        // one exists; an empty or null list is ignored.
        if (chapters != null && chapters.size() > 0) {
            BookCenter.getSingleton().openChpater();
            if (catalogDialog != null) catalogDialog.setChapters(chapters);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void OnBookInfoFromCache(KSBookBean book) {
        if (book != null) {
            bookNameText.setText("《" + book.book_title + "》");
        }
    }

    @Override
    public void OnChapterListGetFromCache(List<KSChapterBean> chapters) {
        // The cached list reopens the chapter but does not touch the catalog dialog.
        if (chapters != null && chapters.size() > 0) {
            BookCenter.getSingleton().openChpater();
        }
    }

    @Override
    public void OnGetChapterListFail() {
        ToastMaker.showToastShort(R.string.error_net);
        // After a network failure the reader closes only when no chapter list is loaded at all;
        // with a cached list, reading continues. A detached fragment makes requireNonNull throw,
        // which is caught.
        if (BookCenter.getSingleton().getCurrentChapterList() == null || BookCenter.getSingleton().getCurrentChapterList().size() <= 0) {
            try {
                Objects.requireNonNull(getActivity()).finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnUnHasTheChapterAccess(KSChapterBean chapterNeedBuy) {
        openBuyChapter(chapterNeedBuy);
    }


    @Override
    public void nextChapter() {
        BookCenter.getSingleton().nextChapter();
    }

    @Override
    public void previousChapter() {
        BookCenter.getSingleton().prevChpater();
    }

    public void resumePageView() {
        pageView.resume();
    }

    public void pausePageView() {
        pageView.pause();
    }

    KSGetShareInfoTask shareTask;
    boolean buyPending = false;

    @Override
    void shareBook() {
        if (shareInfo == null || shareInfo.equals("")) {
            shareTask = new KSGetShareInfoTask(bookId);
            shareTask.setCallback(this);
            shareTask.execute();
        } else {
            openShareAction(shareInfo);
        }
    }

    @Override
    void downloadMore() {
        startActivity(new Intent(getActivity(), KSBuyMoreChapterActivity.class));
    }

    @Override
    void showBookInfo() {
        openBookInfo(bookId);
    }

    @Override
    void addBookmark() {
        KSBookmarkBean alreadyMark = null;
        // The tag is set by onMoreMenuOpened: a bookmark object means the current page is already
        // marked, so this call deletes it; no tag means it adds one.
        if (addBookmarkText.getTag() != null) {
            alreadyMark = (KSBookmarkBean) addBookmarkText.getTag();
        }
        if (alreadyMark == null) {
            // Without read info there is no position to mark, so nothing is added.
            if (BookCenter.getSingleton().getReadInfo() == null) return;
            KSBookmarkBean bookmarkBean = new KSBookmarkBean();
            bookmarkBean.book_id = BookCenter.getSingleton().getReadInfo().book_id;
            bookmarkBean.content_id = BookCenter.getSingleton().getReadInfo().content_id;
            bookmarkBean.current_page = BookCenter.getSingleton().getReadInfo().current_page;
            bookmarkBean.description = pageView.getDes();
            bookmarkBean.update_time = System.currentTimeMillis();
            BookmarkDao.getInstance().insertBookmark(bookmarkBean);
            ToastMaker.showToastShort("书签添加成功");
            // Reloads this book's bookmarks after the insert.
            BookmarkDao.getInstance().loadBookmarks(bookId, true);
        } else {
            BookmarkDao.getInstance().deleteBookmark(alreadyMark);
            ToastMaker.showToastShort("书签删除成功");
        }
    }

    @Override
    void onMoreMenuOpened() {
        List<KSBookmarkBean> bookmarkBeans = BookmarkDao.getInstance().getBookmarks(bookId);
        KSBookmarkBean alreadyMark = null;
        // Takes the first bookmark whose chapter id and page both match the current read position;
        // chapter alone is not enough.
        for (KSBookmarkBean b : bookmarkBeans) {
            if (b.content_id.equals(BookCenter.getSingleton().getReadInfo().content_id) && BookCenter.getSingleton().getReadInfo().current_page == b.current_page) {
                alreadyMark = b;
                break;
            }
        }
        if (alreadyMark != null) {
            addBookmarkText.setText("删除书签");
            addBookmarkText.setTag(alreadyMark);
        } else {
            addBookmarkText.setText("加入书签");
            addBookmarkText.setTag(null);
        }
    }

    public void openBuyChapter(KSChapterBean chapterNeedBuy) {
        // Guards against opening several buy screens when access-denied callbacks arrive more than
        // once; onStart and onActivityResult reset it.
        if (buyPending) return;
        buyPending = true;
        Intent intent = new Intent(getActivity(), KSBuyChapterActivity.class);
        intent.putExtra("TAG_CONTENT_ID", chapterNeedBuy.content_id);
        intent.putExtra("TAG_FROM_PAGE", "ReadingFragment");
        intent.putExtra("TAG_isNight", isNightTheme());
        // Request code 1901 starts the buy screen; the handler below branches on the returned
        // result code, checking for the same value 1901.
        startActivityForResult(intent, 1901);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1901) {//购买章节
            buyPending = false;
            int buyResult = data.getIntExtra("TAG_BUY_RESULT", 0);
            String content_id = data.getStringExtra("TAG_CONTENT_ID");
            // On cancel, the current chapter is reopened if it is already accessible; otherwise
            // BookCenter's last chapter is opened instead.
            if (buyResult == 0) {//取消购买
                if (BookCenter.getSingleton().hasTheChapterAccess(BookCenter.getSingleton().getChapter(BookCenter.getSingleton().getReadInfo().content_id))) {
                    BookCenter.getSingleton().openChpater();
                } else {
                    BookCenter.getSingleton().openChpater(BookCenter.getSingleton().getLastChapter().content_id);
                }
            } else {//购买成功
                // On success, the bought chapter opens and the catalog is hidden if it was
                // showing.
                BookCenter.getSingleton().openChpater(content_id);
                hideCatalogIfShowing();
            }
        }
    }

    @Override
    public void finishReading() {
        // A negative update_time on the read info triggers the add-to-shelf prompt; any other
        // value closes the activity directly.
        if (BookCenter.getSingleton().getReadInfo().update_time < 0) {
            showAddToShelfDialog();
        } else getActivity().finish();
    }

    private void showAddToShelfDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = View.inflate(getActivity(), R.layout.dialog_custom_yesorno, null);
        builder.setView(v);
        builder.setCancelable(true);

        Button okButton = v.findViewById(R.id.dcy_ok_bt);
        Button cancelButton = v.findViewById(R.id.dcy_cancel_bt);
        TextView title = v.findViewById(R.id.dcy_title);

        // The dialog is shown before its texts and listeners are set, so the catch below can
        // dismiss it if setup fails.
        AlertDialog dialog = builder.show();


        // If building the prompt throws, for example without current book info, the dialog is
        // dismissed and the reader closes without asking.
        try {
            title.setText("是否将 " + BookCenter.getSingleton().getCurrentBookInfo().book_title + " 加入书架?");
            okButton.setText(getString(R.string.ok));
            cancelButton.setText(getString(R.string.cancel));
            okButton.setOnClickListener(clicked -> {
                KSWorkCenter.getSingleton().add2BookShelf(bookId);
                // Setting update_time to now means a later finishReading on the same read info
                // skips the prompt.
                BookCenter.getSingleton().getReadInfo().update_time = System.currentTimeMillis();
                dialog.dismiss();
                getActivity().finish();
            });
            cancelButton.setOnClickListener(clicked -> {
                dialog.dismiss();
                getActivity().finish();
            });
        } catch (Exception e) {
            if (dialog != null) {
                dialog.dismiss();
            }
            getActivity().finish();
        }
    }

    @Override
    public void OnKSGetShareInfoSuccess(String tryReadContent) {
        // Caching the fetched text makes later shareBook calls skip the network task.
        shareInfo = tryReadContent;
        openShareAction(shareInfo);
    }

    @Override
    public void OnKSGetShareInfoFail() {
        ToastMaker.showToastShort(R.string.error_net);
    }

    /**
     * Null or empty until the first successful share-info fetch.
     */
    String shareInfo = null;

    private void openShareAction(String content) {
        KSBookBean bookBean = BookCenter.getSingleton().getCurrentBookInfo();
        // The share string becomes the shared web link, with the current book's title, cover
        // thumbnail and intro attached.
        UMWeb web = new UMWeb(content);
        web.setTitle(bookBean.book_title);//标题
        UMImage image = new UMImage(getActivity(), bookBean.cover_url);
        // The cover thumbnail is scaled and JPEG-compressed before sharing.
        image.compressStyle = UMImage.CompressStyle.SCALE;
        image.compressFormat = Bitmap.CompressFormat.JPEG;
        web.setThumb(image);
        web.setDescription(bookBean.book_intro);//描述
        new ShareAction(getActivity()).withMedia(web)
                //单独平台分享
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        // Each share outcome (success, error, cancel) shows its own toast; start
                        // does nothing.
                        ToastMaker.showToastShort(getString(R.string.share_success));
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Log.i("fy", "分享失败：" + throwable.getMessage());
                        ToastMaker.showToastShort(getString(R.string.share_fail));
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        ToastMaker.showToastShort(getString(R.string.share_cancel));
                    }
                }).open();
    }

}
