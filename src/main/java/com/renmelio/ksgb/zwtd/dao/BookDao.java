/*
 * Reads and writes table_book rows as KSBookBean objects and keeps every bean read or saved in a
 * map keyed by book_id, so repeated getBook calls skip the database. saveBooks and deleteBook keep
 * the map in step with the table, while loadBooks only warms it. Each call opens a connection from
 * DbConnectionManager and closes it in finally. Database errors are logged and swallowed, so
 * callers see null or no change rather than an exception.
 */
package com.renmelio.ksgb.zwtd.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * table_book with an in-memory copy of the books read or saved so far. star and last_update_info
 * have no column and are not kept; plotlabel is stored comma-joined.
 */
public class BookDao {
    private static BookDao instance;
    /**
     * A ConcurrentHashMap lets the unsynchronized getBook and saveBooks touch the map at once.
     * Beans are stored as given, not copied, so editing a returned bean changes the cached one.
     */
    private final Map<String, KSBookBean> cache = new ConcurrentHashMap<>();

    private BookDao() {
    }

    public static synchronized BookDao getInstance() {
        if (instance == null) {
            instance = new BookDao();
        }
        return instance;
    }

    /**
     * The cached book, else the stored row (then cached), else null.
     */
    public KSBookBean getBook(String bookId) {
        // A null or empty id returns null without touching the cache or the database.
        if (TextUtils.isEmpty(bookId)) return null;
        KSBookBean book = cache.get(bookId);
        // A cache hit returns the same bean each time and is never checked against the table.
        if (book != null) return book;
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(true);
            Log.d("KSBookDBCenter", "BookDAO getBook");
            Cursor c = db.rawQuery("select book_id,book_title,book_intro,cover_url,author_name,plotlabel,chapter_count,"
                    + "word_count,is_online,site,category_id_1,writing_process,last_chapter_time,read_num,charging_rules "
                    + "from table_book where book_id=?", new String[]{bookId});
            if (c.moveToNext()) {
                book = new KSBookBean();
                book.book_id = c.getString(0);
                book.book_title = str(c, 1, "");
                book.book_intro = str(c, 2, "");
                book.cover_url = str(c, 3, "");
                book.author_name = str(c, 4, "");
                // Splitting "" yields one empty piece, which the check drops, so a null or empty
                // column leaves plotlabel empty.
                for (String s : str(c, 5, "").split(","))
                    if (!s.equals("")) book.plotlabel.add(s);
                // These defaults mirror the JSON constructor: "0" for chapter_count, null for
                // word_count, site and category_id_1, and "" for the rest.
                book.chapter_count = str(c, 6, "0");
                book.word_count = str(c, 7, null);
                book.is_online = str(c, 8, "");
                book.site = str(c, 9, null);
                book.category_id_1 = str(c, 10, null);
                book.writing_process = str(c, 11, "");
                book.last_chapter_time = str(c, 12, "");
                book.read_num = str(c, 13, "");
                book.charging_rules = str(c, 14, "");
                // Only a found row is cached; a missing book stays uncached, so every later call
                // queries again.
                cache.put(bookId, book);
            }
            c.close();
        } catch (Exception e) {
            // The exception is only logged; book stays null unless the row had already been read.
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        return book;
    }

    private static String str(Cursor c, int i, String def) {
        return c.isNull(i) ? def : c.getString(i);
    }

    /**
     * Reads the given books into the cache, so that getBook finds them there.
     */
    public void loadBooks(List<String> bookIds) {
        // Each id goes through getBook in turn, so each uncached id costs its own query.
        for (String id : bookIds) {
            getBook(id);
        }
    }

    public void saveBook(KSBookBean book) {
        if (book == null) return;
        // Wrapping the single book lets it take the same transaction path as a batch.
        List<KSBookBean> books = new LinkedList<>();
        books.add(book);
        saveBooks(books);
    }

    /**
     * One transaction: a stored book_id is updated, a new one inserted. The cache takes the beans
     * once the transaction has succeeded.
     */
    public void saveBooks(List<KSBookBean> books) {
        if (books == null || books.size() == 0) return;
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(false);
            Log.d("KSBookDBCenter", "BookDAO saveBooks");
            db.beginTransaction();
            try {
                for (KSBookBean book : books) {
                    ContentValues cv = new ContentValues();
                    cv.put("book_id", book.book_id);
                    cv.put("book_title", book.book_title);
                    cv.put("book_intro", book.book_intro);
                    cv.put("cover_url", book.cover_url);
                    cv.put("author_name", book.author_name);
                    cv.put("plotlabel", TextUtils.join(",", book.plotlabel));
                    cv.put("chapter_count", book.chapter_count);
                    cv.put("word_count", book.word_count);
                    cv.put("is_online", book.is_online);
                    cv.put("site", book.site);
                    cv.put("category_id_1", book.category_id_1);
                    cv.put("writing_process", book.writing_process);
                    cv.put("last_chapter_time", book.last_chapter_time);
                    cv.put("read_num", book.read_num);
                    cv.put("charging_rules", book.charging_rules);
                    // update returns the number of rows changed. 0 means the book_id is not stored
                    // yet, so the same values are inserted instead of adding a second row for an
                    // existing id.
                    if (db.update("table_book", cv, "book_id=?", new String[]{book.book_id}) == 0)
                        db.insert("table_book", null, cv);
                }
                // The map takes the beans only after every row was written. If a write throws,
                // endTransaction rolls back and the cache is left unchanged.
                db.setTransactionSuccessful();
                for (KSBookBean book : books) {
                    cache.put(book.book_id, book);
                }
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }

    public void deleteBook(KSBookBean book) {
        if (book == null) return;
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(false);
            Log.d("KSBookDBCenter", "BookDAO deleteBook");
            db.delete("table_book", "book_id=?", new String[]{book.book_id});
            // The cached bean is dropped with the row, so a later getBook queries the table and
            // returns null.
            cache.remove(book.book_id);
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }
}
