/*
 * Logs the user in, or binds an OAuth account, and caches the returned profile in SettingUtil.
 * With an openID it sends the OAuth fields. Without one it sends only the public parameters and
 * leaves the stored platform and union id alone. On status 0 it stores the user, balance, VIP,
 * price and avatar values, and notes whether the user id differs from the one stored before.
 * onPostExecute then calls success with that flag, or calls failure.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.KSApplication;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSBindOauthTask extends AsyncTask {
    private static final String TAG = "KSBindOauthTask";
    boolean isSuccess;
    KSBindOauthTaskCallback callback;
    String openID;
    String nickName;
    String bindType;
    String headerUrl;
    String accessToken;
    boolean isReloadUser = false;

    public KSBindOauthTask(String unionID,String nick,String type,String headimgUrl,String accessToken){
        openID = unionID;
        nickName = nick;
        bindType = type;
        headerUrl = headimgUrl;
        isSuccess = false;
        this.accessToken = accessToken;
    }
    public void setCallback(KSBindOauthTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try{
            // Read before USER_ID is overwritten below, so the comparison can tell whether the
            // account changed.
            String lastUserId = SettingUtil.getString("USER_ID");
            RequestParams rp = new RequestParams("https://api.reader.example/v1/user/login");
            URLManager.addPublicParams(rp);
            // KSLoginAsyncTask passes no openID: it refreshes the current user by the public params
            if(openID != null){
            rp.addBodyParameter("version", "2");
            rp.addBodyParameter("openid",openID);
            rp.addBodyParameter("type",bindType);
            rp.addBodyParameter("access_token",accessToken);
            rp.addBodyParameter("user_name",nickName);
            }
            // Only platform index 1 adds the fixed source parameter.
            if(KSApplication.platformIndex == 1){
                rp.addBodyParameter("source","weikanshuchangdu-majia");
            }
            String content = x.http().postSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if(result.getJSONObject("status").optInt("code",-1) == 0){
                JSONObject dataObject = result.getJSONObject("data");
                String userid = dataObject.getString("user_id");
                // With nothing stored before, lastUserId is null, equals returns false and a
                // reload is flagged. A stored "42" and a returned "42" give false.
                if(userid.equals(lastUserId)){
                    isReloadUser = false;
                }else{
                    isReloadUser = true;
                }
                String username = dataObject.getString("user_name");
                // user_id, user_name and device_id are read with getString, so if any is absent
                // the call throws before any setting is written and the task fails.
                SettingUtil.setString("REGISTER_DEVICE_ID", dataObject.getString("device_id"));
                String accountBalance = dataObject.optString("account_balance","0");
                // "-1" marks an absent give_coin, and USER_GOLD is then left unchanged.
                String userGold = dataObject.optString("give_coin","-1");
                // Nickname and avatar fall back to the values given to the constructor.
                String userNickname = dataObject.optString("nickname",nickName);
                String userHeaderUrl = dataObject.optString("headimgurl",headerUrl);
                String vipStartTime = dataObject.optString("vip_star_time","0");
                String vipEndTime = dataObject.optString("vip_end_time","0");
                String vipType = dataObject.optString("vip_type","0");
                double giveDis = dataObject.optDouble("vip_discount",1.0);
                int basePrice = dataObject.optInt("base_price",5);


                SettingUtil.setString("USER_NAME",username);
                SettingUtil.setString("USER_ID",userid);
                SettingUtil.setString("ACCOUNT_BALANCE", accountBalance);
                SettingUtil.setString("OAUTH_NICK_NAME", userNickname);
                // Platform and union id are stored only for a real OAuth bind, not for a refresh
                // without an openID.
                if(openID != null){
                SettingUtil.setString("OAUTH_LOING_PLATFORM", bindType);
                SettingUtil.setString("OAUTH_UNION_ID", openID);
                }
                // Appending "000" scales the value by 1000 as text, so "12" becomes "12000" and
                // the default "0" becomes "0000".
                SettingUtil.setString("VIP_START_TIME", vipStartTime+"000");
                SettingUtil.setString("VIP_END_TIME", vipEndTime + "000");
                SettingUtil.setString("VIP_TYPE", vipType);
                SettingUtil.setFloat("VIP_DISCOUNT", (float) giveDis);
                // base_price is read as an int, default 5, and stored as a float.
                SettingUtil.setFloat("BASE_PRICE", basePrice);
                // Runs after the VIP values above have been stored.
                if (SettingUtil.isFreeVip()) {
                    ToastMaker.showToastShort("VIP已领取");
                }
                // A non-empty avatar URL from the constructor wins. Otherwise the server's
                // headimgurl is used, which itself defaults to the constructor value.
                if (headerUrl!=null && !headerUrl.equals(""))
                    SettingUtil.setString("USER_HEADER_IMG_URL", headerUrl);
                else
                    SettingUtil.setString("USER_HEADER_IMG_URL", userHeaderUrl);

                if(!userGold.equals("-1")){
                    SettingUtil.setString("USER_GOLD", userGold);
                }
                isSuccess = true;
            }else{
                isSuccess = false;
                // The raw response is logged for any non-zero status code.
                Log.e(TAG,content);
            }
        }catch(Throwable e){
            Log.e(TAG,e.toString());
            isSuccess = false;
        }
        return null;
    }



    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if(isSuccess){
            if(callback != null){
                callback.OnKSBindOauthTaskSuccess(isReloadUser);
            }
        }else{
            if(callback != null){
                callback.OnKSBindOauthTaskFail();
            }
        }
    }

    public interface KSBindOauthTaskCallback{
        void OnKSBindOauthTaskSuccess(boolean isReloadUser);
        void OnKSBindOauthTaskFail();
    }
}
