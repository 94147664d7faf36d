/*
 * Loads comments for a book and reports them with the total count and a more-pages flag. It
 * fetches either the three top comments or one page of all comments, newest first. doInBackground
 * builds the query from the list type and parses the reply into resultArray, mTotal and hasMore.
 * onPostExecute picks the fail or success callback by whether resultArray is null.
 */
package com.renmelio.ksgb.zwtd.tasks;

import com.renmelio.ksgb.zwtd.enums.KSCommentListType;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetCommentListTask extends KSBaseAsyncTask {
    private static final String TAG = "KSGetCommentListTask";
    private String mBookID;

    // callback
    private KSGetCommentListTaskCallback callback;

    /**
     * Sent as num only for All lists; Top3 always asks for 3.
     */
    private int mPageCount = 0;

    // just use for paging
    private int mPageIndex = 1;
    /**
     * Returned unchanged in both callbacks to identify the request.
     */
    private int  mTag;
    private KSCommentListType mListType;

    /**
     * Null tells onPostExecute the request failed; an empty list means success with no comments.
     */
    private List<JSONObject>    resultArray    = null;
    /**
     * Starts true and is cleared only when the reported current page equals the total page count.
     */
    private boolean             hasMore        = true; // server return back
    private int                 mTotal         = 0;

    public KSGetCommentListTask(String mBookID, KSCommentListType type, int pageIndex, int pageCount, int tag) {
        this.mBookID = mBookID;
        this.mTag    = tag;

        this.mPageIndex = pageIndex;
        this.mPageCount = pageCount;
        this.mListType  = type;
    }
    
    public void setCallback(KSGetCommentListTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void cancelCallback() {
        this.callback = null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // With no listener the request is skipped, and onPostExecute returns early.
            if (callback == null)
                return null;

            RequestParams rp = new RequestParams("http://api.reader.example/v1/comment/lists");
            URLManager.addPublicParams(rp);

            rp.addParameter("book_id", mBookID);

            switch (mListType) {
                case Top3:
                    // Top3 orders by like count and then by time, and sends no page number.
                    rp.addParameter("order_by", "comment_like_num DESC,comment_time DESC");
                    rp.addParameter("num", "3");

                    break;
                case All:
                    rp.addParameter("order_by", "comment_time DESC");
                    rp.addParameter("page", mPageIndex + "");
                    rp.addParameter("num", mPageCount + "");

                    break;
            }

            String result = x.http().getSync(rp, String.class);
            JSONObject jObj = new JSONObject(result);
            JSONObject commentObj = jObj.getJSONObject("result"); // 'result' section
            JSONObject status = commentObj.getJSONObject("status");

            if (status.optInt("code", -1) == 0) {
                JSONArray        array;
                // optJSONArray gives null when data is missing; the loop below then throws, and
                // the catch turns that into a failure.
                array = commentObj.optJSONArray("data");

                if (resultArray == null) {
                    resultArray = new ArrayList<JSONObject>();
                }

                for(int i=0;i<array.length();++i){
                    resultArray.add(array.getJSONObject(i));
                }

                // check if have more comments
                int nowPage   = commentObj.optInt("cur_page",0);
                // Both keys default to 0, so a reply without either of them also clears hasMore.
                // Example: cur_page 2 of total_page 5 keeps it true; 5 of 5 clears it.
                int totalPage = commentObj.optInt("total_page",0);

                // Without an explicit default, optInt gives 0 when total_num is missing.
                mTotal        = commentObj.optInt("total_num");  // all

                if(nowPage == totalPage) {
                    hasMore = false;
                }
            } else { // if status is not zero, there may be more data
                hasMore      = true;
                // Dropping the list makes onPostExecute report failure, whatever hasMore holds.
                resultArray = null;
            }

        } catch (Throwable ex) {
            Log.e(TAG, ex.toString());
            resultArray = null;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        
        if (callback == null)
            return;

        if (resultArray == null) {
            callback.OnGetCommentListFail(mTag);
        } else {
            callback.OnGetCommentListSuccess(resultArray , mTotal, hasMore, mTag);
        }
    }

    public interface KSGetCommentListTaskCallback {
        public void OnGetCommentListFail(int mTag);
        public void OnGetCommentListSuccess(List<JSONObject> resultArray, int total, boolean hasMore, int mTag);
    }
}
