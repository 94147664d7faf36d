/*
 * Keeps one book's info, chapter list and reading position in a process-wide singleton and feeds
 * chapter content to a page reader. setCurrentBook resets the state, detaches callbacks from
 * earlier tasks and starts a chain: book info from cache, then from the server, then the chapter
 * list from cache, then one of three network fetches (full, incremental from an index, or a quick
 * count-based fetch). Fetched chapters are merged into tempChapterList, which then replaces
 * currentChapterList, and they are saved through asynchronous DB tasks. The page view calls
 * onChapterChange, onPageChange and onInterceptChapterChange, which update readInfo and call
 * doLoadData. doLoadData loads the chapter and its neighbours into a ChapterAdapter that it shares
 * with BookCenterReadCallback. Each task callback compares the result's book_id with bookID and
 * drops or only saves results for a book that is no longer current.
 */
package com.renmelio.ksgb.zwtd.utils.bookpage;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.adapter.ChapterAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import com.renmelio.ksgb.zwtd.tasks.GetContentTask;
import com.renmelio.ksgb.zwtd.tasks.KSBaseAsyncTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookInfoTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookMarkTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetContentListForCountTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetContentListTask;
import com.renmelio.ksgb.zwtd.tasks.KSSaveReadInfoTask;
import com.renmelio.ksgb.zwtd.tasks.KSUpdateBookInfoTask;
import com.renmelio.ksgb.zwtd.tasks.KSUpdateChapterListTask;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.reader.OnPageChangeListener;
import com.renmelio.reader.PageLoaderAdapter;

import java.util.LinkedList;
import java.util.List;

public class BookCenter implements OnPageChangeListener {
    private static final String TAG = "BookCenter";
    /**
     * Created on the first call to getSingleton and kept for the life of the process.
     */
    private static BookCenter singleton;
    /**
     * The id whose results are accepted; every asynchronous callback compares the incoming book_id
     * against it.
     */
    private String bookID;
    private BookCenterCallback callback; // 获取数据的回调
    private KSBookBean currentBook; // 当前书籍信息
    private KSBookShelfBean readInfo; // 当前阅读信息
    /**
     * syncChapterList replaces this field with another list object, so a list returned earlier by
     * getCurrentChapterList stops receiving later merges.
     */
    private List<KSChapterBean> currentChapterList = new LinkedList<>(); // 当前书籍章节列表
    /**
     * Staging list: it starts as a copy of the current list, is cut to a start index, gets network
     * chapters appended, and then becomes the current list.
     */
    private List<KSChapterBean> tempChapterList = new LinkedList<>(); // 当前书籍章节列表
    /**
     * Holds the tasks started for the current book so that setCurrentBook can detach all their
     * callbacks when the book changes.
     */
    private List<KSBaseAsyncTask> taskList = new LinkedList<>();
    private Context mContext;

    public void setCallback(BookCenterCallback callback) {
        this.callback = callback;
    }

    private BookCenter() {
        // The application context is used, so the long-lived singleton holds no Activity.
        mContext = KSApplication.getInstance();
    }

    /**
     * Synchronized so that two threads making the first call still create only one instance.
     */
    public static synchronized BookCenter getSingleton() {
        if (singleton == null)
            singleton = new BookCenter();
        return singleton;
    }

    public KSBookBean getCurrentBookInfo() {
        return currentBook;
    }

    public List<KSChapterBean> getCurrentChapterList() {
        return currentChapterList;
    }

    /**
     * Shallow copy: the list object is new, but the chapter beans are the same objects as in
     * currentChapterList.
     */
    public List<KSChapterBean> getCurrentChapterListCopy() {
        List<KSChapterBean> copy = new LinkedList<>();
        copy.addAll(currentChapterList);
        return copy;
    }

    /**
     * Both callbacks are installed before setCurrentBook runs, so the same-book path can replay
     * the cached results to them at once.
     */
    public void setCurrentBook(String bookId, BookCenterCallback callback, BookCenterReadCallback readCallback) {
        this.callback = callback;
        this.mReadCallback = readCallback;
        setCurrentBook(bookId);
    }

