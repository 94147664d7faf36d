/*
 * Loads the user's feedback list and returns the raw JSON array to a callback. Through
 * KSBaseAsyncTask it also offers cancelCallback, which drops the callback so a finished request
 * reports to nobody.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 我的反馈列表
 */
public class KSGetMyFeedbackTask extends KSBaseAsyncTask {
    private static final String TAG = "KSGetMyFeedbackTask";
    private Context mContext;
    KSGetMyFeedbackTaskCallback callback;
    /**
     * Null until a zero status and a data array are both read; this decides between the two
     * callback methods.
     */
    JSONArray feedbackArray = null;

    public KSGetMyFeedbackTask(Context context) {
        mContext = context;
    }

    public void setCallback(KSGetMyFeedbackTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void cancelCallback() {
        callback = null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/feedback/lists");
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                feedbackArray = result.getJSONArray("data");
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
            if (feedbackArray != null) {
                callback.OnGetFeedbackSuccess(feedbackArray);
            } else {
                callback.OnGetFeedbackFail();
            }
        }
    }

    public interface KSGetMyFeedbackTaskCallback {
        void OnGetFeedbackSuccess(JSONArray array);
        void OnGetFeedbackFail();
    }
}
