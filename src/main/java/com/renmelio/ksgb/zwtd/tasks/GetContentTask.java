/*
 * Loads one chapter for the reader. It looks in the local ContentDao store first. Only when that
 * gives nothing, or a chapter with empty content, does it fetch the chapter with a synchronous
 * GET, save the result and return it. Callers set the callback and then run execute with the book
 * id followed by the content id. onPostExecute reports success only when the returned chapter has
 * non-empty content.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class GetContentTask extends AsyncTask<String,Integer,KSChapterBean> {
    private static final String TAG = "GetContentTask";
    private GetContentTaskCallback callback;
    public String bookID;
    public String contentID;
    private KSChapterBean chapter;
    public void setCallback(GetContentTaskCallback callback){
        this.callback = callback;
    }
    @Override
    protected KSChapterBean doInBackground(String... params) {
        // execute must be given at least two strings, book id first. With fewer, this line throws
        // before the try below is reached.
        bookID = params[0];
        contentID = params[1];
        chapter = ContentDao.getInstance().getChapter(bookID,contentID);
        // A cached chapter with blank content counts as missing, so it is downloaded again.
        if(chapter == null || TextUtils.isEmpty(chapter.content)){
            boolean autoBuyChapter = SettingUtil.getBoolean("SETTING_AUTO_BUY_CHAPTER_" + bookID);
            try {
                RequestParams rp = new RequestParams("https://api.reader.example/v1/chapter/one?");
                URLManager.addPublicParams(rp);
                rp.addBodyParameter("book_id",bookID);
                rp.addBodyParameter("content_id",contentID);
                rp.setMaxRetryCount(2);
                // auto_buy is sent only when the per-book setting "SETTING_AUTO_BUY_CHAPTER_" plus
                // the book id is true.
                if(autoBuyChapter){
                    rp.addBodyParameter("auto_buy","1");
                }
                if(!isCancelled()) {
                    String content = x.http().getSync(rp, String.class);
                    JSONObject result = new JSONObject(content).getJSONObject("result");
                    // On a non-zero code, chapter keeps the cached value, which may be null or
                    // have empty content, and onPostExecute then reports failure.
                    if (result.getJSONObject("status").optInt("code", -1) == 0) {
                        JSONObject jsonChapter = result.getJSONObject("data");
                        chapter = new KSChapterBean(jsonChapter, false);
                        ContentDao.getInstance().saveChapter(chapter);
                        Log.d(TAG, "下载成功 " + chapter.title + chapter.is_buy);
                    }
                }
            } catch (Throwable e) {
                // Any request or JSON error is only logged, and the cached chapter, or null, is
                // returned.
                Log.e(TAG,e.toString());
            }
        }
        return chapter;
    }



    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(KSChapterBean result) {
        super.onPostExecute(result);
        if(callback != null){
            // Success needs non-empty content, so an empty cached chapter that could not be
            // refreshed ends in OnGetContentFail.
            if(result != null && !TextUtils.isEmpty(result.content)){
                callback.OnGetContentSuccess(bookID, contentID,result);
            }else{
                callback.OnGetContentFail(bookID, contentID);
            }
        }
    }

    public interface GetContentTaskCallback{
        void OnGetContentSuccess(String bookID,String contentID,KSChapterBean chapterBean);
        void OnGetContentFail(String bookID,String contentID);
    }
}