    public void setCurrentBook(String bookID) {
        Log.d(TAG, "设置BOOKID [" + bookID + "]");
        // Same id: nothing reloads, and the current book info is replayed (it may still be null if
        // no info has arrived) along with the chapter list when it is non-empty.
        if (this.bookID != null && this.bookID.equals(bookID)) {
            Log.d(TAG, "BOOKID 没有变化");
            if (callback != null) {
                callback.OnBookInfosGetReady(currentBook);
                if (currentChapterList != null && currentChapterList.size() > 0)
                    callback.OnChapterListGetReady(currentChapterList);
            }
        } else {
            this.bookID = bookID;

            // An empty id still overwrites bookID, but readInfo, currentBook and the chapter list
            // of the previous book are left as they are and no task starts.
            if (TextUtils.isEmpty(bookID)) {
                return;
            }
            readInfo = BookShelfDao.getInstance().findByBookId(bookID);
            // The bookmark task is fired without a callback and runs alongside the rest of the
            // loading.
            new KSGetBookMarkTask(bookID).execute();
            if (readInfo == null) {
                readInfo = new KSBookShelfBean();
                readInfo.book_id = bookID;
                readInfo.current_page = 0;
                // saveReadInfo keeps the sign of update_time, so a record created here for a book
                // not on the shelf stays negative on every save.
                readInfo.update_time = -System.currentTimeMillis();
            }
            currentBook = null;
            currentChapterList.clear();

            // cancelCallback only detaches callbacks; results that still arrive are filtered by
            // the book_id checks inside each callback.
            for (KSBaseAsyncTask task : taskList) {
                task.cancelCallback();
            }
            taskList.clear();

            // Starts the chain; everything after this point is driven by task callbacks.
            getBookInfo();
        }
    }

    protected void getBookInfo() {
        KSGetBookInfoTask getBookInfoTask = new KSGetBookInfoTask(mContext, bookID);
        taskList.add(getBookInfoTask);
        getBookInfoTask
                .setCallback(new KSGetBookInfoTask.KSGetBookInfoTaskCallback() {
                    @Override
                    public void onBookInfoGetFromCache(KSBookBean bookBean) {
                        // The cache result only fills currentBook and the title and cover in
                        // readInfo; the chapter list is driven by the server result or by onError.
                        if (!bookBean.book_id.equals(bookID)) { // 预防setCurrentBook中taskList.clear();后还没有cancel掉task.
                            return;
                        }
                        readInfo.book_title = bookBean.book_title;
                        readInfo.cover_url = bookBean.cover_url;
                        currentBook = bookBean;
                        Log.d(TAG, "获取缓存的图书信息 [" + currentBook.book_title + "]" + currentBook.chapter_count);
                        if (callback != null)
                            callback.OnBookInfoFromCache(currentBook);
                    }

                    @Override
                    public void onBookInfoGetFromServer(KSBookBean bookBean) {
                        if (!bookBean.book_id.equals(bookID)) { // 预防setCurrentBook中taskList.clear();后还没有cancel掉task.
                            return;
                        }
                        readInfo.book_title = bookBean.book_title;
                        readInfo.cover_url = bookBean.cover_url;
                        // 0.本地信息是否有更新，有更新则更新
                        boolean hasChapterUpdate = !SettingUtil.getString("UPDATE_BOOK_CHAPTERS"
                                + bookID).equals(bookBean.last_update_info);
                        // The stored last_update_info is written only after a chapter merge, so a
                        // difference means the chapters may have changed; book info is saved when
                        // that happens or when no cached info arrived first.
                        if (hasChapterUpdate || currentBook == null) {
                            Log.d(TAG, "2 push2DB(currentBook);");
                            push2DB(bookBean);
                        }

                        // 1.赋值当前书籍
                        currentBook = bookBean;
                        Log.d(TAG, "获取网络的图书信息 [" + bookBean.book_title + "]" + bookBean.chapter_count);
                        // Next the current list is snapshotted into tempChapterList, and the
                        // chapter list is read cache-only when nothing changed, or cache plus
                        // forced network refresh when it did.
                        if (callback != null)
                            callback.OnBookInfosGetReady(currentBook);

                        // 2.生成TempChapterList
                        makeTempChapterList();

                        // 3.获取章节列表
                        getChapterList(!hasChapterUpdate);
                    }

                    @Override
                    public void onError(boolean isOnline) {
                        // Offline errors do nothing; an online error with book info already cached
                        // falls back to reading the chapter list from cache only.
                        if (isOnline && currentBook != null) {
                            // 用已有的书籍数据从缓存拿到目录列表
                            makeTempChapterList();
                            getChapterList(true);
                        }
                    }
                });
        getBookInfoTask.execute();
    }

