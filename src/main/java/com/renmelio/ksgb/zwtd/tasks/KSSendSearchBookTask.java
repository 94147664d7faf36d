/*
 * Tells the server which book a search led to, as a fire-and-forget POST on a background thread.
 * The reply is discarded and failures are only logged, so callers learn nothing of the outcome.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 记录一次搜索点击, 不回调
 */
public class KSSendSearchBookTask extends AsyncTask {
    private static final String TAG = "KSSendSearchBookTask";
    String bookID;

    public KSSendSearchBookTask(String bookId) {
        bookID = bookId;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/search/add");
            URLManager.addPublicParams(rp);
            rp.addBodyParameter("book_id", bookID);
            // Only sending matters here; the returned body is ignored.
            x.http().postSync(rp, String.class);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
