/*
 * Refreshes the stored records of the books whose ids are in idList by requesting their current
 * details from the server. It compares each returned book's chapter count with the stored copy,
 * flags changed books in settings, and saves the fresh records. On the main thread it then shows a
 * toast with the number of changed books and reports the list to the callback. count is written in
 * the background and read in onPostExecute.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetBookUpdateTask extends AsyncTask {
    private static final String TAG = "KSGetBookUpdateTask";
    private Context mContext;
    /**
     * Sent unchanged as the book_ids query parameter.
     */
    private String idList;
    KSGetBookUpdateTaskCallback callback;
    List<KSBookBean> bookList;
    /**
     * Number of returned books whose chapter count differs from the stored copy; books not yet
     * stored aren't counted.
     */
    int count = 0;
    public KSGetBookUpdateTask(Context context, String idList) {
        this.mContext = context;
        this.idList = idList;
        count = 0;
    }

    public void setCallback(KSGetBookUpdateTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/book/lists?category_info=1&is_online=1");
            URLManager.addPublicParams(rp);
            rp.addQueryStringParameter("book_ids", idList);
            String response = x.http().getSync(rp, String.class);

            // Stays null if the request throws, so the fail callback runs.
            bookList = getListFromJson(response);
        } catch (Throwable ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    private List<KSBookBean> getListFromJson(String json) {
        List<KSBookBean> result = new LinkedList<>();
        try {
            JSONObject ob = new JSONObject(json);
            ob = ob.getJSONObject("result");
            JSONObject status = ob.getJSONObject("status");
            JSONArray array;
            if (status.optInt("code", -1) == 0) {
                array = ob.getJSONArray("data");
                // An empty data array gives an empty list without touching the store, and it is
                // still reported as success.
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); ++i) {
                        KSBookBean aBook;
                        try {
                            aBook = new KSBookBean(array.getJSONObject(i));
                        } catch (Exception e) {
                            // A malformed entry is skipped on its own; the rest of the array is
                            // still processed.
                            continue;
                        }
                        result.add(aBook);

                        KSBookBean oldBook = BookDao.getInstance().getBook(aBook.book_id);
                        if (oldBook != null) {
                            // Example: stored "120" and returned "121" sets the per-book flag,
                            // UPDATE_BOOK_SHELF followed by the id, and bumps count. A null
                            // chapter_count on the returned book throws here, which abandons the
                            // whole parse and returns null.
                            if (!aBook.chapter_count.equals(oldBook.chapter_count)) {
                                SettingUtil.setBoolean("UPDATE_BOOK_SHELF"+aBook.book_id, true);
                                count++;
                            }
                        }
                    }

                    // Saves every parsed book, including ones not stored before, after the
                    // comparison loop has finished.
                    BookDao.getInstance().saveBooks(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // The toast is shown even when no callback is set, and even if the parse failed after some
        // books were counted.
        if (count > 0) {
            ToastMaker.showToastShort("有 " + count + " 本书更新");
        }
        if (callback != null) {
            if (bookList == null)
                callback.OnKSGetBookUpdateFail();
            else
                callback.OnKSGetBookUpdateSuccess(bookList);
        }
    }

    public interface KSGetBookUpdateTaskCallback {
        public void OnKSGetBookUpdateFail();
        public void OnKSGetBookUpdateSuccess(List<KSBookBean> bookList);
    }
}
