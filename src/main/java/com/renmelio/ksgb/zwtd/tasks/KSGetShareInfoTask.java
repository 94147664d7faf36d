/*
 * Asks the server for the share link of one book and reports it or a failure to the callback. An
 * empty url is the failure marker, so doInBackground only overwrites it when the status code is
 * zero.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 获取书籍的分享网址
 */
public class KSGetShareInfoTask extends AsyncTask {
    private static final String TAG = "KSGetShareInfoTask";
    KSGetShareInfoTaskCallback callback;
    String bookID;
    /**
     * Stays empty on a request or parse failure, a non-zero status or a missing url field, and
     * each of these leads to OnKSGetShareInfoFail.
     */
    String url = "";

    public KSGetShareInfoTask(String bookId) {
        bookID = bookId;
    }

    public void setCallback(KSGetShareInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/book/share");
            URLManager.addPublicParams(rp);
            // The id given to the constructor is sent as book_id on every run.
            rp.addQueryStringParameter("book_id", bookID);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                url = result.getJSONObject("data").optString("url", "");
            }
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (callback != null) {
            if (!url.equals("")) {
                callback.OnKSGetShareInfoSuccess(url);
            } else {
                callback.OnKSGetShareInfoFail();
            }
        }
    }

    public interface KSGetShareInfoTaskCallback {
        void OnKSGetShareInfoSuccess(String url);
        void OnKSGetShareInfoFail();
    }
}
