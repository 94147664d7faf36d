/*
 * Sends one purchase request for a list of chapters from the same book and sorts the reply into
 * bought, free and failed content ids. Bought chapters get is_buy 1 and are saved through
 * ContentDao in the background. onPostExecute then reports success with the three lists, or
 * failure.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Buys the given chapters in one request (consume_type 2). Bought chapters are marked is_buy and
 * saved. When nothing was bought or free (a short balance, a network error) onFail is called.
 */
public class KSBuyChapterListAsyncTask extends AsyncTask {
    private static final String TAG = "KSBuyChapterListAsyncTask";
    KSBuyChapterListAsyncTaskCallback callback;
    private Context mContext;
    List<KSChapterBean> chapters;
    List<String> successList = new LinkedList<>();//购买成功
    List<String> freeList = new LinkedList<>();//免费
    List<String> failList = new LinkedList<>();//购买失败
    /**
     * Stays -1 until the reply's status is read. Any exception resets it to -1, so a partly parsed
     * reply counts as failure.
     */
    int code = -1;

    public KSBuyChapterListAsyncTask(Context context, List<KSChapterBean> chapters) {
        mContext = context;
        this.chapters = chapters;
    }

    public void setCallback(KSBuyChapterListAsyncTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            StringBuilder ids = new StringBuilder();
            // Content ids are joined with commas, so "11" and "12" give "11,12". book_id comes
            // from the first chapter, so an empty list throws and ends as failure.
            for (KSChapterBean chapter : chapters) {
                ids.append(ids.length() > 0 ? "," : "").append(chapter.content_id);
            }
            RequestParams rp = new RequestParams("https://api.reader.example/v1/consume/add?");
            URLManager.addPublicParams(rp);
            rp.addBodyParameter("book_id", chapters.get(0).book_id);
            rp.addBodyParameter("consume_type", "2");
            rp.addBodyParameter("content_ids", ids.toString());
            String content = x.http().postSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            code = result.getJSONObject("status").optInt("code", -1);
            if (code == 0) {
                JSONObject data = result.getJSONObject("data");
                JSONArray free = data.getJSONArray("free_content_ids");
                for (int i = 0; i < free.length(); i++) {
                    freeList.add(free.getString(i));
                }
                JSONArray succ = data.getJSONArray("succ_content_ids");
                for (int i = 0; i < succ.length(); i++) {
                    successList.add(succ.getString(i));
                }
                JSONArray fail = data.getJSONArray("fail_content_ids");
                for (int i = 0; i < fail.length(); i++) {
                    // Each failure entry carries its own comma-joined content_ids, so an entry
                    // with "13,14" adds 13 and 14 to failList.
                    failList.addAll(Arrays.asList(fail.getJSONObject(i).optString("content_ids").split(",")));
                }
                // Only ids in succ_content_ids change the beans; free chapters are reported but
                // not marked or saved here.
                for (KSChapterBean chapter : chapters) {
                    if (successList.contains(chapter.content_id)) {
                        chapter.is_buy = 1;
                        ContentDao.getInstance().saveChapter(chapter);
                    }
                }
            }
        } catch (Throwable e) {
            code = -1;
            Log.e(TAG, e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (callback != null) {
            // A code of 0 with nothing bought or free, for example when every chapter failed, is
            // reported as failure, and failList is then not passed on.
            if (code == 0 && successList.size() + freeList.size() > 0) {
                callback.OnKSBuyChapterListSuccess(successList, freeList, failList);
            } else {
                callback.onFail();
            }
        }
    }

    public interface KSBuyChapterListAsyncTaskCallback {
        /**
         * cids are the bought ids, pids the free ids and nouses the failed ids, each in the order
         * the server listed them.
         */
        void OnKSBuyChapterListSuccess(List<String> cids, List<String> pids, List<String> nouses);
        void onFail();
    }
}
