/*
 * Loads the bookmarks of one book through the BookmarkDao singleton on a worker thread; it has no
 * callback and returns null, so the work shows only through the dao's state.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.dao.BookmarkDao;

/**
 * 预先把书签读入BookmarkDao缓存
 */
public class KSGetBookMarkTask extends AsyncTask {
    String bookID;

    public KSGetBookMarkTask(String bookId) {
        bookID = bookId;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        BookmarkDao.getInstance().loadBookmarks(bookID, false);
        return null;
    }
}
