/*
 * Writes a book's chapter list through ContentDao off the main thread. When the task is flagged as
 * a new book, it first saves the book itself through BookDao.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.ContentDao;

import java.util.List;

/**
 * 章节列表存入数据库; 整本更新时书籍信息一并保存
 */
public class KSUpdateChapterListTask extends AsyncTask {
    List<KSChapterBean> chapters;
    boolean isANewBook;
    KSBookBean bookInfo;

    /**
     * Leaves isANewBook false, so only chapters are saved and bookInfo stays unused.
     */
    public KSUpdateChapterListTask(List<KSChapterBean> chapters) {
        this.chapters = chapters;
    }

    public KSUpdateChapterListTask(List<KSChapterBean> chapters, boolean isANewBook, KSBookBean bookInfo) {
        this.chapters = chapters;
        this.isANewBook = isANewBook;
        this.bookInfo = bookInfo;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The book is saved before its chapters, so when both are written the book record comes
        // first.
        if (isANewBook) {
            BookDao.getInstance().saveBook(bookInfo);
        }
        ContentDao.getInstance().saveChapters(chapters);
        return null;
    }
}
