/*
 * Sends a like for one comment as a fire-and-forget POST on a background thread. The reply is
 * thrown away and errors are only logged, so the caller never hears whether it counted.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 点赞评论, 不回调
 */
public class KSZanCommentTask extends AsyncTask {
    private static final String TAG = "KSZanCommentTask";
    String commentID;

    public KSZanCommentTask(String commentId) {
        commentID = commentId;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/comment/zan");
            URLManager.addPublicParams(rp);
            rp.addBodyParameter("comment_id", commentID);
            // The returned body is not read; a failure just lands in the log.
            x.http().postSync(rp, String.class);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
