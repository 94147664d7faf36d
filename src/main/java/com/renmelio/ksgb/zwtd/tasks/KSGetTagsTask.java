/*
 * Loads the category tag lists in two stages. onPreExecute parses the cached data object from
 * settings and reports it through OnGetTagListFromCache. doInBackground then fetches fresh tags
 * and stores their data object as the new cache, and onPostExecute reports success or failure.
 * Both stages use parseTags, which reads the top, boy and girl arrays into lists the caller
 * supplies. onPreExecute runs inside execute, so the callback must be set before execute for the
 * cache stage to be seen.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renmelio.ksgb.reader.model.BookTag;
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
 * 分类标签: 先回调缓存(没有缓存时为空列表), 再联网更新缓存后回调
 */
public class KSGetTagsTask extends AsyncTask {
    private static final String TAG = "KSGetTagsTask";
    /**
     * Settings key that holds only the data object of the last good response, not the whole
     * response, so the cache stage parses it directly without a status check.
     */
    private static final String TAG_LIST_CACHE = "TAG_LIST_CACHE";
    private Context mContext;
    KSGetTagsTaskCallback callback;
    List<BookTag> topTags = new LinkedList<>();
    List<BookTag> boyTags = new LinkedList<>();
    List<BookTag> girlTags = new LinkedList<>();
    boolean isSuccess = false;
    /**
     * Holds the server's status msg only when the status code is non-zero; an exception leaves it
     * empty.
     */
    String msg = "";

    public KSGetTagsTask(Context context) {
        mContext = context;
    }

    public void setCallback(KSGetTagsTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        List<BookTag> top = new LinkedList<>();
        List<BookTag> boys = new LinkedList<>();
        List<BookTag> girls = new LinkedList<>();
        try {
            String cache = SettingUtil.getString(TAG_LIST_CACHE);
            // With no cache the lists stay empty and the callback still fires. A cache missing one
            // of the arrays throws, which can leave the earlier lists filled.
            if (!cache.equals(""))
                parseTags(new JSONObject(cache), top, boys, girls);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        if (callback != null) {
            callback.OnGetTagListFromCache(top, boys, girls);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.novels.example/v1/tag/lists");
            URLManager.addPublicParams(rp);
            String content = x.http().getSync(rp, String.class);
            JSONObject result = new JSONObject(content).getJSONObject("result");
            JSONObject status = result.getJSONObject("status");
            if (status.optInt("code", -1) == 0) {
                JSONObject data = result.getJSONObject("data");
                // Parsing comes before the cache write, so data that fails to parse never replaces
                // the cache. Lists filled before the throw are not reported, because isSuccess
                // stays false.
                parseTags(data, topTags, boyTags, girlTags);
                SettingUtil.setString(TAG_LIST_CACHE, data.toString());
                isSuccess = true;
            } else {
                msg = status.optString("msg");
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
                callback.OnGetTagListSuccess(topTags, boyTags, girlTags);
            } else {
                callback.OnGetTagListFail(msg);
            }
        }
    }

    /**
     * The order matters only for partial results: a missing boy array throws after top has been
     * filled and before girls is touched.
     */
    private void parseTags(JSONObject data, List<BookTag> top, List<BookTag> boys, List<BookTag> girls) throws JSONException {
        parseTags(data.getJSONArray("top"), top);
        parseTags(data.getJSONArray("boy"), boys);
        parseTags(data.getJSONArray("girl"), girls);
    }

    /**
     * optString gives "" for a missing field, while getJSONObject throws for an entry that is not
     * an object and stops the loop.
     */
    private void parseTags(JSONArray array, List<BookTag> tags) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            BookTag tag = new BookTag();
            tag.name = o.optString("name");
            tag.channel = o.optString("channel");
            tag.searchKeyword = o.optString("search_keyword");
            tag.extraKeyword = o.optString("extra_keyword");
            tags.add(tag);
        }
    }

    public interface KSGetTagsTaskCallback {
        void OnGetTagListSuccess(List<BookTag> top, List<BookTag> boys, List<BookTag> girls);
        void OnGetTagListFromCache(List<BookTag> top, List<BookTag> boys, List<BookTag> girls);
        void OnGetTagListFail(String msg);
    }
}
