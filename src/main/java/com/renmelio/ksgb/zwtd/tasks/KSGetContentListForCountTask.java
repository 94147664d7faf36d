/*
 * Fetches only the first page of a book's chapter list, at most PAGE_COUNT entries, and hands it
 * to the callback together with the book. Chapters are parsed into contentList in the background.
 * onPostExecute reads contentList, and a null value selects the fail callback.
 */
package com.renmelio.ksgb.zwtd.tasks;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetContentListForCountTask extends KSBaseAsyncTask {
    private static final String TAG = "KSGetContentListForCountTask";
    private KSBookBean bookBean;
    private KSGetContentListForCountTaskCallback callback;
    List<KSChapterBean> contentList;
    /**
     * Page size sent as num; the request always asks for page 0 from start_index 0.
     */
    public static final int PAGE_COUNT = 10;

    public KSGetContentListForCountTask(KSBookBean book) {
        this.bookBean = book;
    }

    public void setCallback(KSGetContentListForCountTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void cancelCallback() {
        this.callback = null;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // With no listener the request is skipped and contentList stays null, but
            // onPostExecute has no listener to notify either.
            if (callback == null)
                return null;

            RequestParams rp = new RequestParams("http://api.reader.example/v1/chapter/lists?");
            URLManager.addPublicParams(rp);

            // The user id from settings goes in the body, while the other fields go in the query
            // string.
            rp.addBodyParameter("user_id", SettingUtil.getString("USER_ID"));
            rp.addQueryStringParameter("book_id", bookBean.book_id);
            rp.addQueryStringParameter("start_index", "0");

            rp.addQueryStringParameter("page", "0");
            rp.addQueryStringParameter("num", "" + PAGE_COUNT);

            String response = x.http().getSync(rp, String.class);

            JSONObject jObj = new JSONObject(response);
            jObj = jObj.getJSONObject("result");
            JSONObject status = jObj.getJSONObject("status");
            // A non-zero status returns before contentList is created, so it stays null and is
            // reported as failure.
            if (status.optInt("code", -1) != 0)
                return null;

            this.contentList = new LinkedList<>();
            JSONArray array = jObj.getJSONArray("data");
            for (int i = 0; i < array.length(); ++i) {
                KSChapterBean aBean;
                aBean = new KSChapterBean(array.getJSONObject(i), true);

                // Each chapter gets the id of the task's book rather than a value from the
                // response.
                aBean.book_id = this.bookBean.book_id;

                contentList.add(aBean);
            }

        } catch (Throwable e) {
            Log.e(TAG, e.toString());
            // Also discards a partly filled list, so an error partway through the array reports
            // failure rather than a short list.
            contentList = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (contentList == null) {
            if (callback != null)
                callback.OnGetContentListFail(bookBean);
            return;
        }

        if (callback != null)
            callback.OnGetContentListSuccess(bookBean, contentList);
    }

    public interface KSGetContentListForCountTaskCallback {
        public void OnGetContentListSuccess(KSBookBean thisBookBean, List<KSChapterBean> contentList);
        public void OnGetContentListFail(KSBookBean thisBookBean);
    }
}
