/*
 * Fetches one page of invited friends, turns each JSON entry into a KSInviteInfoBean and hands the
 * list or an error to the callback. The list is built locally and assigned to invites only after
 * every entry has been read, so a parse failure midway leaves invites null instead of passing a
 * partial page.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.bean.KSInviteInfoBean;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.LinkedList;
import java.util.List;

/**
 * 邀请的好友列表, create_time由秒转为毫秒
 */
public class KSGetInviteListTask extends AsyncTask {
    private static final String TAG = "KSGetInviteListTask";
    private Context mContext;
    KSGetInviteListTaskCallback callback;
    List<KSInviteInfoBean> invites = null;
    int pageIndex;
    int pageSize;

    public KSGetInviteListTask(Context context, int pageIndex, int pageSize) {
        mContext = context;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public void setCallback(KSGetInviteListTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/invite/lists");
            URLManager.addPublicParams(rp);
            rp.addQueryStringParameter("page", "" + pageIndex);
            rp.addQueryStringParameter("num", "" + pageSize);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                JSONArray array = result.getJSONArray("data");
                // Building into a local list keeps invites null until the loop finishes;
                // getJSONObject throws for an entry that is not an object.
                List<KSInviteInfoBean> list = new LinkedList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    KSInviteInfoBean bean = new KSInviteInfoBean();
                    bean.friend_user_name = o.optString("friend_user_name");
                    // Seconds are multiplied by 1000 and stored as a string, so 1500000000 becomes
                    // "1500000000000". A missing field gives "0".
                    bean.create_time = o.optLong("create_time") * 1000 + "";
                    bean.invite_coin = o.optInt("invite_coin");
                    list.add(bean);
                }
                invites = list;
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
            // An empty data array still yields a non-null empty list and is reported as a success.
            if (invites != null) {
                callback.OnGetInviteList(invites);
            } else {
                callback.OnGetInviteListError();
            }
        }
    }

    public interface KSGetInviteListTaskCallback {
        void OnGetInviteList(List<KSInviteInfoBean> invites);
        void OnGetInviteListError();
    }
}