    /**
     * 获取章节信息
     *
     * @param isOnlyCache true：仅缓存模式，false：缓存+网络
     */
    private void getChapterList(final boolean isOnlyCache) {
        if (isOnlyCache) {
            Log.d(TAG, "获取章节列表" + currentBook.book_title + "  仅从缓存");
        } else {
            Log.d(TAG, "获取章节列表" + currentBook.book_title + "  缓存+网络");
        }
        // This task is given currentBook with (true, false, 0), and only its cache callback is
        // implemented here; getChapterListFromNet uses (false, true, startIndex) and implements
        // only the net callback.
        KSGetContentListTask getContentListTask = new KSGetContentListTask(mContext,
                currentBook, true, false, 0);
        taskList.add(getContentListTask);
        getContentListTask
                .setListener(new KSGetContentListTask.KSGetContentListTaskCallback() {
                    @Override
                    public void OnGetContentListFromCache(List<KSChapterBean> contentList, KSBookBean book) {
                        if (!book.book_id.equals(bookID)) { // 预防setCurrentBook中taskList.clear();后还没有cancel掉task.
                            return;
                        }
                        // When the cache is empty, the quick network fetch runs whatever
                        // isOnlyCache says.
                        if (contentList == null || contentList.size() == 0) {
                            getChapterListFromNetForQuick();
                            return;
                        }
                        // 获得readinfo里面的contentId
                        if (readInfo.content_id == null
                                || (readInfo.content_id.equals("") && contentList.size() > 0)) {
                            // When no reading position is recorded, it defaults to the first
                            // cached chapter.
                            readInfo.content_id = contentList.get(0).content_id;
                            readInfo.title = contentList.get(0).title;
                        }

                        currentChapterList.clear();
                        currentChapterList.addAll(contentList);
                        // Forced mode shows the cache first and then refetches from index 0, which
                        // replaces the whole list.
                        if (!isOnlyCache) {
                            Log.d(TAG, "强制更新 " + currentBook.book_title);
                            if (callback != null)
                                callback.OnChapterListGetFromCache(currentChapterList);
                            getChapterListFromNet(0);
                        } else {
                            // chapter_count is parsed to an int. With 120 cached and a count of
                            // 120, the cache is final; with 100 cached and 120, the list is
                            // snapshotted and fetching resumes at index 100. is_online "-1" also
                            // treats the cache as complete.
                            if (currentChapterList.size() == Integer
                                    .valueOf(currentBook.chapter_count)
                                    || currentBook.is_online.equals("-1")) { // 缓存的章节数量等于网络上的总数量
                                Log.d(TAG, "无更新章节,直接返回缓存");
                                if (callback != null)
                                    callback.OnChapterListGetReady(currentChapterList);
                            } else { // 有新页面更新的情况下
                                Log.d(TAG, currentChapterList.size() + " infoSize " + currentBook.chapter_count + " tttttt push2DB(currentBook);");
                                // The book info is saved before the incremental fetch so that the
                                // stored count matches the new total.
                                push2DB(currentBook);
                                if (callback != null)
                                    callback.OnChapterListGetFromCache(currentChapterList);
                                Log.d(TAG, "有更新章节,当前章节到" + currentChapterList.size());
                                makeTempChapterList();
                                getChapterListFromNet(tempChapterList.size());
                            }
                        }
                    }

                    @Override
                    public void OnGetContentListFromNet(List<KSChapterBean> chapterList, KSBookBean bookinfo) {
                    }
                });
        getContentListTask.execute();
    }

    /**
     * The count-based task fetches the head of the list and merges it from index 0. If it returns
     * at least 10 chapters for the still-current book, the rest is fetched from that size, so 10
     * returned gives getChapterListFromNet(10). Fewer than 10 are taken as the whole list.
     */
    protected void getChapterListFromNetForQuick() {
        KSGetContentListForCountTask task = new KSGetContentListForCountTask(currentBook);
        taskList.add(task);
        task.setCallback(new KSGetContentListForCountTask.KSGetContentListForCountTaskCallback() {

            @Override
            public void OnGetContentListSuccess(KSBookBean bookinfo, List<KSChapterBean> chapterList) {
                makeChapterListOnlineData(0, chapterList, bookinfo);
                if (bookID.equals(bookinfo.book_id) && chapterList != null && chapterList.size() >= 10) {
                    getChapterListFromNet(chapterList.size());
                }
            }

            @Override
            public void OnGetContentListFail(KSBookBean bookinfo) {
                // A failed quick fetch is reported to the callback; nothing is retried.
                if (callback != null) {
                    callback.OnGetChapterListFail();
                }
            }
        });
        task.execute();
    }

