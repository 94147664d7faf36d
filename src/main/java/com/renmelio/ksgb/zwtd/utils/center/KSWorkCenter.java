/*
 * Keeps the server's bookshelf in step with local adds and removes. A lazily made singleton hands
 * each request to a fresh AsyncTask, which POSTs the book id with the public parameters and only
 * logs the reply.
 */
package com.renmelio.ksgb.zwtd.utils.center;

import android.os.AsyncTask;

import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 书架的加入和移除同步到服务器
 */
public class KSWorkCenter {
    private static final String TAG = "KSWorkCenter";
    private static KSWorkCenter singleton;

    /**
     * synchronized, so two threads calling at once cannot each build an instance.
     */
    public static synchronized KSWorkCenter getSingleton() {
        if (singleton == null)
            singleton = new KSWorkCenter();
        return singleton;
    }

    public void add2BookShelf(String bookId) {
        syncBookShelf("http://api.reader.example/v1/bookshelf/add", bookId);
    }

    public void remove4BookShelf(String bookId) {
        syncBookShelf("http://api.reader.example/v1/bookshelf/del", bookId);
    }

    private void syncBookShelf(final String url, final String bookId) {
        // Each call gets its own task on THREAD_POOL_EXECUTOR, so requests run in parallel. An add
        // followed quickly by a remove of the same book may reach the server in either order.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    RequestParams rp = new RequestParams(url);
                    URLManager.addPublicParams(rp);
                    rp.addBodyParameter("book_id", bookId);
                    String content = x.http().postSync(rp, String.class);
                    Log.d(TAG, content);
                } catch (Throwable e) {
                    Log.e(TAG, e.toString());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
