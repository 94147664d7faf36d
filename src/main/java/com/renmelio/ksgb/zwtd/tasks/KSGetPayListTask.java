/*
 * Fetches one page of payment records and reports them with a flag that says whether later pages
 * exist. The background step stores the data array and the total page count in fields.
 * onPostExecute ignores its argument and reads those fields instead.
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

public class KSGetPayListTask extends AsyncTask {
    private static final String TAG = "KSGetPayListTask";

    private Context mContext;
    KSGetPayListTaskCallback callback;
    /**
     * Null unless the reply had status code 0; onPostExecute reports null as an error.
     */
    JSONArray payArray = null;
    int totalPage = 0;
    int pageIndex;
    int countPerPage;

    public KSGetPayListTask(Context context, int pageIndex, int countPerPage) {
        this.mContext = context;
        this.pageIndex = pageIndex;
        this.countPerPage = countPerPage;
    }

    public void setCallback(KSGetPayListTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            if (callback == null)
                return null;

            RequestParams rp = new RequestParams("http://api.reader.example/v1/pay/lists?");
            URLManager.addPublicParams(rp);
            // Any channel_id parameter present after the public parameters are added is removed
            // before the request is sent.
            rp.removeParameter("channel_id");
            rp.addQueryStringParameter("num", "" + countPerPage);
            rp.addQueryStringParameter("page", "" + pageIndex);
            rp.addQueryStringParameter("flag", "1");

            String response = x.http().getSync(rp, String.class);
            JSONObject jObj = new JSONObject(response);
            jObj = jObj.getJSONObject("result");
            JSONObject status = jObj.getJSONObject("status");
            // A non-zero status leaves payArray null, so the error callback runs even though jObj
            // is returned.
            if (status.optInt("code", -1) == 0) {
                this.payArray = jObj.getJSONArray("data");
                this.totalPage = jObj.optInt("total_page", 0);
            }
            return jObj;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } catch (Throwable ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (callback == null)
            return;

        if (payArray != null) {
            // More pages are assumed when total_page is missing or 0, or when it differs from the
            // requested page. Example: page 2 of 3 gives true, page 3 of 3 gives false, and a
            // total of 0 gives true.
            if ((totalPage == 0) || (totalPage != 0 && totalPage != pageIndex)) {
                callback.OnGetPayList(payArray, true);
            } else {
                callback.OnGetPayList(payArray, false);
            }
        } else {
            callback.OnGetPayListError();
        }
    }

    public interface KSGetPayListTaskCallback {
        public void OnGetPayList(JSONArray payList, boolean hasMore);

        public void OnGetPayListError();
    }
}
