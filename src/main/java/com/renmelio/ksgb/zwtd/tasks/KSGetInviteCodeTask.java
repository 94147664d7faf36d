/*
 * Fetches the user's own invite code and reports it, or an error, to the callback. An empty
 * inviteCode serves as the failure marker, so doInBackground only needs to overwrite it on
 * success.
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
 * 获取自己的邀请码
 */
public class KSGetInviteCodeTask extends AsyncTask {
    private static final String TAG = "KSGetInviteCodeTask";
    private Context mContext;
    KSGetInviteCodeTaskCallback callback;
    /**
     * Starts empty. A request or parse failure, a non-zero status or a missing verify_code all
     * leave it empty, which routes to OnGetInviteCodeError.
     */
    String inviteCode = "";

    public KSGetInviteCodeTask(Context context) {
        mContext = context;
    }

    public void setCallback(KSGetInviteCodeTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/invite/code");
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                inviteCode = result.getJSONObject("data").optString("verify_code", "");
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
            // A server that returns an empty code is reported as an error, not as a success.
            if (!inviteCode.equals("")) {
                callback.OnGetInviteCode(inviteCode);
            } else {
                callback.OnGetInviteCodeError();
            }
        }
    }

    public interface KSGetInviteCodeTaskCallback {
        void OnGetInviteCode(String inviteCode);
        void OnGetInviteCodeError();
    }
}
