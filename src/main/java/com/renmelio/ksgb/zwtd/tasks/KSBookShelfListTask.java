/*
 * Fetches the user's online shelf in the background, turns each entry into a KSBookBean and saves
 * them all through BookDao before the callback runs. doInBackground sets books only when the
 * status code is 0. onPostExecute, on the main thread, then reports success with that list or
 * failure.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.LinkedList;
import java.util.List;

/**
 * 下载在线书架, 书籍信息先存入BookDao再回调
 */
public class KSBookShelfListTask extends AsyncTask {
    private static final String TAG = "KSBookShelfListTask";
    private Context mContext;
    KSBookShelfListTaskCallback callback;
    /**
     * Stays null on any failure, including a parse error or a non-zero code, and onPostExecute
     * tests exactly that.
     */
    List<KSBookBean> books = null;

    public KSBookShelfListTask(Context context) {
        mContext = context;
    }

    public void setCallback(KSBookShelfListTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/bookshelf/lists");
            // getSync blocks until the reply arrives, which doInBackground allows because it runs
            // off the main thread.
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                JSONArray array = result.getJSONArray("data");
                List<KSBookBean> list = new LinkedList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(new KSBookBean(array.getJSONObject(i)));
                }
                // Saving first means getBook finds these books in the cache once the callback
                // runs. An empty data array still counts as success, with an empty list.
                BookDao.getInstance().saveBooks(list);
                books = list;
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
            if (books != null) {
                callback.OnGetBookShelfListSuccess(books);
            } else {
                callback.OnGetBookShelfListFail();
            }
        }
    }

    public interface KSBookShelfListTaskCallback {
        void OnGetBookShelfListSuccess(List<KSBookBean> books);
        void OnGetBookShelfListFail();
    }
}
