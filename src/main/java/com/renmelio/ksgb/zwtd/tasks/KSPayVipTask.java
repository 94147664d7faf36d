/*
 * Creates a VIP purchase order, with buy_type "2", for WeChat or Alipay and passes the parsed
 * order to a callback. doInBackground chooses the endpoint from payWay, adds the public
 * parameters, amount and buy type, posts synchronously and, when result.status.code is 0, stores
 * the converted order in orderInfo. onPostExecute calls the success callback when orderInfo is set
 * and the fail callback otherwise. cancelCallback clears the listener so neither callback is
 * called.
 */
package com.renmelio.ksgb.zwtd.tasks;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.enums.KSPayWay;
import com.renmelio.ksgb.reader.model.AlipayOrder;
import com.renmelio.ksgb.reader.model.BaseModel;
import com.renmelio.ksgb.reader.model.ChapterMeta;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 生成vip订单
 *
 * 回调接口 callback@KSPayAsynTaskCallback
 */
public class KSPayVipTask extends KSBaseAsyncTask {
    private static final String TAG = "KSPayVipTask";

    private KSPayWay payWay;
    private float money;
    /**
     * Private and cleared by cancelCallback; this nested interface shares its name with the one in
     * KSPayAsynTask but has its own VIP methods.
     */
    private KSPayAsynTaskCallback callback;

    /**
     * Remains null unless a complete order was parsed.
     */
    BaseModel orderInfo;

    public KSPayVipTask(KSPayWay way, float money) {
        payWay = way;
        this.money = money;
    }

    public interface KSPayAsynTaskCallback {
        void OnVipOrderGenSuccess(KSPayWay way, BaseModel res);

        void OnVipOrderGenFail(KSPayWay way);
    }

    public void setCallback(KSPayAsynTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void cancelCallback() {
        callback = null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        RequestParams req = null;
        if (payWay == KSPayWay.PW_Wechat) {
            req = new RequestParams("http://api.example/v1/pay/weixinapp");
        } else if (payWay == KSPayWay.PW_Alipay) {
            req = new RequestParams("http://api.example/v1/pay/aliorder?");
        }
        URLManager.addPublicParams(req);
        // The float is sent as text, for example 68f gives "68.0".
        req.addBodyParameter("total_fee", "" + money);
        req.addBodyParameter("buy_type", "2");
        // When platformIndex is 1 an extra source field is added to the body.
        if (KSApplication.platformIndex == 1) {
            req.addBodyParameter("source", "weikanshuchangdu-majia");
        }
        try {
            String response = x.http().postSync(req, String.class);
            if (response != null && !response.equals("")) {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject jsonObjectResult = jsonObject
                        .getJSONObject("result");
                // A non-zero or missing status code leaves orderInfo null, which leads to the fail
                // callback.
                if (jsonObjectResult.getJSONObject("status").optInt("code", -1) == 0) {
                    JSONObject data = jsonObjectResult.getJSONObject("data");
                    if (payWay == KSPayWay.PW_Wechat) {
                        // The WeChat reply is stored in ChapterMeta fields: appId in bookId,
                        // partnerId in name, prepayId in author, packageValue in coverUrl,
                        // nonceStr in intro, timeStamp in updateTime, sign in sourceUrl. getString
                        // and getLong throw on a missing key, so the order then fails.
                        ChapterMeta order = new ChapterMeta();
                        order.bookId = data.getString("appId");
                        order.name = data.getString("partnerId");
                        order.author = data.getString("prepayId");
                        order.coverUrl = data.getString("packageValue");
                        order.intro = data.getString("nonceStr");
                        order.updateTime = data.getLong("timeStamp");
                        order.sourceUrl = data.getString("sign");
                        orderInfo = order;
                    } else if (payWay == KSPayWay.PW_Alipay) {
                        // optString turns missing Alipay keys into "", so an incomplete reply
                        // still yields an order.
                        AlipayOrder order = new AlipayOrder();
                        order.appId = data.optString("app_id");
                        order.method = data.optString("method");
                        order.charset = data.optString("charset");
                        order.signType = data.optString("sign_type");
                        order.timestamp = data.optString("timestamp");
                        order.version = data.optString("version");
                        order.notifyUrl = data.optString("notify_url");
                        order.bizContent = data.optString("biz_content");
                        order.sign = data.optString("sign");
                        order.orderInfo = data.optString("orderinfo");
                        orderInfo = order;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Clearing orderInfo makes every exception end in OnVipOrderGenFail.
            orderInfo = null;
        } catch (Throwable e) {
            // Also catches Errors that the Exception branch lets through.
            Log.e(TAG, e.toString());
            orderInfo = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (callback != null) {
            if (orderInfo != null) {
                callback.OnVipOrderGenSuccess(payWay, orderInfo);
            } else {
                callback.OnVipOrderGenFail(payWay);
            }
        }
    }
}
