/*
 * Requests one page of the purchase record and passes the raw JSON array, the total count and
 * whether later pages exist to a callback. The page number and page size given to the constructor
 * go straight into the query, and onPostExecute chooses success or error by whether buyArray was
 * set.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 购买记录, 回调总条数和是否还有下一页
 */
public class KSGetBuyListTask extends AsyncTask {
    private static final String TAG = "KSGetBuyListTask";
    private Context mContext;
    KSGetBuyListTaskCallback callback;
    /**
     * Non-null only after a zero status code and a data array are both found; this is the success
     * signal.
     */
    JSONArray buyArray = null;
    int totalNum = 0;
    boolean hasMore = false;
    int pageIndex;
    int countPerPage;

    public KSGetBuyListTask(Context context, int pageIndex, int countPerPage) {
        this.mContext = context;
        this.pageIndex = pageIndex;
        this.countPerPage = countPerPage;
    }

    public void setCallback(KSGetBuyListTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/consume/lists?");
            URLManager.addPublicParams(rp);
            rp.addQueryStringParameter("page", "" + pageIndex);
            rp.addQueryStringParameter("num", "" + countPerPage);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                buyArray = result.getJSONArray("data");
                totalNum = result.optInt("total_num", 0);
                // A missing cur_page falls back to the requested pageIndex and a missing
                // total_page to 0, so without total_page hasMore is false. For example, cur_page 2
                // of total_page 5 gives true, and 5 of 5 gives false.
                hasMore = result.optInt("cur_page", pageIndex) < result.optInt("total_page", 0);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (callback == null)
            return;
        // buyArray is set in the same branch as totalNum and hasMore, and those two reads cannot
        // throw, so a success call always carries values from that response.
        if (buyArray != null) {
            callback.OnGetBuyList(buyArray, totalNum, hasMore);
        } else {
            callback.OnGetBuyListError();
        }
    }

    public interface KSGetBuyListTaskCallback {
        void OnGetBuyList(JSONArray list, int totalCount, boolean hasMore);
        void OnGetBuyListError();
    }
}
