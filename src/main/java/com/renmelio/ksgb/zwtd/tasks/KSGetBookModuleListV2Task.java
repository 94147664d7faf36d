/*
 * Fetches one recommendation module's book list from the server on a background thread and reports
 * it to a callback on the main thread. The constructor fixes the module type and a caller tag.
 * doInBackground picks the endpoint by type, sends a synchronous GET with the public parameters
 * added, and stores the parsed list in bookList. onPostExecute reads bookList to choose between
 * the error callback and the finish callback. For the chief recommendation module, parsing also
 * writes the books to the featured-book store as a side effect.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookFeaturedBean;
import com.renmelio.ksgb.zwtd.dao.FeaturedBookDao;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetBookModuleListV2Task extends  KSBaseAsyncTask {
    private static final String TAG = "KSGetBookModuleListV2Task";
    public enum BookModuleListTypeV2 {
        Chief_Recommend,
        Finish_Book,
        New_Book
    };

    Context mContext;
    KSGetBookModuleListV2TaskCallback callback;
    List<KSBookBean> bookList;
    BookModuleListTypeV2 type;
    /**
     * Opaque value passed back unchanged in both callback methods, so one listener can tell
     * several tasks apart.
     */
    int tag;

    public KSGetBookModuleListV2Task(Context mContext, BookModuleListTypeV2 type, int tag) {
        this.mContext = mContext;
        this.type = type;
        this.tag = tag;

    }

    public void setCallback(KSGetBookModuleListV2TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void cancelCallback() {
        // If the listener is cleared before doInBackground runs, the request is skipped; either
        // way, onPostExecute then delivers nothing.
        callback = null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // With no listener the request is skipped and bookList stays null.
            if (callback == null)
                return null;

            String url = "";
            switch (type) {
                case Chief_Recommend:
                    url = "http://api.reader.example/v1/recommendbook/cfg?module_no=1005&get_detail_info=1";
                    break;
                case Finish_Book:
                    url = "http://api.reader.example/v1/recommendbook/lists?page_no=1002&books_info=1&module_no=1022";
                    break;
                case New_Book:
                    url = "http://api.reader.example/v1/recommendbook/lists?page_no=1003&books_info=1&module_no=1032";
                    break;
            }

            RequestParams rp = new RequestParams(url);
            URLManager.addPublicParams(rp);
            String response = x.http().getSync(rp, String.class);
            // Stays null if the request or the parse throws, and onPostExecute reports that as an
            // error.
            bookList = getListFromJson(response, type);
        } catch (Throwable ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Returns null only when the JSON can't be read or a required key is missing. A non-zero
     * status code, or any type other than Chief_Recommend, yields an empty list, which
     * onPostExecute reports as a successful finish.
     */
    private List<KSBookBean> getListFromJson(String json, BookModuleListTypeV2 type) {
        List<KSBookBean> result = new LinkedList<>();
        try {
            JSONObject ob = new JSONObject(json);
            ob = ob.getJSONObject("result");
            JSONObject status = ob.getJSONObject("status");
            JSONArray array;
            if (status.optInt("code", -1) == 0) {
                // only the chief recommendation list is parsed
                switch (type) {
                    case Chief_Recommend:
                        array = ob.getJSONArray("data");
                        // Only the first element of data is read; its ids_detail_info array holds
                        // the book objects.
                        JSONArray ids_detail_info = array.getJSONObject(0).getJSONArray("ids_detail_info");
                        for (int i = 0; i < ids_detail_info.length(); ++i) {
                            result.add(new KSBookBean(ids_detail_info.getJSONObject(i)));
                        }

                        // The same objects are parsed a second time into featured beans, each with
                        // an empty banner URL. They are handed to the featured store in the same
                        // order as result.
                        List<KSBookFeaturedBean> featured_list = new ArrayList<>();
                        for (int i = 0; i < ids_detail_info.length(); i++) {
                            JSONObject aData = ids_detail_info.getJSONObject(i);
                            KSBookFeaturedBean bean = new KSBookFeaturedBean(aData);
                            bean.banner_url = "";
                            featured_list.add(bean);
                        }
                        // If the store update throws, the catch below discards result too, so the
                        // caller gets an error.
                        FeaturedBookDao.getInstance().updateFeatured(featured_list);

                        break;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (callback != null) {
            // A null list means the request or the parse failed. An empty list still counts as
            // finished.
            if (bookList == null) {
                callback.OnGetBookModuleV2ListError(tag);
            } else {
                callback.OnGetBookModuleV2ListFinish(tag, bookList);
            }
        }
    }

    public interface KSGetBookModuleListV2TaskCallback {
        public void OnGetBookModuleV2ListError(int tag);
        public void OnGetBookModuleV2ListFinish(int tag, List<KSBookBean> bookList);
    }
}
