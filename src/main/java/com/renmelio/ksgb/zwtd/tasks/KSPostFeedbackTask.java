/*
 * Sends an error report (a type, its text and an optional chapter id) to the feedback endpoint off
 * the main thread. It then tells the callback, if one is set, whether the server accepted the
 * report. The outcome passes from doInBackground to onPostExecute through isSuccess, which
 * AsyncTask writes before it is read.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.os.AsyncTask;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 提交反馈: 类型, 内容, 相关章节id(可为空)
 */
public class KSPostFeedbackTask extends AsyncTask {
    private static final String TAG = "KSPostFeedbackTask";
    private Context mContext;
    KSPostFeedbackTaskCallback callback;
    String wrongType;
    String wrongContent;
    String contentID;
    /**
     * False until a parsed reply has status code 0, so network errors, bad JSON and missing keys
     * all end in OnPostFeedBackError.
     */
    boolean isSuccess = false;

    public KSPostFeedbackTask(Context context, String type, String content, String contentId) {
        mContext = context;
        wrongType = type;
        wrongContent = content;
        contentID = contentId;
    }

    public void setCallback(KSPostFeedbackTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            RequestParams rp = new RequestParams("http://api.reader.example/v1/feedback/add");
            URLManager.addPublicParams(rp);
            rp.addBodyParameter("wrong_type", wrongType);
            rp.addBodyParameter("wrong_content", wrongContent);
            rp.addBodyParameter("content_id", contentID);
            String s = x.http().postSync(rp, String.class);
            isSuccess = new JSONObject(s).getJSONObject("result").getJSONObject("status").optInt("code", -1) == 0;
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // setCallback has to be called before the task finishes, otherwise the result is dropped
        // silently.
        if (callback != null) {
            if (isSuccess) {
                callback.OnPostFeedBackSuccess();
            } else {
                callback.OnPostFeedBackError();
            }
        }
    }

    public interface KSPostFeedbackTaskCallback {
        void OnPostFeedBackSuccess();
        void OnPostFeedBackError();
    }
}
