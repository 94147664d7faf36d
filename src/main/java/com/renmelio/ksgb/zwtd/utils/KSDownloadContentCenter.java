/*
 * Keeps a saved queue of chapter downloads and fetches them one at a time. Callers add (content,
 * book) pairs, and each new pair is saved through SettingUtil and starts the queue if it is idle.
 * startDownload runs a KSGetContentTask for the first entry, with this object as its callback. On
 * success or failure the entry is removed, the list is saved, TAG_BROADCAST_FINISH is broadcast
 * with both ids, and the next entry starts. The singleton reloads the saved queue when it is first
 * built and resumes there if inspectNet passes.
 */
package com.renmelio.ksgb.zwtd.utils;

import android.content.Intent;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.reader.model.KSDownInfo;
import com.renmelio.ksgb.zwtd.tasks.KSGetContentTask;

import java.util.ArrayList;
import java.util.List;

public class KSDownloadContentCenter implements KSGetContentTask.KSGetContentTaskCallback {

    private static KSDownloadContentCenter singleton = null;

    private static final String TAG_DOWN_CONTENT_LIST = "TAG_DOWN_CONTENT_LIST_V2";
    private static final String TAG = "KSDownloadContentCenter";
    List<KSDownInfo> downList = null;
    /**
     * Static busy flag that lets this class run only one task at a time; only the two result
     * callbacks clear it.
     */
    private static boolean isDownloading = false;

    private KSDownloadContentCenter() {
        // Null when nothing has been saved yet, so the empty list below is used instead.
        downList = SettingUtil.getObject(TAG_DOWN_CONTENT_LIST);

        if (downList == null) {
            downList = new ArrayList<KSDownInfo>();
        }

        //检测是否有网络
        if (inspectNet()) {
            startDownload();
        }
    }

    public void startDownload() {
        if (isDownloading) {//如果正在下载
            return;
        }

        //如果下载列表有内容，开始下载
        if (downList != null && downList.size() > 0) {
            // The first entry is the one fetched, and it stays queued until a callback removes it,
            // so adding the same pair again meanwhile is caught by getTask.
            KSDownInfo downInfo = downList.get(0);
            KSGetContentTask getContentTask = new KSGetContentTask(KSApplication.getInstance(), downInfo.bookID, downInfo.contentID, false);
            getContentTask.setCallback(this);
            getContentTask.execute();
            isDownloading = true;
        } else {
            isDownloading = false;
        }
    }

    /**
     * Built lazily without locking; the first call loads the saved queue and may start a download.
     */
    public static KSDownloadContentCenter getSingleton() {
        if (singleton == null) {
            singleton = new KSDownloadContentCenter();
        }
        return singleton;
    }

    public static final String TAG_BROADCAST_FINISH = "TAG_BROADCAST_FINISH";
    public static final String TAG_INTENT_BOOK_ID = "TAG_INTENT_BOOK_ID";
    public static final String TAG_INTENT_CONTENT_ID = "TAG_INTENT_CONTENT_ID";

    /**
     * Linear search that must match both ids; an exception during the scan gives null, as if the
     * pair were not queued.
     */
    private KSDownInfo getTask(String contentId, String bookId) {
        try {
            for (int i = 0; i < downList.size(); i++) {
                KSDownInfo task = downList.get(i);
                if (task.contentID.equals(contentId) && task.bookID.equals(bookId)) {
                    return task;
                }
            }
        } catch (Exception ex) {
            return null;
        }


        return null;
    }

    public void addDownloadTask(String contentId, String bookId) {
        KSDownInfo task = getTask(contentId, bookId);
        if (task == null) {
            KSDownInfo downInfo = new KSDownInfo();
            downInfo.bookID = bookId;
            downInfo.contentID = contentId;
            // Added at the end and saved before starting, so the queue survives a restart.
            downList.add(downInfo);
            SettingUtil.saveObject(TAG_DOWN_CONTENT_LIST, downList);
            startDownload();
        }
    }

    @Override
    public void OnGetContentFromCache(String bookId, String chapterId, KSChapterBean bean, int isPro) {

    }

    @Override
    public void OnGetContentSuccess(String bookId, String chapterId, KSChapterBean bean, int isPro) {
        //从下载任务中取出来
        KSDownInfo task = getTask(chapterId, bookId);
        if (task != null) {
            downList.remove(task);
        }
        SettingUtil.saveObject(TAG_DOWN_CONTENT_LIST, downList);
        //发送广播
        Intent intent = new Intent();
        intent.setAction(TAG_BROADCAST_FINISH);
        intent.putExtra(TAG_INTENT_BOOK_ID, bookId);
        intent.putExtra(TAG_INTENT_CONTENT_ID, chapterId);
        KSApplication.getInstance().sendBroadcast(intent);


        isDownloading = false;
        startDownload();
    }

    @Override
    public void OnGetContentFail(int errorCode, String bookId, String chapterId, int isPro) {
        // A failed entry is dropped, not retried, and the broadcast is the same as on success, so
        // receivers cannot tell the two apart from the intent.
        ToastMaker.showToastShort("下载失败");
        //从下载任务中取出来
        KSDownInfo task = getTask(chapterId, bookId);
        if (task != null) {
            downList.remove(task);
        }
        SettingUtil.saveObject(TAG_DOWN_CONTENT_LIST, downList);
        //发送广播
        Intent intent = new Intent();
        intent.setAction(TAG_BROADCAST_FINISH);
        intent.putExtra(TAG_INTENT_BOOK_ID, bookId);
        intent.putExtra(TAG_INTENT_CONTENT_ID, chapterId);
        KSApplication.getInstance().sendBroadcast(intent);

        isDownloading = false;
        startDownload();
    }

    public boolean inspectNet() {
        // Any state of zero or more counts as connected; only negative values return false.
        if (NetUtil.getNetWorkState(KSApplication.getInstance()) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Includes the entry now downloading, keeps queue order, and returns an empty list when the
     * book has nothing queued.
     */
    public List<String> getDownloadContents(String bookId) {
        List<String> results = new ArrayList<>();
        for (int i = 0; i < downList.size(); i++) {
            KSDownInfo downInfo = downList.get(i);
            if (downInfo.bookID.equals(bookId)) {
                results.add(downInfo.contentID);
            }
        }
        return results;
    }
}
