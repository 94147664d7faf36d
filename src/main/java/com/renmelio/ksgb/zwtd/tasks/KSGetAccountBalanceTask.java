/*
 * Fetches the user's coin balance in the background, caches the raw string in settings and reports
 * the parsed number to a callback on the UI thread. doInBackground writes balance and isSuccess,
 * and onPostExecute reads them afterwards to pick the success or fail method.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 查询余额, 存入ACCOUNT_BALANCE后回调
 */
public class KSGetAccountBalanceTask extends AsyncTask {
    private static final String TAG = "KSGetAccountBalanceTask";
    KSGetAccountBalanceTaskCallback callback;
    /**
     * Stays false on any exception, on a non-zero status code or on a balance that does not parse,
     * and each of these sends onPostExecute to the fail callback.
     */
    boolean isSuccess = false;
    int balance;

    public void setCallback(KSGetAccountBalanceTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/user/balance");
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                String accountBalance = result.getJSONObject("data").optString("account_balance", "0");
                // A missing field yields "0" and counts as success with balance 0. A value such as
                // "12.5" throws here, so the setting below is not written and the fail callback
                // runs.
                balance = Integer.valueOf(accountBalance);
                SettingUtil.setString("ACCOUNT_BALANCE", accountBalance);
                isSuccess = true;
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
            if (isSuccess) {
                callback.OnGetAccountBalanceSuccess(balance);
            } else {
                callback.OnGetAccountBalanceFail();
            }
        }
    }

    public interface KSGetAccountBalanceTaskCallback {
        void OnGetAccountBalanceSuccess(int balance);
        void OnGetAccountBalanceFail();
    }
}
