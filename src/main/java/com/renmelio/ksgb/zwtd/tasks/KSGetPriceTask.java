/*
 * Loads coin top-up and VIP prices in two stages. onPreExecute parses the JSON cached in settings
 * and reports it through OnGetPriceCache; doInBackground then fetches fresh JSON and caches it
 * when it parses, and onPostExecute reports OnGetPrice or OnGetPriceFail. Both stages share
 * parsePrice, which fills lists the caller supplies, so cached and network data follow the same
 * rules. onPreExecute runs inside execute, so setCallback must come before execute or the cache
 * stage reports to nobody.
 */
package com.renmelio.ksgb.zwtd.tasks;

import com.renmelio.ksgb.reader.model.CoinPrice;
import com.renmelio.ksgb.reader.model.PriceSummary;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.LinkedList;
import java.util.List;

/**
 * 充值和VIP价格: 先回调缓存(SettingUtil.getPriceJson), 再联网更新缓存后回调
 */
public class KSGetPriceTask extends KSBaseAsyncTask {
    private static final String TAG = "KSGetPriceTask";
    KSGetPriceTaskCallback callback;
    List<CoinPrice> coins = new LinkedList<>();
    List<PriceSummary> vips = new LinkedList<>();
    boolean isSuccess = false;

    public void setCallback(KSGetPriceTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void cancelCallback() {
        callback = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Local lists keep the cache results apart from coins and vips, which only the network
        // stage fills.
        List<CoinPrice> cacheCoins = new LinkedList<>();
        List<PriceSummary> cacheVips = new LinkedList<>();
        try {
            // If parsing throws midway, the lists may hold the entries read so far, and they are
            // still reported below.
            parsePrice(SettingUtil.getPriceJson(), cacheCoins, cacheVips);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        // The cache callback fires even when nothing was cached or parsing failed; it then
        // receives empty or partial lists.
        if (callback != null) {
            callback.OnGetPriceCache(cacheCoins, cacheVips);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.example/v1/pay/price");
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            // Only a response that parses completely is written to the cache, so a failed or
            // malformed response keeps the previous cache in place.
            if (parsePrice(content, coins, vips)) {
                SettingUtil.setPriceJson(content);
                // If parsing throws partway, coins may hold some entries, but isSuccess stays
                // false and only the fail callback runs.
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
                callback.OnGetPrice(coins, vips);
            } else {
                callback.OnGetPriceFail();
            }
        }
    }

    // buy: rmb(分), coin, send_coin; vip: 另有days
    private boolean parsePrice(String json, List<CoinPrice> coinList, List<PriceSummary> vipList) throws JSONException {
        JSONObject result = new JSONObject(json).getJSONObject("result");
        if (result.getJSONObject("status").optInt("code", -1) != 0)
            return false;
        JSONObject data = result.getJSONObject("data");
        JSONArray buy = data.getJSONArray("buy");
        for (int i = 0; i < buy.length(); i++) {
            JSONObject o = buy.getJSONObject(i);
            CoinPrice coin = new CoinPrice();
            coin.price = o.optInt("rmb");
            coin.amount = o.optInt("coin");
            coin.bonus = o.optInt("send_coin");
            coinList.add(coin);
        }
        JSONArray vip = data.getJSONArray("vip");
        for (int i = 0; i < vip.length(); i++) {
            JSONObject o = vip.getJSONObject(i);
            PriceSummary summary = new PriceSummary();
            summary.price = o.optInt("rmb");
            summary.coins = o.optInt("coin");
            summary.bonusCoins = o.optInt("send_coin");
            summary.days = o.optInt("days");
            vipList.add(summary);
        }
        return true;
    }

    public interface KSGetPriceTaskCallback {
        void OnGetPrice(List<CoinPrice> coins, List<PriceSummary> vips);
        void OnGetPriceFail();
        void OnGetPriceCache(List<CoinPrice> coins, List<PriceSummary> vips);
    }
}
