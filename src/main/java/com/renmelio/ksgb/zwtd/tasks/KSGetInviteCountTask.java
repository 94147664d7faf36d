/*
 * Fetches how many people the user has invited and reports the count or an error to the callback,
 * using -1 as the not-loaded marker.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 已邀请的人数
 */
public class KSGetInviteCountTask extends AsyncTask {
    private static final String TAG = "KSGetInviteCountTask";
    private Context mContext;
    KSGetInviteCountTaskCallback callback;
    /**
     * Any negative value means failure. A real count of 0 passes the check below and is reported
     * as a success.
     */
    int count = -1;

    public KSGetInviteCountTask(Context context) {
        mContext = context;
    }

    public void setCallback(KSGetInviteCountTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/invite/count");
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                // getInt throws when count is missing or not numeric, which leaves -1 in place and
                // routes to the error callback.
                count = result.getJSONObject("data").getInt("count");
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
            if (count >= 0) {
                callback.OnGetInviteCount(count);
            } else {
                callback.OnGetInviteCountError();
            }
        }
    }

    public interface KSGetInviteCountTaskCallback {
        void OnGetInviteCount(int count);
        void OnGetInviteCountError();
    }
}
