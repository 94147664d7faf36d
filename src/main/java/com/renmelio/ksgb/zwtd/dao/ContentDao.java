/*
 * Keeps chapter rows of table_content in SQLite and routes each save to an insert or an update
 * through an in-memory list of "bookId_contentId" keys. The constructor fills that list once from
 * the table. The insert methods add keys after they write, and each delete method reloads the
 * whole list from the table. Every method opens its own connection from DbConnectionManager and
 * closes it in a finally block. Reads pass true to openDatabase and writes pass false. Errors are
 * logged or printed and never rethrown, so callers see an empty, null, zero or partial result
 * instead of an exception.
 */
package com.renmelio.ksgb.zwtd.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Single shared instance whose key cache lives as long as the process and is mutated by the save,
 * insert and delete methods.
 */
public class ContentDao {
    private static ContentDao instance = null;
    /**
     * Cache of every stored row's key, for example book_id "12" and content_id "305" give
     * "12_305". It decides insert versus update, so it must match the table or saves go to the
     * wrong path.
     */
    private List<String> contentKeys = null;

    /**
     * Reads the table once, so rows written by other code after this point stay unknown to the
     * cache until a delete method reloads it.
     */
    private ContentDao() {
        contentKeys = loadContentKeys();
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance and each load
     * the keys.
     */
    public static synchronized ContentDao getInstance() {
        if (instance == null) {
            instance = new ContentDao();
        }
        return instance;
    }

    public void saveChapter(KSChapterBean chapterBean) {
        if (chapterBean == null) {
            return;
        }
        // The cache lookup replaces a database query. A cached key means a row exists and only its
        // non-empty fields are overwritten, while a new key gets a full insert.
        if (contentKeys.contains(chapterBean.book_id + "_" + chapterBean.content_id)) {
            updateChapter(chapterBean, chapterBean.book_id);
        } else {
            insertChapter(chapterBean);
        }
    }

    /**
     * Splits the batch by cache membership and then writes each group in its own transaction.
     * Inserts run before updates, and a null or empty list does nothing.
     */
    public void saveChapters(List<KSChapterBean> data) {
        if (data == null || data.size() == 0) {
            return;
        }
        List<KSChapterBean> insertData = new LinkedList<KSChapterBean>();
        List<KSChapterBean> updateData = new LinkedList<KSChapterBean>();
        for (KSChapterBean chapterBean : data) {
            // Keys are checked against the cache as it stood before this call, so a list holding
            // the same chapter twice sends both copies to insert.
            if (contentKeys.contains(chapterBean.book_id + "_" + chapterBean.content_id)) {
                updateData.add(chapterBean);
            } else {
                insertData.add(chapterBean);
            }
        }
        insertChapters(insertData);
        updateChapters(updateData);
    }


    /**
     * Writes every chapter in one transaction, so all rows commit together or none do. All fields
     * are written, nulls included.
     */
    public void insertChapters(List<KSChapterBean> chapterList) {
        if (chapterList == null || chapterList.size() == 0) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance()
                    .openDatabase(false);
            Log.d("KSBookDBCenter", "ContentDAO insertChapterList");
            // The transaction stays open across the loop and ends in the finally block. It commits
            // only if setTransactionSuccessful was reached.
            db.beginTransaction();
            for (KSChapterBean chapterBean : chapterList) {
                ContentValues cv = new ContentValues();
                cv.put("price", chapterBean.price);
                cv.put("volume_title", chapterBean.volume_title);
                cv.put("volume_order", chapterBean.volume_order);
                cv.put("volume_id", chapterBean.volume_id);
                cv.put("book_id", chapterBean.book_id);
                cv.put("content_order", chapterBean.order);
                cv.put("title", chapterBean.title);
                cv.put("content", chapterBean.content);
                cv.put("content_id", chapterBean.content_id);
                cv.put("words_count", chapterBean.words_count);
                cv.put("versions", chapterBean.versions);
                cv.put("chapter_id", chapterBean.chapter_id);
                cv.put("last_chapter", chapterBean.last_chapter);
                cv.put("next_chapter", chapterBean.next_chapter);
                cv.put("is_buy", chapterBean.is_buy);
                // The row id returned by insert is not checked here, unlike in insertChapter.
                db.insert("table_content", null, cv);
            }
            db.setTransactionSuccessful();
            // Keys are cached only after the transaction is marked successful. An exception in the
            // loop skips this, so the cache gains nothing for a batch that rolls back.
            for (KSChapterBean chapterBean : chapterList) {
                contentKeys.add(chapterBean.book_id + "_" + chapterBean.content_id);
            }
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            db.endTransaction();
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }

    /**
     * Batch form of updateChapter in one transaction. The WHERE clause uses each bean's own
     * book_id and content_id, and rows that match nothing are passed over without error.
     */
    public void updateChapters(List<KSChapterBean> chapterList) {
        if (chapterList == null || chapterList.size() == 0) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance()
                    .openDatabase(false);
            Log.d("KSBookDBCenter", "ContentDAO updateChapterList");
            db.beginTransaction();
            for (KSChapterBean chapterBean : chapterList) {
                ContentValues cv = new ContentValues();
                // Price and book_id are written on every update, while the other string fields are
                // written only when non-empty, so a partial bean keeps the stored values for
                // fields it leaves blank.
                cv.put("price", chapterBean.price);

                if (chapterBean.volume_title != null && !chapterBean.volume_title.equals("")) {
                    cv.put("volume_title", chapterBean.volume_title);
                }
                if (chapterBean.volume_order != null && !chapterBean.volume_order.equals("")) {
                    cv.put("volume_order", chapterBean.volume_order);
                }
                if (chapterBean.volume_id != null && !chapterBean.volume_id.equals("")) {
                    cv.put("volume_id", chapterBean.volume_id);
                }
                cv.put("book_id", chapterBean.book_id);

                if (chapterBean.order != null && !chapterBean.order.equals("")) {
                    cv.put("content_order", chapterBean.order);
                }
                if (chapterBean.title != null && !chapterBean.title.equals("")) {
                    cv.put("title", chapterBean.title);
                }
                // Content is tested after trimming, so a body of only whitespace does not replace
                // stored text.
                if (chapterBean.content != null && !chapterBean.content.trim().equals("")) {
                    cv.put("content", chapterBean.content);
                }
                if (chapterBean.content_id != null && !chapterBean.content_id.equals("")) {
                    cv.put("content_id", chapterBean.content_id);
                }
                if (chapterBean.words_count != null && !chapterBean.words_count.equals("")) {
                    cv.put("words_count", chapterBean.words_count);
                }
                if (chapterBean.versions != null && !chapterBean.versions.equals("")) {
                    cv.put("versions", chapterBean.versions);
                }
                if (chapterBean.chapter_id != null && !chapterBean.chapter_id.equals("")) {
                    cv.put("chapter_id", chapterBean.chapter_id);
                }
                if (chapterBean.last_chapter != null && !chapterBean.last_chapter.equals("")) {
                    cv.put("last_chapter", chapterBean.last_chapter);
                }
                if (chapterBean.next_chapter != null && !chapterBean.next_chapter.equals("")) {
                    cv.put("next_chapter", chapterBean.next_chapter);
                }
                // Only a value of 1 is written, so an update with is_buy 0 leaves a stored 1 in
                // place.
                if (chapterBean.is_buy == 1) {
                    cv.put("is_buy", chapterBean.is_buy);
                }
                db.update("table_content", cv, "book_id=? and content_id=?",
                        new String[]{chapterBean.book_id, chapterBean.content_id});
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            db.endTransaction();
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }

    /**
     * Inserts one row outside any transaction and caches its key only when the insert succeeds.
     */
    public void insertChapter(KSChapterBean chapterBean) {
        if (chapterBean == null) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance()
                    .openDatabase(false);
            Log.d("KSBookDBCenter", "ContentDAO insertChapter");
            ContentValues cv = new ContentValues();
            cv.put("price", chapterBean.price);
            cv.put("volume_title", chapterBean.volume_title);
            cv.put("volume_order", chapterBean.volume_order);
            cv.put("volume_id", chapterBean.volume_id);
            cv.put("book_id", chapterBean.book_id);
            cv.put("content_order", chapterBean.order);
            cv.put("title", chapterBean.title);
            cv.put("content", chapterBean.content);
            cv.put("content_id", chapterBean.content_id);
            cv.put("words_count", chapterBean.words_count);
            cv.put("versions", chapterBean.versions);
            cv.put("chapter_id", chapterBean.chapter_id);
            cv.put("last_chapter", chapterBean.last_chapter);
            cv.put("next_chapter", chapterBean.next_chapter);
            cv.put("is_buy", chapterBean.is_buy);
            // No transaction wraps this single insert. The key is cached once the insert call
            // returns a row id, so a failed insert leaves later saves routed to insert.
            if (db.insert("table_content", null, cv) != -1)
                contentKeys.add(chapterBean.book_id + "_" + chapterBean.content_id);
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }

    /**
     * Replaces only the content of one row and returns the count of rows changed. A null or empty
     * argument returns 0 before any database work, and so does an exception.
     */
    public int updateContent(String dstBookId, String content_id, String newContent) {
        int ret = 0;

        if (dstBookId == null || content_id == null || newContent == null
                || dstBookId.equals("") || content_id.equals("") || newContent.equals("")) {
            return ret;
        }

        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance()
                    .openDatabase(false);
            Log.d("KSBookDBCenter", "ContentDAO updateContent");
            ContentValues cv = new ContentValues();
            // These checks repeat the guard above and always pass here. content_id is written back
            // with the same value it is matched on.
            if (newContent != null && !newContent.equals("")) {
                cv.put("content", newContent);
            }
            if (content_id != null && !content_id.equals("")) {
                cv.put("content_id", content_id);
            }

            ret = db.update("table_content", cv, "book_id=? and content_id=?",
                    new String[]{dstBookId, content_id});
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        return ret;
    }

    /**
     * Overwrites the row matched by the given book_id and the bean's content_id, using the same
     * rules for blank fields as updateChapters. It returns the number of rows changed, or 0 on bad
     * input or failure.
     */
    public int updateChapter(KSChapterBean chapterBean, String book_id) {
        int ret = 0;

        if (chapterBean == null || book_id == null || book_id.equals("")) {
            return ret;
        }

        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance()
                    .openDatabase(false);
            Log.d("KSBookDBCenter", "ContentDAO updateChapter");
            ContentValues cv = new ContentValues();
            cv.put("price", chapterBean.price);
            if (chapterBean.volume_title != null && !chapterBean.volume_title.equals("")) {
                cv.put("volume_title", chapterBean.volume_title);
            }
            if (chapterBean.volume_order != null && !chapterBean.volume_order.equals("")) {
                cv.put("volume_order", chapterBean.volume_order);
            }
            if (chapterBean.volume_id != null && !chapterBean.volume_id.equals("")) {
                cv.put("volume_id", chapterBean.volume_id);
            }
            // The book_id column is set from the bean, not from the parameter, so if the two
            // differ the matched row moves to the bean's book. saveChapter passes the bean's own
            // book_id, so they match there.
            cv.put("book_id", chapterBean.book_id);
            if (chapterBean.order != null && !chapterBean.order.equals("")) {
                cv.put("content_order", chapterBean.order);
            }
            if (chapterBean.title != null && !chapterBean.title.equals("")) {
                cv.put("title", chapterBean.title);
            }
            if (chapterBean.content != null && !chapterBean.content.trim().equals("")) {
                cv.put("content", chapterBean.content);
            }
            if (chapterBean.content_id != null && !chapterBean.content_id.equals("")) {
                cv.put("content_id", chapterBean.content_id);
            }
            if (chapterBean.words_count != null && !chapterBean.words_count.equals("")) {
                cv.put("words_count", chapterBean.words_count);
            }
            if (chapterBean.versions != null && !chapterBean.versions.equals("")) {
                cv.put("versions", chapterBean.versions);
            }
            if (chapterBean.chapter_id != null && !chapterBean.chapter_id.equals("")) {
                cv.put("chapter_id", chapterBean.chapter_id);
            }
            if (chapterBean.last_chapter != null && !chapterBean.last_chapter.equals("")) {
                cv.put("last_chapter", chapterBean.last_chapter);
            }
            if (chapterBean.next_chapter != null && !chapterBean.next_chapter.equals("")) {
                cv.put("next_chapter", chapterBean.next_chapter);
            }
            if (chapterBean.is_buy == 1) {
                cv.put("is_buy", chapterBean.is_buy);
            }
            ret = db.update("table_content", cv, "book_id=? and content_id=?",
                    new String[]{book_id, chapterBean.content_id});
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        return ret;
    }


    /**
     * Builds the key list from every row in the table. On an exception it returns whatever keys
     * were read before the failure, which may be none.
     */
    private List<String> loadContentKeys() {
        List<String> ret = new LinkedList<String>();
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(true);
            Log.d("KSBookDBCenter", "ContentDAO getContentIDs");
            Cursor c = db.rawQuery(
                    "select book_id, content_id from table_content", null);

            while (c.moveToNext()) {
                // Column 0 is book_id and column 1 is content_id, joined with "_" as in the
                // lookups.
                ret.add(c.getString(0) + "_" + c.getString(1));
            }
            c.close();
        } catch (Exception e) {
            Log.e("ContentDAO", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        return ret;
    }

    /**
     * Returns only the content column of the matching row. The result is "" for blank arguments,
     * for no match or after an exception.
     */
    public String getContent(String book_id, String content_id) {
        if (book_id == null || content_id == null || book_id.equals("") || content_id.equals("")) {
            return "";
        }
        String content = "";
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance()
                    .openDatabase(true);
            Log.d("KSBookDBCenter", "ContentDAO getContent");

            Cursor c = db.rawQuery(
                    "select content from table_content where content_id=? and book_id =?",
                    new String[]{content_id, book_id});
            // Only the first row is read, so duplicates of the same book and content pair are
            // ignored.
            if (c.moveToNext()) {
                content = c.getString(0);

            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        return content;
    }

    /**
     * Looks up by content_id alone, so when several books share that id the first row the cursor
     * yields is returned. The result is null for blank input, for no match or after an error.
     */
    public KSChapterBean getChapterById(String content_id) {
        KSChapterBean info = null;
        SQLiteDatabase db = null;
        if (content_id == null || content_id.equals("")) {
            return null;
        }
        try {
            db = DbConnectionManager.getInstance()
                    .openDatabase(true);
            Log.d("KSBookDBCenter", "ContentDAO getChapter");

            Cursor c = db.rawQuery("select price,volume_title,volume_order,volume_id,book_id,content_order,title,"
                    + "content,content_id,words_count,versions,chapter_id,last_chapter,next_chapter,is_buy from table_content "
                    + "where content_id=?", new String[]{content_id});
            if (c.moveToNext()) {
                List<String> list = new LinkedList<String>();
                // All 15 selected columns go into the list in select order, from price at index 0
                // to is_buy at index 14. The bean constructor receives them in that order.
                for (int i = 0; i < 15; i++) {
                    list.add(c.getString(i));
                }
                info = new KSChapterBean(list);
            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        return info;
    }

    /**
     * Same as getChapterById but also matches book_id. It returns null when nothing matches or on
     * bad input.
     */
    public KSChapterBean getChapter(String book_id, String content_id) {
        KSChapterBean info = null;
        SQLiteDatabase db = null;
        if (book_id == null || content_id == null
                || book_id.equals("") || content_id.equals("")) {
            return null;
        }
        try {
            db = DbConnectionManager.getInstance()
                    .openDatabase(true);
            Log.d("KSBookDBCenter", "ContentDAO getChapter");
            Cursor c = db.rawQuery(
                    "select price,volume_title,volume_order,volume_id,book_id,content_order,title,"
                            + "content,content_id,words_count,versions,chapter_id,last_chapter,next_chapter,is_buy from table_content "
                            + "where content_id=? and book_id =?",
                    new String[]{content_id, book_id});
            if (c.moveToNext()) {
                List<String> list = new LinkedList<String>();
                for (int i = 0; i < 15; i++) {
                    list.add(c.getString(i));
                }
                info = new KSChapterBean(list);
            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
        return info;
    }
    /**
     * Ascending order with chapter bodies included.
     */
    public List<KSChapterBean> getAllChapters(String book_id) {
        return queryChapters(book_id, false, true);
    }

    /**
     * Returns one book's chapters sorted by numeric content_order. Chapter bodies are left out
     * when needContentBody is false, and the list is empty for a blank book_id.
     */
    public List<KSChapterBean> queryChapters(String book_id, boolean descOrder, boolean needContentBody) {
        List<KSChapterBean> list = new LinkedList<KSChapterBean>();
        SQLiteDatabase db = null;
        Cursor c = null;

        if (book_id == null || book_id.equals("")) {
            return list;
        }

        try {
            boolean isDisorder = false;
            String sqlOrder = "";
            String sqlContentBody = "";
            if (descOrder) {
                sqlOrder = " desc";
            }
            if (needContentBody) {
                // The trailing comma keeps the select list valid, and leaving it out shifts every
                // later column one index down.
                sqlContentBody = "content,";
            }
            db = DbConnectionManager.getInstance()
                    .openDatabase(true);
            Log.d("KSBookDBCenter", "ContentDAO getAllChapter:" + book_id);

            c = db.rawQuery(
                    "select price,volume_title,volume_order,volume_id,book_id,content_order,title,"
                            + sqlContentBody + "content_id,words_count,versions,chapter_id,last_chapter,next_chapter,"
                            + "is_buy from table_content where book_id =? order by content_order" + sqlOrder, new String[]{book_id});
            // Starts at 0 so the first row never flags disorder unless its order is negative.
            int lastContentOrder = 0;
            KSChapterBean info = null;
            while (c.moveToNext()) {
                List<String> cList = null;
                // With the body, 15 columns are read. Without it, 14 are read and the constructor
                // is told through its false argument that content is absent.
                if (needContentBody) {
                    cList = new LinkedList<String>();
                    for (int i = 0; i < 15; i++) {
                        cList.add(c.getString(i));
                    }
                    info = new KSChapterBean(cList);
                } else {
                    cList = new LinkedList<String>();
                    for (int i = 0; i < 14; i++) {
                        cList.add(c.getString(i));
                    }
                    info = new KSChapterBean(cList, false);
                }
                // Flags disorder when a parsed order drops below the previous one. Ascending rows
                // 1, 10, 2 set it at 2, and the sort then gives 1, 2, 10. In descending mode any
                // drop sets the flag, so the list is re-sorted whenever two rows differ. A
                // non-numeric order throws NumberFormatException and is caught below.
                if (lastContentOrder > Integer.parseInt(info.order)) {
                    isDisorder = true;
                }
                lastContentOrder = Integer.parseInt(info.order);
                list.add(info);
            }

            // in case the result is out of order
            if (isDisorder) {
                // The comparator follows descOrder, and equal orders compare as 0.
                Collections.sort(list, new Comparator<KSChapterBean>() {
                    // Compares the parsed integers, so "10" sorts after "9". Collections.sort is
                    // stable, so chapters with equal orders keep their query order.
                    public int compare(KSChapterBean chapter1, KSChapterBean chapter2) {
                        int order1 = Integer.parseInt(chapter1.order);
                        int order2 = Integer.parseInt(chapter2.order);
                        return descOrder ? Integer.compare(order2, order1) : Integer.compare(order1, order2);
                    }
                });
            }
        } catch (Exception ex) {
            // On any failure the connection manager is forced closed and the chapters read so far
            // are still returned.
            DbConnectionManager.getInstance().forceClose();
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            DbConnectionManager.getInstance().closeDatabase(db);
        }

        return list;
    }

    /**
     * Removes every chapter of the given book, then rebuilds the key cache from the table so it
     * matches the remaining rows.
     */
    public void deleteChapters(KSBookBean bookBean) {
        if (bookBean == null) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance()
                    .openDatabase(false);
            Log.d("KSBookDBCenter", "ContentDAO delChapters");
            db.delete("table_content", "book_id=?",
                    new String[]{bookBean.book_id});
            // The cache is reloaded rather than edited, which costs a full table scan per delete.
            contentKeys = loadContentKeys();
        } catch (Exception e) {
            Log.e("ContentDAO", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }

    public void deleteChaptersButLocal() {
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance()
                    .openDatabase(false);
            Log.d("KSBookDBCenter", "ContentDAO delChpaterButLocal");
            // Rows whose price is the string '-1' are kept. Under SQL comparison rules a NULL
            // price also fails the test, so those rows survive too.
            db.delete("table_content", "price <> '-1'", null);
            // Reload keeps later saves from routing deleted chapters to update.
            contentKeys = loadContentKeys();
        } catch (Exception e) {
            Log.e("ContentDAO", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }

    /**
     * delete all but one
     */
    public void deleteChaptersExcept(String book_id) {
        // A book_id of null or "-1" falls back to deleting every non-'-1' priced row. Any other id
        // keeps that book's rows together with all '-1' priced rows.
        if (book_id != null && !book_id.equals("-1")) {
            SQLiteDatabase db = null;
            try {
                db = DbConnectionManager.getInstance()
                        .openDatabase(false);
                Log.d("KSBookDBCenter", "ContentDAO DelAllButOne");
                // Both conditions must hold for a row to be deleted, so rows of the named book
                // survive whatever their price.
                db.delete("table_content", "book_id <> ? and price<> '-1'",
                        new String[]{book_id});
                contentKeys = loadContentKeys();
            } catch (Exception e) {
                Log.e("ContentDAO", e.toString());
            } finally {
                DbConnectionManager.getInstance().closeDatabase(db);
            }
        } else {
            // Unlike the branch above, this keeps no book's rows beyond the '-1' priced ones.
            deleteChaptersButLocal();
        }
    }
}
