/*
 * Requests one page of custom recommendation cells and hands the raw JSON objects to the callback
 * without turning them into beans. bookCellInfos is only created after a zero status code, so it
 * stays null on any failure. onPostExecute uses that null to choose the fail callback.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetCustomSelectionsTask extends KSBaseAsyncTask {
    private static final String TAG = "KSGetCustomSelectionsTask";

    // callback
    private KSGetCustomSelectionsTaskCallback callback;

    Context mContext;

    int pageIndex;
    int pageCount;

    /**
     * Null until a successful reply is parsed; an empty data array gives an empty, non-null list.
     */
    List<JSONObject> bookCellInfos;

    public KSGetCustomSelectionsTask(Context context, int pageIndex, int pageCount) {
        this.mContext = context;
        this.pageIndex = pageIndex;
        this.pageCount = pageCount;
    }

    public void setCallback(KSGetCustomSelectionsTaskCallback callback) {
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

            RequestParams rp = new RequestParams("http://api.reader.example/v1/recommend/cfgsimple?page_no=1001&get_detail_info=1");
            URLManager.addPublicParams(rp);
            // Page number and page size come straight from the constructor.
            rp.addQueryStringParameter("page", "" + pageIndex);
            rp.addQueryStringParameter("num", "" + pageCount);

            String result = x.http().getSync(rp, String.class);
            JSONObject jObj = new JSONObject(result);
            JSONObject resultObj = jObj.getJSONObject("result"); // 'result' section
            JSONObject status = resultObj.getJSONObject("status");
            // Returning here leaves bookCellInfos null, which is reported as failure.
            if (status.optInt("code", -1) != 0) {
                return null;
            }

            bookCellInfos = new ArrayList<>();
            JSONArray array;
            array = resultObj.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject aCellInfo = array.getJSONObject(i);
                // Cells are kept in response order.
                bookCellInfos.add(aCellInfo);
            }
        } catch (Throwable ex) {
            // If parsing fails after the list is created, the partly filled list is still
            // delivered as a success.
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // A listener cleared by cancelCallback means the result is dropped silently.
        if (callback == null) return;
        if (bookCellInfos != null){
            callback.OnGetCustomSelectionsSuccess(bookCellInfos);

        }else {
            callback.OnGetCustomSelectionsFail();
        }
    }

    public interface KSGetCustomSelectionsTaskCallback {
        public void OnGetCustomSelectionsSuccess(List<JSONObject> bookCellInfos);

        public void OnGetCustomSelectionsFail();
    }
}