    /**
     * 获取章节列表（网络部分）
     *
     * @param startIndex 起始章节索引
     */
    private void getChapterListFromNet(final int startIndex) {
        // startIndex goes to the task and is used again in makeChapterListOnlineData as the offset
        // where the network chapters are spliced in.
        KSGetContentListTask getContentListTask = new KSGetContentListTask(mContext,
                currentBook, false, true, startIndex);
        taskList.add(getContentListTask);
        getContentListTask
                .setListener(new KSGetContentListTask.KSGetContentListTaskCallback() {
                    @Override
                    public void OnGetContentListFromCache(List<KSChapterBean> chapterList, KSBookBean bookinfo) {
                    }

                    @Override
                    public void OnGetContentListFromNet(List<KSChapterBean> chapterList, KSBookBean bookBean) {
                        makeChapterListOnlineData(startIndex, chapterList, bookBean);
                    }
                });
        getContentListTask.execute();
    }

    /**
     * Merges a network chunk that begins at startIndex into the chapter list, saves it, records
     * the update marker and either reports the list as ready or rereads it from cache.
     */
    private void makeChapterListOnlineData(final int startIndex, List<KSChapterBean> chapterList, KSBookBean bookBean) {
        // An empty or null chunk is reported as a failure, even when it belongs to a book that is
        // no longer current.
        if (chapterList == null || chapterList.size() == 0) {
            if (callback != null)
                callback.OnGetChapterListFail();
            return;
        }
        // A first chunk chapter with order 0 means the chunk starts the book, so it is saved with
        // isANewBook set to true.
        int firstChapterOrder = Integer.valueOf(chapterList.get(0).order);
        // A chunk for a book that is no longer current is still saved to the DB but is not merged
        // into the in-memory lists.
        if (!bookBean.book_id.equals(bookID)) { // 预防setCurrentBook中taskList.clear();后还没有cancel掉task.
            if (firstChapterOrder == 0) {
                push2DB(chapterList, true, bookBean);
            } else {
                push2DB(chapterList);
            }
            return;
        }
        // 获得readinfo里面的contentId
        if (TextUtils.isEmpty(readInfo.content_id)
                && chapterList.size() > 0) {
            // When no reading position is recorded, it defaults to the first chapter of this
            // chunk.
            readInfo.content_id = chapterList.get(0).content_id;
            readInfo.title = chapterList.get(0).title;
        }

        Log.d(TAG, "获得新的章节，起始章节"
                + firstChapterOrder + "   BOOKID("
                + bookID + ")" + bookID);
        // 重新index
        if (startIndex > 0) {
            // If the staged list is shorter than startIndex, it is reloaded from the DB. If it is
            // still too short, a full forced refresh restarts the chain. Example: startIndex 100,
            // temp 80, DB 100, then the first 100 are kept and the chunk is appended.
            if (tempChapterList == null || tempChapterList.size() < startIndex) {
                tempChapterList = ContentDao.getInstance().getAllChapters(bookBean.book_id);
                Log.d(TAG, "章节数据不一致，从数据库获取刷新");
            }
            if (tempChapterList.size() < startIndex) {
                getChapterList(false);
                return;
            }
            // Keeps exactly the first startIndex chapters, so the network chunk that follows
            // replaces everything from that index on.
            tempChapterList = tempChapterList.subList(0, startIndex);
        } else if (tempChapterList != null)// 如果start = 0 表示整本都更新 直接换掉
            tempChapterList.clear();
        else
            tempChapterList = new LinkedList<>();
        tempChapterList.addAll(chapterList);
        // The staged list becomes the current list; both fields now refer to the same object.
        syncChapterList();
        // The whole merged list is saved, not just the new chunk.
        if (firstChapterOrder == 0) {
            push2DB(currentChapterList, true, bookBean);
        } else {
            push2DB(currentChapterList);
        }
        // 记录最后更新信息
        SettingUtil.setString("UPDATE_BOOK_CHAPTERS"
                + bookBean.book_id, bookBean.last_update_info);
        // The marker recorded just above makes the next server info compare equal unless
        // last_update_info changes.
        Log.d(TAG, "完成章节更新，总数" + currentChapterList.size());
        // A chunk that starts at order 0 does not fire the ready callback; instead the list is
        // reread cache-only, and that read fires ready when its size matches chapter_count.
        if (callback != null && firstChapterOrder != 0)
            callback.OnChapterListGetReady(currentChapterList);
        else if (firstChapterOrder == 0) {
            getChapterList(true);
        }

    }

