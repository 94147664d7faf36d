/*
 * Binds an invite code by posting it with the public parameters and reading the status code from
 * the response. The background step stores resultCode and msg, and onPostExecute reads them on the
 * UI thread to pick a callback. Code 0 means success. -1 means an exception or a missing code and
 * is shown as the generic network error string. Any other code passes the server's own message
 * through. cancelCallback clears the callback so a late result is dropped.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;

import com.renmelio.ksgb.zwtd.R;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSBindInviteCodeTask extends KSBaseAsyncTask {
    private static final String TAG = "KSBindInviteCodeTask";
    KSBindInviteCodeTaskCallback callback;
    int resultCode;
    String msg;
    private Context mContext;
    String vCode;

    public KSBindInviteCodeTask(Context context,String vcode){
        mContext = context;
        vCode = vcode;
    }

    public void setCallback(KSBindInviteCodeTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void cancelCallback() {
        callback = null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("https://api.reader.example/v1/invite/bind");
            URLManager.addPublicParams(rp);
            rp.addBodyParameter("verify_code", vCode);
            String content = x.http().postSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            JSONObject status = result.getJSONObject("status");
            // The -1 default makes a response with no code look the same as a network failure.
            resultCode = status.optInt("code", -1);
            if (resultCode != 0) {
                // msg is filled only for non-zero codes, the only case where onPostExecute passes
                // it on.
                msg = status.optString("msg");
            }
        }catch(Exception e){
            resultCode = -1;
            Log.e(TAG,e.toString());
        }catch(Throwable e2){
            resultCode = -1;
            Log.e(TAG,e2.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if(callback != null){
            if (resultCode == 0){
                callback.OnBindInviteCodeSuccess();
            }else if (resultCode == -1){
                callback.OnBindInviteCodeFail(mContext.getString(R.string.error_net));
            }else{
                callback.OnBindInviteCodeFail(msg);
            }
        }
    }

    public interface KSBindInviteCodeTaskCallback{
        void OnBindInviteCodeSuccess();
        void OnBindInviteCodeFail(String msg);
    }
}
