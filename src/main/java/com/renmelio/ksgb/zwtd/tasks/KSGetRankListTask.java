/*
 * Fetches one page of a ranking list and hands the books, or a failure, to the callback. The three
 * enums given at construction choose the endpoint path and the site and period query values. The
 * success callback echoes the page index and the three enums, so the receiver can match the result
 * to its request.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookSiteType;
import com.renmelio.ksgb.zwtd.enums.RankDurantType;
import com.renmelio.ksgb.zwtd.enums.RankType;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.LinkedList;
import java.util.List;

/**
 * 排行榜: 畅销, 热搜, 新书; 男生或女生; 周, 月, 总榜
 */
public class KSGetRankListTask extends AsyncTask {
    private static final String TAG = "KSGetRankListTask";
    private Context mContext;
    KSGetRankListTaskCallback callback;
    RankType rankType;
    BookSiteType siteType;
    RankDurantType durantType;
    int pageIndex;
    int pageSize;
    int mTag;
    List<KSBookBean> books = null;

    public KSGetRankListTask(Context context, RankType rankType, BookSiteType siteType, RankDurantType durantType,
                             int pageIndex, int pageSize, int tag) {
        mContext = context;
        this.rankType = rankType;
        this.siteType = siteType;
        this.durantType = durantType;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        mTag = tag;
    }

    public void setCallback(KSGetRankListTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // WELL_SELL maps to "sell", HOT_SEARCH to "search", and any other value, null
            // included, to "onlinetime".
            String type = rankType == RankType.WELL_SELL ? "sell" : rankType == RankType.HOT_SEARCH ? "search" : "onlinetime";
            RequestParams rp = new RequestParams("http://api.novels.example/v1/booktop/" + type);
            URLManager.addPublicParams(rp);
            // Only Girl sends "2"; every other site type, null included, sends "1".
            rp.addQueryStringParameter("site", siteType == BookSiteType.Girl ? "2" : "1");
            // Week gives "week", Month gives "month" and anything else gives "all". For example, a
            // Month request for page 3 with 20 per page sends period=month, page=3 and num=20.
            rp.addQueryStringParameter("period", durantType == RankDurantType.Week ? "week" : durantType == RankDurantType.Month ? "month" : "all");
            rp.addQueryStringParameter("page", "" + pageIndex);
            rp.addQueryStringParameter("num", "" + pageSize);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            if (result.getJSONObject("status").optInt("code", -1) == 0) {
                JSONArray array = result.getJSONArray("data");
                List<KSBookBean> list = new LinkedList<>();
                // Each entry becomes a KSBookBean through its JSONObject constructor. A throw
                // there leaves books null, because the list is assigned only after the loop.
                for (int i = 0; i < array.length(); i++) {
                    list.add(new KSBookBean(array.getJSONObject(i)));
                }
                books = list;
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
            if (books != null) {
                callback.OnGetRankBookListSuccess(pageIndex, books, rankType, siteType, durantType);
            } else {
                // Failure reports only the page index; network, parse and status errors are not
                // told apart.
                callback.OnGetRankBookListFail(pageIndex);
            }
        }
    }

    public interface KSGetRankListTaskCallback {
        void OnGetRankBookListSuccess(int pageIndex, List<KSBookBean> list, RankType rankType, BookSiteType siteType,
                                      RankDurantType durantType);
        void OnGetRankBookListFail(int pageIndex);
    }
}
