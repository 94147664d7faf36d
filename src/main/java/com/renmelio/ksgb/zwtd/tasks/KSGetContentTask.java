/*
 * Downloads one chapter through the GetContentTask base, using the book and chapter ids fixed at
 * construction, and reports the chapter or a failure to the callback together with the pro flag.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.renmelio.ksgb.zwtd.bean.KSChapterBean;

/**
 * GetContentTask for a given book and chapter, run with execute(). Every run ends in success or
 * fail, so the download queue always moves on.
 */
public class KSGetContentTask extends GetContentTask {
    private Context mContext;
    KSGetContentTaskCallback callback;
    int isPro;

    public KSGetContentTask(Context context, String bookId, String contentId, boolean pro) {
        mContext = context;
        bookID = bookId;
        contentID = contentId;
        // Stored as 1 or 0 and handed back unchanged in both the success and the fail callbacks.
        isPro = pro ? 1 : 0;
    }

    public void setCallback(KSGetContentTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected KSChapterBean doInBackground(String... params) {
        // Any arguments passed to execute are ignored; the stored ids are used every time.
        return super.doInBackground(bookID, contentID);
    }

    @Override
    protected void onPostExecute(KSChapterBean result) {
        if (callback != null) {
            // A chapter with null or empty content counts as a failure and is reported with error
            // code -1.
            if (result != null && !TextUtils.isEmpty(result.content)) {
                callback.OnGetContentSuccess(bookID, contentID, result, isPro);
            } else {
                callback.OnGetContentFail(-1, bookID, contentID, isPro);
            }
        }
    }

    public interface KSGetContentTaskCallback {
        void OnGetContentFromCache(String bookId, String contentId, KSChapterBean bean, int isPro);
        void OnGetContentSuccess(String bookId, String contentId, KSChapterBean bean, int isPro);
        void OnGetContentFail(int errorCode, String bookId, String contentId, int isPro);
    }
}
