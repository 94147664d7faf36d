/*
 * Removes a local txt book and its data: the shelf entry, the bookmarks, the chapters and finally
 * the book record. Books whose is_online is anything other than "-1" are left alone. There is no
 * callback.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.dao.BookmarkDao;
import com.renmelio.ksgb.zwtd.dao.ContentDao;

public class KSDelLocalTxtTask extends KSBaseAsyncTask {
    KSBookBean book;
    Context mContext;
    public KSDelLocalTxtTask(Context context,KSBookBean book){
        this.book = book;
        mContext = context;
    }
    @Override
    protected Object doInBackground(Object[] params) {
        // "-1" marks a local txt book
        if(book.is_online.equals("-1")) {
            // The book record is deleted last, after the data tied to it.
            BookShelfDao.getInstance().deleteBook(book.book_id);
            BookmarkDao.getInstance().deleteBookmarks(book);
            ContentDao.getInstance().deleteChapters(book);
            BookDao.getInstance().deleteBook(book);
        }
        return null;
    }

    @Override
    public void cancelCallback() {

    }
}