    public KSBookShelfBean getReadInfo() {
        return readInfo;
    }

    /**
     * update_time is refreshed with its sign kept: a positive value gets the current time, and a
     * negative or zero value gets the negated current time.
     */
    public void saveReadInfo() {
        if (readInfo.update_time > 0) {
            readInfo.update_time = System.currentTimeMillis();
        } else {
            readInfo.update_time = -System.currentTimeMillis();
        }
        new KSSaveReadInfoTask(readInfo).execute();
    }

    /**
     * Linear search by content_id; returns null when the id is not in the list.
     */
    public KSChapterBean getChapter(String contentId) {
        KSChapterBean result = null;
        for (KSChapterBean chapter : currentChapterList) {
            if (chapter.content_id.equals(contentId)) {
                result = chapter;
                break;
            }
        }
        return result;
    }

    /**
     * 获取可访问的最后一章
     *
     * @return 可访问的最后一章，没有则为null
     */
    public KSChapterBean getLastChapter() {
        // Stops at the first chapter without access. With chapters 0 to 4 readable, 5 locked and 6
        // free, it returns chapter 4; if the first chapter is locked, it returns null.
        KSChapterBean result = null;
        for (KSChapterBean chapter : currentChapterList) {
            if (hasTheChapterAccess(chapter)) {
                result = chapter;
                continue;
            }
            break;
        }
        return result;
    }

    /**
     * Each push2DB overload only starts an asynchronous task; nothing waits for it to finish.
     */
    private void push2DB(KSBookBean bookBean) {
        new KSUpdateBookInfoTask(bookBean).execute();
    }

    private void push2DB(List<KSChapterBean> chapterBeans) {
        new KSUpdateChapterListTask(chapterBeans).execute();
    }

    /**
     * isANewBook is true when the saved list starts at chapter order 0.
     */
    private void push2DB(List<KSChapterBean> chapterBeans, boolean isANewBook,
                         KSBookBean bookInfo) {
        new KSUpdateChapterListTask(chapterBeans, isANewBook, bookInfo)
                .execute();
    }

    /**
     * 将CurrentChapterList赋值给TempChapterList
     */
    private void makeTempChapterList() {
        // A new list object is made so that edits to the staged list do not touch
        // currentChapterList before syncChapterList.
        tempChapterList = new LinkedList<>();
        tempChapterList.addAll(currentChapterList);
    }

    /**
     * 将TempChapterList赋值给CurrentChapterList(不清空TempChapterList)
     */
    private void syncChapterList() {
        syncChapterList(false);
    }

    /**
     * 将TempChapterList赋值给CurrentChapterList
     *
     * @param isClearTemp 是否清空TempChapterList
     */
    private void syncChapterList(boolean isClearTemp) {
        // Without clearing, both fields share one list, so clearing tempChapterList in the
        // startIndex-0 branch also empties currentChapterList until addAll refills it.
        currentChapterList = tempChapterList;
        if (isClearTemp)
            tempChapterList = null;
    }

    /**
     * Access is granted in three ways: the chapter is bought or free; auto-buy is on for the book
     * and the balance exceeds the price (price 30 with balance 30 is refused, balance 31 is
     * allowed); or the current book's charging_rules is "2" and isVIP is positive.
     */
    public boolean hasTheChapterAccess(KSChapterBean bean) {
        // 若书籍为免费/已购买，该章节为免费/已购买，则允许阅读
        boolean result = bean.is_buy == 1
                || bean.price == 0;
        // 若余额足够(确认购买)，则允许阅读(若该章节为收费章节，且用户余额不足，则不允许用户阅读该章节)
        boolean isAutoBuy = SettingUtil.getBoolean("SETTING_AUTO_BUY_CHAPTER_"
                + bean.book_id);
        // The auto-buy flag is read per book, from a key made of a fixed prefix and the chapter's
        // book_id.
        int accountBalance = SettingUtil.getAccountBalance();
        result = result || isAutoBuy && accountBalance > bean.price;
        // 若书籍允许阅读VIP用户，且VIP有效，则允许阅读
        result = (result || getSingleton().getCurrentBookInfo().charging_rules.equals("2") && SettingUtil
                .isVIP() > 0);

        return result;
    }

