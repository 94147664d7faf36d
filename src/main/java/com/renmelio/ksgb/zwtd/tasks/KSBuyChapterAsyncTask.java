package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import com.renmelio.ksgb.reader.model.ChapterFailure;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Buys a run of chapters by posting the book id, the start content id and a count as consume type
 * 1. On status 0 the response is split into free ids, purchased ids and failure entries. Each
 * purchased chapter that can be found in BookCenter's memory or in ContentDao is marked bought and
 * saved. The three lists are created in the constructor, filled on the background thread and
 * passed to the success callback on the UI thread.
 */
public class KSBuyChapterAsyncTask extends AsyncTask{
    private static final String TAG = "KSBuyChapterAsyncTask";
    KSBuyChapterAsyncTaskCallback callback;
    private Context mContext;
    String bookID;
    String contentID;
    List<String> successList;//购买成功
    List<String> freeList;//免费
    List<ChapterFailure> failList;//购买失败
    /**
     * Number of chapters asked for, sent as the "num" text parameter.
     */
    int num;
    int code;

    public KSBuyChapterAsyncTask(Context context,String bookid,String contentid,int n){
        mContext = context;
        bookID = bookid;
        contentID = contentid;
        num = n;
        successList = new LinkedList<String>();
        freeList = new LinkedList<String>();
        failList = new LinkedList<ChapterFailure>();
        // Starting at -1 means an exception before the status is read leads to OnKSBuyChapterFail.
        code = -1;
    }

    public void setCallback(KSBuyChapterAsyncTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("https://api.reader.example/v1/consume/add?");
            URLManager.addPublicParams(rp);
            rp.addBodyParameter("book_id", bookID);
            rp.addBodyParameter("content_id", contentID);
            rp.addBodyParameter("consume_type","1");
            rp.addBodyParameter("num",num+"");
            String content = x.http().postSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            // code is set before data is parsed. A JSON error later in this block therefore still
            // leads to OnKSBuyChapterSuccess, with the lists holding whatever entries were added
            // so far.
            code = result.getJSONObject("status").optInt("code", -1);
            if(code == 0){
                JSONObject data = result.getJSONObject("data");
                // getJSONArray throws when an array is absent, so all three arrays must be
                // present.
                JSONArray free_content_ids = data.getJSONArray("free_content_ids");
                for(int i=0;i<free_content_ids.length();i++){
                    freeList.add(free_content_ids.getString(i));
                }

                JSONArray succ_content_ids = data.getJSONArray("succ_content_ids");
                KSChapterBean curBean = null;
                String id = "";
                for(int i=0;i<succ_content_ids.length();i++){
                    id = succ_content_ids.getString(i);
                    successList.add(id);
                    // Chapters not loaded in memory are handled through the DAO by id
                    curBean = BookCenter.getSingleton().getChapter(id);
                    if(curBean == null){
                        curBean = ContentDao.getInstance().getChapterById(id);
                    }
                    // An id found in neither place stays in successList, but no stored chapter is
                    // updated.
                    if(curBean != null){
                        curBean.is_buy = 1;
                        ContentDao.getInstance().saveChapter(curBean);
                    }
                }

                ChapterFailure failure = null;
                JSONArray fail_content_ids = data.getJSONArray("fail_content_ids");
                for(int i=0;i<fail_content_ids.length();i++){
                    // Each failure is an object. optString yields "" for any of code, msg or
                    // content_ids that is absent.
                    JSONObject tempFailObject = fail_content_ids.getJSONObject(i);
                    failure = new ChapterFailure();
                    failure.code = tempFailObject.optString("code");
                    failure.message = tempFailObject.optString("msg");
                    failure.contentIds = tempFailObject.optString("content_ids");
                    failList.add(failure);
                }
            }
        }catch(Throwable e){
            Log.e(TAG,e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if(callback != null){
            // Code 0 counts as success even when all three lists are empty.
            if(code == 0) {
                callback.OnKSBuyChapterSuccess(successList, freeList, failList);
            }else{
                callback.OnKSBuyChapterFail();
            }
        }
    }

    public interface KSBuyChapterAsyncTaskCallback{
        void OnKSBuyChapterSuccess(List<String> successList, List<String> freeList, List<ChapterFailure> failList);
        void OnKSBuyChapterFail();
    }
}
