/*
 * Keeps the reading shelf in two places: the table_bookshelf rows in SQLite and an in-memory list
 * of beans loaded when the singleton is first built. Lookups and getCachedBooks read only the
 * list, while insertBook, updateBook and deleteBook write the table through DbConnectionManager,
 * pairing each openDatabase with closeDatabase in a finally block. insertOrUpdate checks the list
 * to choose between the two writes, and insertBook and deleteBook also add to or remove from it.
 * The list therefore matches the table only while every write goes through this class.
 */
package com.renmelio.ksgb.zwtd.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BookShelfDao {
    private static BookShelfDao instance;
    private SQLiteDatabase database = null;

    private BookShelfDao() {
        // The field initializer that sets cache to null runs before this body, so the list built
        // here is kept; it starts in update_time order, newest first, from loadAllBooks.
        cache = new LinkedList<>();
        cache.addAll(loadAllBooks());
    }

    public static BookShelfDao getInstance() {
        // The single instance is built on the first call, and that call also runs the full table
        // read in the constructor.
        if (instance == null) {
            instance = new BookShelfDao();
        }
        return instance;
    }

    // 查询缓存中是否存在该book_id的KSBookShelfBean
    public KSBookShelfBean findByBookId(String bookId) {
        // A null or empty id returns null without scanning the list.
        if (TextUtils.isEmpty(bookId)) return null;
        // Linear scan that returns the first bean whose book_id matches.
        for (KSBookShelfBean item : cache) {
            if (item.book_id.equals(bookId)) {
                return item;
            }
        }
        return null;
    }

    //书架缓存
    private List<KSBookShelfBean> cache = null;

    public void insertOrUpdate(KSBookShelfBean item) {
        Log.d("BookDAO", "insertOrUpdateBookShelf");
        if (item == null) return;
        boolean add = true;
        // There are three cases. If a bean equal to item, by the bean's equals, is already listed,
        // add stays true and only updateBook runs. If a different bean has the same book_id, item
        // replaces it in the list and then updateBook runs. If nothing matches, add is false and
        // insertBook writes the row and puts item at the front of the list.
        if (!cache.contains(item)) {
            add = false;
            KSBookShelfBean existing = null;
            for (KSBookShelfBean book : cache)
                if (book.book_id.equals(item.book_id)) {
                    existing = book;
                    add = true;
                    break;
                }
            if (null != existing) {
                // Removing then appending moves the replacement to the end of the list;
                // getCachedBooks re-sorts before handing the list out.
                cache.remove(existing);
                cache.add(item);
            }
        }
        if (add)
            updateBook(item);
        else
            insertBook(item);
    }

    public int updateBook(KSBookShelfBean book) {
        if (book == null) {
            return 0;
        }
        int result = 0;
        SQLiteDatabase db = null;
        try {
            // A null, empty or whitespace-only id returns 0 before the database is opened.
            if (book.book_id == null || book.book_id.trim().equals("")) {
                return 0;
            }
            db = DbConnectionManager.getInstance().openDatabase(false);
            Log.d("KSBookDBCenter", "BookDAO updateBookShelf");
            ContentValues values = new ContentValues();
            String where = "book_id=?";
            values.put("book_id", book.book_id);
            // A null or empty content_id is left out of the values, so the stored content_id is
            // kept rather than overwritten.
            if (book.content_id != null && !book.content_id.equals("")) {
                values.put("content_id", book.content_id);
            }
            values.put("current_page", book.current_page);
            values.put("update_time", book.update_time);
            values.put("book_title", book.book_title);
            values.put("title", book.title);
            values.put("cover_url", book.cover_url);
            values.put("percent", book.percent);
            // Returns the number of rows matched by book_id. The list is not touched here;
            // insertOrUpdate keeps it in step.
            result = db.update("table_bookshelf", values, where, new String[]{book.book_id});
        } catch (Exception e) {
            // Any failure is logged and result stays 0, the same value as when no row matched.
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        return result;
    }

    public void insertBook(KSBookShelfBean book) {
        if (book == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(false);
            Log.d("KSBookDBCenter", "BookDAO insertBookShelf");
            ContentValues values = new ContentValues();
            values.put("book_id", book.book_id);
            values.put("content_id", book.content_id);
            values.put("current_page", book.current_page);
            values.put("update_time", book.update_time);
            values.put("book_title", book.book_title);
            values.put("title", book.title);
            values.put("cover_url", book.cover_url);
            values.put("percent", book.percent);
            db.insert("table_bookshelf", null, values);
            // The bean goes to the front of the list only after insert returns without throwing;
            // on an exception the list is unchanged.
            cache.add(0, book);
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }

    public int deleteBook(String bookId) {
        if (bookId == null || bookId.equals("")) {
            return 0;
        }
        int count = 0;
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(false);
            Log.d("KSBookDBCenter", "BookDAO delBookShelf");
            count = db.delete("table_bookshelf", "book_id=?", new String[]{bookId});
            // The list entry is removed only after delete returns, so an exception from delete
            // leaves the list as it was.
            KSBookShelfBean cached = this.findByBookId(bookId);
            if (cached != null) {
                cache.remove(cached);
            }
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        return count;
    }

    public List<KSBookShelfBean> getCachedBooks() {
        Log.d("BookDAO", "getBookShelfListFromCache");
        // Collections.sort needs the bean to be Comparable and sorts the live list in place. The
        // reference returned is the cache itself, so changes made by callers change the cache.
        java.util.Collections.sort(cache);
        return cache;
    }

    public List<KSBookShelfBean> loadAllBooks() {
        // Newest first, the order the constructor uses to fill the cache.
        return queryBooks(true);
    }

    /**
     * descending=true sorts by update_time descending (newest first); false sorts ascending. The
     * cursor indexes below must follow the column order of this select. On an error, the rows read
     * so far are returned.
     */
    public List<KSBookShelfBean> queryBooks(boolean descending) {
        List<KSBookShelfBean> bookList = new LinkedList<>();
        SQLiteDatabase db = null;
        try {
            // tail is appended to the order by clause; left empty, SQLite's default ascending
            // order applies.
            String tail = "";
            if (descending) {
                tail = " desc";
            }
            db = DbConnectionManager.getInstance().openDatabase(true);
            Log.d("KSBookDBCenter", "BookDAO getBookShelfList");
            String sql = "select book_id,content_id,current_page,update_time,book_title,title,cover_url,percent from table_bookshelf order by update_time" + tail;
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String book_id = cursor.getString(0);
                String content_id = cursor.getString(1);
                int current_page = cursor.getInt(2);
                long update_time = cursor.getLong(3);
                String book_title = cursor.getString(4);
                String title = cursor.getString(5);
                String cover_url = cursor.getString(6);
                float percent = cursor.getFloat(7);
                KSBookShelfBean mBookShelfBean = new KSBookShelfBean(book_id, content_id, current_page, update_time, book_title, title, cover_url, percent);
                bookList.add(mBookShelfBean);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        return bookList;
    }
}