    /**
     * Index of the chapter being read; onPageChange uses it for the percent value, and the open
     * methods set it.
     */
    private int currentChapterIndex;

    @Override
    public void onChapterChange(int pos) {
        // The position is clamped to the list, and percent becomes index over size, so chapter 3
        // of 10 gives 0.3.
        if (pos < 0) pos = 0;
        if (pos >= currentChapterList.size()) pos = currentChapterList.size() - 1;
        currentChapterIndex = pos;
        readInfo.percent = (float) (currentChapterIndex) / (float) (currentChapterList.size());

        KSChapterBean bean = currentChapterList.get(pos);
        // For a readable chapter, the position is recorded and the chapter and its neighbours are
        // loaded without being opened (isOpen false).
        if (hasTheChapterAccess(bean)) {
            readInfo.content_id = bean.content_id;
            Log.i(TAG, "onChapterChange()" + pos + "---readInfo.content_id:" + readInfo.content_id);
            doLoadData(bean.content_id, false);
        } else {
            mReadCallback.OnUnHasTheChapterAccess(bean);
        }
    }

    /**
     * The page count of the current chapter, last set by onPageCountChange; 0 keeps onPageChange
     * from dividing by it.
     */
    private int pageCount;

    @Override
    public void onPageCountChange(int count) {
        pageCount = count;
        if (mReadCallback != null) {
            mReadCallback.onPageCountChange(count);
        }
    }

    @Override
    public void onPageChange(int pos) {
        readInfo.current_page = pos;
        if (pageCount > 0) {
            // Percent adds the page fraction within one chapter's share: chapter 3 of 10 on page 5
            // of 20 gives 0.3 + 0.25 / 10 = 0.325.
            readInfo.percent = (float) (currentChapterIndex) / (float) (currentChapterList.size())
                    + (float) (pos) / (float) (pageCount)
                    / (float) (currentChapterList.size());
        }

        if (mReadCallback != null) {
            mReadCallback.onPageChange(pos);
        }
    }

    /**
     * Returns true to block the move when the target chapter, clamped to the list, is locked, and
     * notifies the read callback.
     */
    @Override
    public boolean onInterceptChapterChange(int pos) {
        if (pos < 0) pos = 0;
        else if (pos >= currentChapterList.size()) pos = currentChapterList.size() - 1;
        KSChapterBean bean = currentChapterList.get(pos);
        if (hasTheChapterAccess(bean)) {
            return false;
        } else {
            if (mReadCallback != null)
                mReadCallback.OnUnHasTheChapterAccess(bean);
            return true;
        }
    }

    /**
     * Created on the first chapter load and shared with the reader through setPageAdapter;
     * clearAdapter drops it.
     */
    private ChapterAdapter mReadAdapter;
    private BookCenterReadCallback mReadCallback;

    private void doLoadData(String contentId, boolean isOpen) {
        doLoadData(contentId, isOpen, -1);
    }

