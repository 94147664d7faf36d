/*
 * Fetches the user's VIP gift offer in the background and reports it to a callback on the UI
 * thread. doInBackground sends a synchronous GET with the shared public parameters and, only when
 * result.status.code is 0, copies four fields of result.data into instance fields. onPostExecute
 * reads those fields back and picks success only for channel "101". Any exception is logged and
 * the fields keep their defaults, which ends in the fail callback. cancelCallback clears the
 * listener so neither callback fires.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 获取vip赠送信息
 *
 */
public class KSGetSendVipTask extends KSBaseAsyncTask {

    private static final String TAG = "KSGetSendVipTask";

    KSGetSendVipTaskCallback callback;

    String channel_id = "";
    String channel_name = "";
    String send_coin = "";
    /**
     * Starts null unlike the others, but success needs a parsed channel_id, and that same step
     * sets days to at least "".
     */
    String days;

    public void setCallback(KSGetSendVipTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void cancelCallback() {
        callback = null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams req = new RequestParams("http://api.example/v1/user/issendvip");
            URLManager.addPublicParams(req);
            String response = x.http().getSync(req, String.class);
            JSONObject jsResult = new JSONObject(response);
            JSONObject jsResultObj = jsResult.getJSONObject("result");
            // A missing status code reads as -1, so the fields stay at their defaults.
            if (jsResultObj.getJSONObject("status").optInt("code", -1) == 0) {
                JSONObject jsDataObj = jsResultObj.optJSONObject("data");
                channel_id = jsDataObj.optString("channel_id", "");
                channel_name = jsDataObj.optString("channel_name", "");
                send_coin = jsDataObj.optString("send_coin", "");
                days = jsDataObj.optString("days", "");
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
            // Only the exact value "101" counts as success; for example "102", "" or an unparsed
            // response all go to the fail callback.
            if (channel_id == null || channel_id.equals("") || !channel_id.equals("101")) {
                callback.OnGetSendVipInfoFail();
            } else {
                callback.OnGetSendVipInfoSuccess(channel_id, channel_name, send_coin, days);
            }
        }
    }

    public interface KSGetSendVipTaskCallback {
        void OnGetSendVipInfoSuccess(String channel_id, String channel_name,
                                     String send_coin, String days);

        void OnGetSendVipInfoFail();
    }
}
