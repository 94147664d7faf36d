/*
 * Checks the server for a newer app build by comparing its app_version with the installed
 * versionCode read from the PackageManager. It then reports either the new version's details or
 * OnNoNewVerson. The details are kept in fields during doInBackground and read in onPostExecute.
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
 * 检查新版本: 服务器的app_version大于本机versionCode时为新版本, 其余(包括失败)都回调OnNoNewVerson
 */
public class KSGetVersionInfoTask extends AsyncTask {
    private static final String TAG = "KSGetVersionInfoTask";
    private Context mContext;
    KSGetVersionInfoTaskCallback callback;
    /**
     * True only when the comparison below succeeds. A request, parse or lookup failure, or a
     * server version that is equal or older, leaves it false.
     */
    boolean hasNewVersion = false;
    String versionName;
    int versionCode;
    String updateInfo;
    String apkUrl;

    public KSGetVersionInfoTask(Context context) {
        mContext = context;
    }

    public void setCallback(KSGetVersionInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.example/v1/app/version");
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                JSONObject data = result.getJSONObject("data");
                versionName = data.optString("new_version");
                // A missing app_version gives 0. For example, server 12 against installed 11 sets
                // hasNewVersion, while 11 against 11 does not.
                versionCode = data.optInt("app_version", 0);
                updateInfo = data.optString("update_info");
                apkUrl = data.optString("app_url");
                // Uses the context passed to the constructor. getPackageInfo throws
                // NameNotFoundException when the package is not found, and the catch turns that
                // into the no-new-version path.
                int installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                hasNewVersion = versionCode > installed;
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
            if (hasNewVersion) {
                // The version fields are written before the comparison and may hold values even
                // when no update is found, but they are passed on only on this path.
                callback.OnGetNewVersion(versionName, versionCode, updateInfo, apkUrl);
            } else {
                callback.OnNoNewVerson();
            }
        }
    }

    public interface KSGetVersionInfoTaskCallback {
        void OnGetNewVersion(String versionName, int versionCode, String updateInfo, String apkUrl);
        void OnNoNewVerson();
    }
}
