/*
 * Loads a book's chapter list in two stages. First the cached copy comes from ContentDao on the
 * main thread before the task runs; then the full list comes from the server in the background.
 * Each stage reports through its own callback method. chapterList carries the cached list into
 * doInBackground so that a shorter server reply can be rejected. fromCache and fromServer choose
 * which stages run, and the listener must be set before execute because onPreExecute skips the
 * cache read when there is no listener.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetContentListTask extends KSBaseAsyncTask{

    private static final String TAG = "KSGetContentListTask";
    private Context mContext;
    private KSBookBean bookBean;
    /**
     * First chapter index sent to the server as start_index.
     */
    private int startIndex = 0;
    private int pageCount = 100;
    private KSGetContentListTaskCallback callback;
    private List<KSChapterBean> chapterList;
    private boolean fromCache;
    private boolean fromServer;

    @Override
    public void cancelCallback() {
        callback = null;
    }

    public KSGetContentListTask(Context context, KSBookBean bean) {
        this.mContext = context;
        this.bookBean = bean;
        fromCache = true;
        fromServer = true;
        startIndex = 0;
    }

    public KSGetContentListTask(Context context, KSBookBean bean, boolean fromCache, boolean fromServer, int startIndex) {
        this.mContext = context;
        this.bookBean = bean;
        this.fromCache = fromCache;
        this.fromServer = fromServer;
        this.startIndex = startIndex;
    }

    @Deprecated
    public KSGetContentListTask(Context context, KSBookBean bean, boolean fromCache, boolean fromServer, int startIndex, int count) {
        this.mContext = context;
        this.bookBean = bean;
        this.fromCache = fromCache;
        this.fromServer = fromServer;
        this.startIndex = startIndex;
        this.pageCount = count;
    }

    public void setListener(KSGetContentListTaskCallback listener) {
        callback = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (fromCache) {
            if (callback != null) {
                // Runs on the main thread. The same list stays in chapterList as the fallback for
                // the server stage.
                chapterList = ContentDao.getInstance().getAllChapters(bookBean.book_id);
                if (chapterList != null)
                    callback.OnGetContentListFromCache(chapterList, bookBean);
                else {
                    // A missing cache is reported as an empty list, never as null.
                    callback.OnGetContentListFromCache(new LinkedList<KSChapterBean>(), bookBean);
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        if (fromServer) {
            if (callback == null)
                return null;
            List<KSChapterBean> temp = getChapterList(startIndex);
            // With fromCache false or no cache, oldSize is 0, so any non-null server reply is
            // accepted. Example: 120 cached chapters and a 100-chapter reply returns early, and
            // onPostExecute then reports the 120 cached chapters as the network result.
            int oldSize = chapterList == null ? 0 : chapterList.size();
            // keep the cached list if the server returns fewer chapters
            if (temp == null || temp.size() < oldSize) {
                return null;
            }
            if (null != temp) {
                // Reached only when the server list is at least as long as the cached one.
                chapterList = temp;
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // When fromServer is set and a listener exists, the network callback fires with the server
        // list, the kept cached list, or an empty list.
        if (fromServer) {
            if (callback != null) {
                if (chapterList == null)
                    callback.OnGetContentListFromNet(new LinkedList<KSChapterBean>(), bookBean);
                else
                    callback.OnGetContentListFromNet(chapterList, bookBean);
            }
        }
    }

    /**
     * Asks for every chapter from startIndex with no page size. Returns null on a non-zero status
     * or any exception, and an empty list when data is empty.
     */
    private List<KSChapterBean> getChapterList(int startIndex) {
        List<KSChapterBean> result = new LinkedList<>();
        RequestParams rp = new RequestParams("http://api.reader.example/v1/chapter/alllists?");
        URLManager.addPublicParams(rp);
        rp.addBodyParameter("user_id", SettingUtil.getString("USER_ID"));
        rp.addQueryStringParameter("book_id", bookBean.book_id);
        rp.addQueryStringParameter("start_index", "" + startIndex);

        // Logs the request parameters before sending, at info level.
        Log.i(TAG, "getChapterList:Paramter:" + rp.toString());

        try {
            String response = x.http().getSync(rp, String.class);
            JSONObject jObj = new JSONObject(response);
            jObj = jObj.getJSONObject("result");
            JSONObject status = jObj.getJSONObject("status");
            if (status.optInt("code", -1) != 0) {
                return null;
            }
            JSONArray array = jObj.getJSONArray("data");
            for (int i = 0; i < array.length(); ++i) {
                KSChapterBean aBean;
                aBean = new KSChapterBean(array.getJSONObject(i), true);
                aBean.book_id = bookBean.book_id;
                result.add(aBean);
            }
        } catch (Throwable ex) {
            return null;
        }
        return result;
    }

    public interface KSGetContentListTaskCallback {
        public void OnGetContentListFromCache(List<KSChapterBean> contentList, KSBookBean thisBookBean);
        public void OnGetContentListFromNet(List<KSChapterBean> contentList, KSBookBean thisBookBean);
    }
}
