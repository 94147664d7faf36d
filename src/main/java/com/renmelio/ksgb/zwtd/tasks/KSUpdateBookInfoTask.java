/*
 * Saves one book's details through BookDao on a background thread, so the database write stays off
 * the main thread; nothing is reported back.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;

/**
 * 书籍信息存入数据库
 */
public class KSUpdateBookInfoTask extends AsyncTask {
    KSBookBean book;

    public KSUpdateBookInfoTask(KSBookBean book) {
        this.book = book;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        BookDao.getInstance().saveBook(book);
        return null;
    }
}