    /**
     * An openingPage of -1 resumes the saved page when contentId is the recorded chapter, and
     * otherwise opens at page 0.
     */
    private void doLoadData(String contentId, boolean isOpen, int openingPage) {
        Log.i(TAG, "doLoadData()--contentId:" + contentId + "--isOpen:" + isOpen);
        int index = indexOfChapterList(currentChapterList, contentId);
        Log.i(TAG, "doLoadData()--indexOfChapterList:" + index);
        if (isOpen) {
            // An unloaded chapter is fetched and opened in the fetch callback; a loaded one is
            // opened from the adapter at once.
            if (mReadAdapter == null || !mReadAdapter.isLoaded(index)) {
                Log.i(TAG, "doLoadData()--mReadAdapter:" + mReadAdapter);
                loadChapterContent(currentChapterList.get(index), isOpen, openingPage);
            } else {
                if (mReadAdapter != null) {
                    Log.i(TAG, "doLoadData()--mReadAdapter:" + mReadAdapter);
                    mReadCallback.setPageAdapter(mReadAdapter);
                    if (openingPage > -1) {
                        mReadCallback.openChapter(index, openingPage);
                    } else {
                        mReadCallback.openChapter(index, TextUtils.equals(readInfo.content_id, contentId) ? readInfo.current_page : 0);
                    }
                    readInfo.content_id = contentId;
                    mReadCallback.setChapterDisplay(currentChapterList.get(index).title, index);
                }
            }
        }
        // 预加载前后相邻章节
        if (currentChapterList != null) {
            // The next and previous chapters are preloaded only when in range, not yet loaded and
            // readable; they are never opened, since isOpen is false.
            int index1 = index + 1;
            int index2 = index - 1;
            if (index1 < currentChapterList.size() && (mReadAdapter == null || !mReadAdapter.isLoaded(index1))
                    && hasTheChapterAccess(currentChapterList.get(index1))) {
                loadChapterContent(currentChapterList.get(index1), false, openingPage);
            }
            // This return only skips loading the previous chapter; the next chapter has already
            // been handled.
            if (index2 < 0 || mReadAdapter != null && mReadAdapter.isLoaded(index2))
                return;
            if (hasTheChapterAccess(currentChapterList.get(index2))) {
                loadChapterContent(currentChapterList.get(index2), false, openingPage);
            }
        }
    }

    /**
     * Returns the first index whose content_id matches, or -1.
     */
    private int indexOfChapterList(@NonNull List<KSChapterBean> chapterList, String contentId) {
        for (int i = 0; i < chapterList.size(); i++) {
            if (chapterList.get(i).content_id.equals(contentId)) return i;
        }
        return -1;
    }

    private void loadChapterContent(final KSChapterBean chapterBean, final boolean isOpen, final int openingPage) {
        Log.d(TAG, "loadChapterContent()--chapterBean:" + chapterBean.content_id);
        // Empty content is fetched from the network. On success the content is copied onto the
        // bean and is_buy is set to 1, so later access checks pass for that chapter.
        if (TextUtils.isEmpty(chapterBean.content)) {
            GetContentTask task = new GetContentTask();
            task.setCallback(new GetContentTask.GetContentTaskCallback() {
                @Override
                public void OnGetContentSuccess(String bookId, String contentId, KSChapterBean loadedChapter) {
                    chapterBean.content = loadedChapter.content;
                    // The index is looked up when the fetch completes, against the list as it is
                    // at that moment.
                    int index = indexOfChapterList(currentChapterList, loadedChapter.content_id);
                    if (mReadAdapter == null)
                        mReadAdapter = new ChapterAdapter();
                    mReadAdapter.putChapter(index, loadedChapter);
                    chapterBean.is_buy = 1;
                    if (isOpen && mReadCallback != null) {
                        mReadCallback.setPageAdapter(mReadAdapter);
                        if (openingPage > -1) {
                            mReadCallback.openChapter(index, openingPage);
                        } else {
                            mReadCallback.openChapter(index, chapterBean.content_id.equals(readInfo.content_id) ? readInfo.current_page : 0);
                        }
                        readInfo.content_id = loadedChapter.content_id;
                        Log.i(TAG, "loadChapterContent()--isOpen:" + isOpen + "------callback.openChapter"+index+"---"+loadedChapter.content_id+"-----"+readInfo.content_id+"----"+readInfo.current_page);
                        mReadCallback.setChapterDisplay(loadedChapter.title, index);
                    }
                }

                @Override
                public void OnGetContentFail(String bookId, String contentId) {
                    // A failed fetch only shows a toast; the chapter stays unloaded and is tried
                    // again on the next load.
                    ToastMaker.showToastShort("请检查网络连接是否正常");
                }
            });
            task.execute(chapterBean.book_id, chapterBean.content_id);
        } else {
            // Content already on the bean goes straight into the adapter with no network call.
            int index = indexOfChapterList(currentChapterList,
                    chapterBean.content_id);
            if (mReadAdapter == null)
                mReadAdapter = new ChapterAdapter();
            mReadAdapter.putChapter(index, chapterBean);
            if (isOpen && mReadCallback != null) { // 是指定阅读的章节
                mReadCallback.setPageAdapter(mReadAdapter);
                if (openingPage > -1) {
                    mReadCallback.openChapter(index, openingPage);
                } else {
                    mReadCallback.openChapter(index, chapterBean.content_id.equals(readInfo.content_id) ? readInfo.current_page : 0);
                }
                readInfo.content_id = chapterBean.content_id;
                mReadCallback.setChapterDisplay(chapterBean.title, index);
            }
        }
    }

