/*
 * Writes a bookshelf entry with insertOrUpdate on a background thread. Afterwards, on the UI
 * thread, it broadcasts a book-data-changed action so listeners can refresh. The task has no
 * callback, so cancelCallback has nothing to clear.
 */
package com.renmelio.ksgb.zwtd.tasks;

import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.epd.BroadcastSender;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;

/**
 * 插入数据库
 *
 */
public class KSSaveReadInfoTask extends KSBaseAsyncTask {
    private static final String TAG = "KSSaveReadInfoTask";

    private KSBookShelfBean readInfo;

    public KSSaveReadInfoTask(KSBookShelfBean info) {
        readInfo = info;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        BookShelfDao.getInstance().insertOrUpdate(readInfo);
        return null;
    }

    @Override
    public void cancelCallback() {

    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // 发送广播通知书籍数据有改变
        BroadcastSender.getInstance().sendBroadcast("com.renmelio.ksgb.zwtd.action.bookdatachanged");
    }
}
