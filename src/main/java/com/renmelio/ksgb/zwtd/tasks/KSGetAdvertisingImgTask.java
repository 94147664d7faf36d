/*
 * Loads the start-screen ad from the server into a StartAdv and hands it to the callback, passing
 * null when the request, the parsing or the status check fails. There is a single callback method,
 * so the receiver tells success from failure by the null check.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

import com.renmelio.ksgb.reader.model.StartAdv;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 启动广告, 失败时回调null
 */
public class KSGetAdvertisingImgTask extends AsyncTask {
    private static final String TAG = "KSGetAdvertisingImgTask";
    KSGetAdvertisingImgTaskCallback callback;
    /**
     * Created only after the data object is found, so it is either null or has every field set.
     * The opt getters below never throw and fall back to "" or 0 for missing fields.
     */
    StartAdv adv = null;

    public void setCallback(KSGetAdvertisingImgTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.example/v1/adv/start");
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                JSONObject data = result.getJSONObject("data");
                adv = new StartAdv();
                adv.id = data.optString("id");
                adv.imageUrl = data.optString("image_url");
                adv.startTime = data.optLong("start_time");
                adv.endTime = data.optLong("end_time");
                adv.type = data.optInt("type");
                adv.value = data.optString("value");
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
            // Runs whenever a callback is set, with adv null on failure.
            callback.OnGetStartAdvData(adv);
        }
    }

    public interface KSGetAdvertisingImgTaskCallback {
        void OnGetStartAdvData(StartAdv adv);
    }
}
