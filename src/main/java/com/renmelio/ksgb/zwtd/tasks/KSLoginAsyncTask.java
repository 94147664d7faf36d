package com.renmelio.ksgb.zwtd.tasks;

import com.renmelio.ksgb.zwtd.enums.KSLoginType;

/**
 * Logs in again as the current user (public params only, no openid) and stores the returned
 * profile, balance and VIP times the way KSBindOauthTask does; a new guest when USER_ID is empty.
 */
public class KSLoginAsyncTask extends KSBindOauthTask {
    KSLoginType loginType;
    KSLoginAsyncTaskCallback loginCallback;

    public KSLoginAsyncTask(KSLoginType type) {
        super(null, null, null, null, null);
        loginType = type;
    }

    public void setCallback(KSLoginAsyncTaskCallback callback) {
        loginCallback = callback;
    }

    @Override
    protected void onPostExecute(Object o) {
        if (loginCallback != null) {
            if (isSuccess) {
                loginCallback.OnLoginSuccess(loginType);
            } else {
                loginCallback.OnLoginFail(loginType);
            }
        }
    }

    public interface KSLoginAsyncTaskCallback {
        void OnLoginSuccess(KSLoginType type);
        void OnLoginFail(KSLoginType type);
    }
}
