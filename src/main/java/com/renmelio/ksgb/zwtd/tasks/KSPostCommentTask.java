/*
 * Posts a book's star rating and review text to the comment endpoint on a background thread, then
 * reports the outcome on the main thread through the optional callback. doInBackground sets
 * isSuccess and onPostExecute reads it afterwards. AsyncTask runs the two in that order, so the
 * flag is settled before the callback fires.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 发表书评
 */
public class KSPostCommentTask extends AsyncTask {
    private static final String TAG = "KSPostCommentTask";
    KSPostCommentTaskCallback callback;
    String bookID;
    int star;
    String content;
    /**
     * Stays false unless the reply parses and carries status code 0, so any caught exception
     * leaves the task reporting failure.
     */
    boolean isSuccess = false;

    public KSPostCommentTask(String bookId, int star, String content) {
        this.bookID = bookId;
        this.star = star;
        this.content = content;
    }

    public void setCallback(KSPostCommentTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/comment/add");
            URLManager.addPublicParams(rp);
            rp.addBodyParameter("book_id", bookID);
            rp.addBodyParameter("star", star + "");
            rp.addBodyParameter("comment_content", content);
            String s = x.http().postSync(rp, String.class);
            // A reply with no code falls back to -1 and counts as failure. A reply missing result
            // or status, or not JSON at all, throws and is caught below.
            isSuccess = new JSONObject(s).getJSONObject("result").getJSONObject("status").optInt("code", -1) == 0;
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (callback != null) {
            if (isSuccess) {
                callback.OnPostCommentSuccess();
            } else {
                callback.OnPostCommentFail();
            }
        }
    }

    public interface KSPostCommentTaskCallback {
        void OnPostCommentSuccess();
        void OnPostCommentFail();
    }
}
