/*
 * Refreshes home-page banner data at most once per five minutes, using the time stored under
 * BANNER_UPDATE_TIME_V6. A first GET fetches the slides and saves them through FeaturedBookDao.
 * getBannerV1 then fetches the recommendation config and stores the book-id string of each known
 * page and module pair in SharedPreferences. After any run that got past the throttle,
 * onPostExecute broadcasts the book-data-changed action, whether or not the requests succeeded.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.dao.FeaturedBookDao;
import com.renmelio.ksgb.zwtd.bean.KSBookFeaturedBean;
import com.renmelio.ksgb.zwtd.epd.BroadcastSender;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.SharedPreferencesUtil;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetBannersTask extends AsyncTask {
    private static final String TAG = "KSGetBannersTask";
    Context mContext;
    /**
     * True once the throttle lets a fetch run, regardless of the outcome.
     */
    boolean isUpdate = false;

    public KSGetBannersTask(Context context){
        mContext = context;
    }
    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // The default 0 makes the first run always fetch.
            long lastTime = SettingUtil.getLong("BANNER_UPDATE_TIME_V6", 0L);
            long curTime = System.currentTimeMillis();
            // Refresh at most once every five minutes
            if ((curTime - lastTime) < 300000L) {
                return null;
            }
            // Set before any request, so listeners are notified even when both requests fail.
            isUpdate = true;
            RequestParams rp = new RequestParams("https://api.reader.example/v1/slide/lists?");
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                // The time is saved only on status 0, so a failed attempt is retried on the next
                // run.
                SettingUtil.setLong("BANNER_UPDATE_TIME_V6", curTime);
                JSONArray rows = result.getJSONArray("data");
                int bcount = rows.length();
                List<KSBookFeaturedBean> beans = new ArrayList<KSBookFeaturedBean>();
                for (int i = 0; i < bcount; i++) {
                    JSONObject row = rows.getJSONObject(i);
                    KSBookFeaturedBean newbean = new KSBookFeaturedBean(row);
                    beans.add(newbean);
                }
                FeaturedBookDao.getInstance().saveFeatured(beans);
            }

            // Runs even when the slide status is non-zero, but not when an exception above jumped
            // to the catch.
            getBannerV1();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if(isUpdate) {
            BroadcastSender.getInstance().sendBroadcast("com.renmelio.ksgb.zwtd.action.bookdatachanged");
        }
    }

    /**
     * Has its own try/catch, so a config error is only logged and cannot reach the caller.
     */
    private void getBannerV1(){
        try {
            RequestParams rp = new RequestParams("https://api.reader.example/v1/recommendbook/cfg?");
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                JSONArray rows = result.getJSONArray("data");

                JSONObject row = null;
                long page_no = 0;
                String module_no = null;
                String ids_type = null;
                String b_ids = null;
                for(int i=0;i<rows.length();i++) {
                    row = rows.getJSONObject(i);
                    // The defaults make a row with missing fields match no branch below.
                    page_no = row.optLong("page_no", 0L);
                    module_no = row.optString("module_no", "");
                    ids_type = row.optString("ids_type", "");
                    b_ids = row.optString("book_ids", "");

                    // A row must match all three fields. For example page 1001, module "1011" and
                    // type "image_url" go to the Free key. Rows matching nothing are ignored, and
                    // a later matching row overwrites an earlier one.
                    if ((page_no == 1000L) && (ids_type.equals("image_url")) && (module_no.equals("1001"))) {
                        SharedPreferencesUtil.saveString(mContext, "STR_Banner_Disocvery_Selected_Data_V2", b_ids);
                    } else if ((page_no == 1001L) && (ids_type.equals("image_url")) && (module_no.equals("1011"))) {
                        SharedPreferencesUtil.saveString(mContext, "STR_Banner_Disocvery_Free_Data", b_ids);
                    } else if ((page_no == 1002L) && (ids_type.equals("image_url")) && (module_no.equals("1021"))) {
                        SharedPreferencesUtil.saveString(mContext, "STR_Banner_Disocvery_Boy_Data", b_ids);
                    } else if ((page_no == 1003L) && (ids_type.equals("image_url")) && (module_no.equals("1031"))) {
                        SharedPreferencesUtil.saveString(mContext, "STR_Banner_Disocvery_Girl_Data", b_ids);
                    } else if ((page_no == 1005L) && (ids_type.equals("image_url")) && (module_no.equals("1052"))) {
                        SharedPreferencesUtil.saveString(mContext, "STR_Banner_Sorts_Data", b_ids);
                    }
                }
            }
        }catch(Exception e){
            Log.e(TAG,e.toString());
        }catch(Throwable e2){
            Log.e(TAG,e2.toString());
        }
    }
}
