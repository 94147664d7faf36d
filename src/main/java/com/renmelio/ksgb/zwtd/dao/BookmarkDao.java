/*
 * Keeps table_bookmark rows per book in a cached list that callers hold on to. loadBookmarks fills
 * the list, and getBookmarks loads it on first use and returns it. The delete methods change the
 * list in place along with the table. insertBookmark only writes the row, so a forced reload is
 * needed to see the new bookmark in the list. A failed read leaves the list with whatever rows
 * were read, possibly none.
 */
package com.renmelio.ksgb.zwtd.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookmarkBean;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * table_bookmark with one cached list per book, newest first. getBookmarks always hands out the
 * same list for a book: a reload refills it and a delete removes from it.
 */
public class BookmarkDao {
    private static BookmarkDao instance;
    /**
     * A plain HashMap guarded by the synchronized methods; insertBookmark, the one unsynchronized
     * method, never touches it.
     */
    private final Map<String, List<KSBookmarkBean>> cache = new HashMap<>();

    private BookmarkDao() {
    }

    public static synchronized BookmarkDao getInstance() {
        if (instance == null) {
            instance = new BookmarkDao();
        }
        return instance;
    }

    public synchronized List<KSBookmarkBean> getBookmarks(String bookId) {
        // Returns the cached list itself, so the caller later sees reloads and deletes without
        // calling again.
        loadBookmarks(bookId, false);
        return cache.get(bookId);
    }

    /**
     * Reads the book's bookmarks from the table unless they are cached; force reads them anyway.
     */
    public synchronized void loadBookmarks(String bookId, boolean force) {
        List<KSBookmarkBean> list = cache.get(bookId);
        if (list != null && !force) return;
        // The list is created once and then kept. Later loads clear and refill it instead of
        // replacing it, so references handed out earlier stay current.
        if (list == null) {
            list = new LinkedList<>();
            cache.put(bookId, list);
        }
        // Rows are gathered apart and copied into the cached list after the query. On a failed
        // query the cached list ends up holding only the rows read before the error, possibly
        // none.
        List<KSBookmarkBean> rows = new LinkedList<>();
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(true);
            Log.d("KSBookDBCenter", "BookmarkDAO loadBookmarks");
            Cursor c = db.rawQuery("select book_id,content_id,current_page,update_time,description from table_bookmark "
                    + "where book_id=? order by update_time desc", new String[]{bookId});
            while (c.moveToNext()) {
                KSBookmarkBean b = new KSBookmarkBean();
                b.book_id = c.getString(0);
                b.content_id = c.getString(1);
                b.current_page = c.getInt(2);
                b.update_time = c.getLong(3);
                b.description = c.getString(4);
                rows.add(b);
            }
            c.close();
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        list.clear();
        list.addAll(rows);
    }

    /**
     * Writes the row only; loadBookmarks(bookId, true) brings it into the cached list.
     */
    public void insertBookmark(KSBookmarkBean bookmark) {
        if (bookmark == null) return;
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(false);
            Log.d("KSBookDBCenter", "BookmarkDAO insertBookmark");
            ContentValues cv = new ContentValues();
            cv.put("book_id", bookmark.book_id);
            cv.put("content_id", bookmark.content_id);
            cv.put("current_page", bookmark.current_page);
            cv.put("update_time", bookmark.update_time);
            cv.put("description", bookmark.description);
            db.insert("table_bookmark", null, cv);
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }

    /**
     * The row is matched by book, chapter, page and time, and the bean leaves the cached list.
     */
    public synchronized void deleteBookmark(KSBookmarkBean bookmark) {
        if (bookmark == null) return;
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(false);
            Log.d("KSBookDBCenter", "BookmarkDAO deleteBookmark");
            // All four columns must match, so two bookmarks on the same page of a chapter are told
            // apart only by update_time.
            db.delete("table_bookmark", "book_id=? and content_id=? and current_page=? and update_time=?",
                    new String[]{bookmark.book_id, bookmark.content_id, bookmark.current_page + "", bookmark.update_time + ""});
            List<KSBookmarkBean> list = cache.get(bookmark.book_id);
            // List.remove relies on equals, which KSBookmarkBean does not override. Only the very
            // bean held in the cached list is removed; an equal-looking copy leaves the list
            // unchanged.
            if (list != null) list.remove(bookmark);
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }

    public synchronized void deleteBookmarks(KSBookBean book) {
        if (book == null) return;
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(false);
            Log.d("KSBookDBCenter", "BookmarkDAO deleteBookmarks");
            db.delete("table_bookmark", "book_id=?", new String[]{book.book_id});
            List<KSBookmarkBean> list = cache.get(book.book_id);
            // The list is emptied, not dropped, so holders see no bookmarks and a later
            // getBookmarks returns the same empty list without querying.
            if (list != null) list.clear();
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }
}