    /**
     * Drops the adapter and both callbacks. bookID, readInfo and the chapter list stay, so setting
     * the same book again replays them instead of reloading.
     */
    public void clearAdapter() {
        mReadAdapter = null;
        callback = null;
        mReadCallback = null;
    }

    /**
     * Opens the chapter recorded in readInfo at its saved page; an id not in the list opens
     * nothing.
     */
    public void openChpater() {
        KSChapterBean chapterBean = getChapter(readInfo.content_id);
        currentChapterIndex = currentChapterList.indexOf(chapterBean);
        if (chapterBean != null) {
            if (hasTheChapterAccess(chapterBean)) {
                doLoadData(readInfo.content_id, true);
            } else {
                mReadCallback.OnUnHasTheChapterAccess(chapterBean);
            }
        }
    }

    /**
     * Opens by position in the list; prevChpater and nextChapter clamp the position before calling
     * this.
     */
    public void openChpater(int currentPosition, boolean isOpen) {
        KSChapterBean chapterBean = currentChapterList.get(currentPosition);
        this.currentChapterIndex = currentPosition;
        if (hasTheChapterAccess(chapterBean)) {
            doLoadData(chapterBean.content_id, isOpen);
        } else {
            mReadCallback.OnUnHasTheChapterAccess(chapterBean);
        }
    }

    public void openChpater(String content_id) {
        KSChapterBean chapterBean = getChapter(content_id);
        // A chapter not in the list, e.g. before the list has loaded, opens nothing.
        if (chapterBean == null) return;
        // The index is recorded before the access check, so a locked chapter still becomes the
        // current index.
        currentChapterIndex = currentChapterList.indexOf(chapterBean);
        if (hasTheChapterAccess(chapterBean)) {
            doLoadData(content_id, true);
        } else {
            mReadCallback.OnUnHasTheChapterAccess(getChapter(content_id));
        }
    }


    /**
     * Like openChpater(String), but opens at the given bookmark page instead of the saved page.
     */
    public void openBookMarkChpater(String content_id, int page) {
        KSChapterBean chapterBean = getChapter(content_id);
        if (chapterBean == null) return;
        currentChapterIndex = currentChapterList.indexOf(chapterBean);
        if (hasTheChapterAccess(chapterBean)) {
            doLoadData(content_id, true,page);
        } else {
            mReadCallback.OnUnHasTheChapterAccess(getChapter(content_id));
        }
    }

    /**
     * Receives book info and chapter-list results: cache results first, then the Ready calls once
     * the data is final.
     */
    public interface BookCenterCallback {
        void OnBookInfoFromCache(KSBookBean data);

        void OnBookInfosGetReady(KSBookBean data);

        void OnChapterListGetFromCache(List<KSChapterBean> data);

        void OnChapterListGetReady(List<KSChapterBean> data);

        void OnGetChapterListFail();

    }

    /**
     * Implemented by the reader view: it receives the shared adapter, open and title commands,
     * page events and locked-chapter notices.
     */
    public interface BookCenterReadCallback {
        void onPageCountChange(int count);

        void onPageChange(int pos);

        void setPageAdapter(PageLoaderAdapter loaderAdapter);

        void openChapter(int pos, int page);

        void setChapterDisplay(String title, int position);

        void OnUnHasTheChapterAccess(KSChapterBean chapterBean);
    }

    /**
     * If the recorded chapter is not found, the index goes from -1 to -2 and is clamped to 0, so
     * the first chapter opens.
     */
    public void prevChpater() {
        int index = indexOfChapterList(currentChapterList, readInfo.content_id);
        index--;
        if (index < 0) {
            index = 0;
        }
        openChpater(index, true);
    }

    /**
     * If the recorded chapter is not found, the index goes from -1 to 0, so the first chapter
     * opens; at the last chapter it stays there.
     */
    public void nextChapter() {
        int index = indexOfChapterList(currentChapterList, readInfo.content_id);
        index++;
        if (index >= currentChapterList.size()) {
            index = currentChapterList.size() - 1;
        }
        openChpater(index, true);
    }

}
