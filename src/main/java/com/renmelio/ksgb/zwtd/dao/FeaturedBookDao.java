/*
 * Replaces featured-book rows in table_book_featured from a list of beans, with two entry points
 * that split the table by image_url. saveFeatured clears rows with a non-empty image_url, and
 * updateFeatured clears rows whose image_url is empty. Both then insert the list, storing each
 * bean's banner_url as image_url, and each call opens and closes the shared connection through
 * DbConnectionManager.
 */
package com.renmelio.ksgb.zwtd.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmelio.ksgb.zwtd.bean.KSBookFeaturedBean;
import android.util.Log;

import java.util.List;

public class FeaturedBookDao {

    private static FeaturedBookDao instance;
    private SQLiteDatabase database = null;

    private FeaturedBookDao() {
    }

    public static synchronized FeaturedBookDao getInstance() {
        if (instance == null) {
            instance = new FeaturedBookDao();
        }
        return instance;
    }

    public void saveFeatured(List<KSBookFeaturedBean> featured) {
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(false);
            Log.d("KSBookDBCenter", "BookFeaturedDAO delAll");
            // Under SQL's comparison rules, a NULL image_url is neither <> '' nor = '', so rows
            // holding NULL survive both this delete and the one in updateFeatured.
            int deleteCount = db.delete("table_book_featured", "image_url <> ''", null);
            Log.e("TAG", "delete updateFeatured " + deleteCount);
            for (KSBookFeaturedBean item : featured) {
                // This is break, not continue: the first bean with a null or empty book_id ends
                // the loop, and every later bean is skipped.
                if (item.book_id == null || item.book_id.equals(""))
                    break;
                ContentValues contentValues = new ContentValues();
                contentValues.put("book_id", item.book_id);
                contentValues.put("author_name", item.author_name);
                contentValues.put("book_title", item.book_title);
                contentValues.put("book_intro", item.book_intro);
                contentValues.put("cover_url", item.cover_url);
                contentValues.put("image_url", item.banner_url);
                // No transaction wraps the delete and the inserts, so an exception partway keeps
                // the delete and the inserts already done.
                db.insert("table_book_featured", null, contentValues);
            }
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }

    public void updateFeatured(List<KSBookFeaturedBean> featured) {
        SQLiteDatabase db = null;
        try {
            db = DbConnectionManager.getInstance().openDatabase(false);
            Log.d("KSBookDBCenter", "BookFeaturedDAO delAll");
            // The reverse filter of saveFeatured: only rows with an empty image_url are cleared
            // before inserting.
            int deleteCount = db.delete("table_book_featured", "image_url = ''", null);
            Log.e("TAG", "delete updateFeatured " + deleteCount);

            for (KSBookFeaturedBean item : featured) {
                if (item.book_id == null || item.book_id.equals(""))
                    break;
                ContentValues contentValues = new ContentValues();
                contentValues.put("book_id", item.book_id);
                contentValues.put("author_name", item.author_name);
                contentValues.put("book_title", item.book_title);
                contentValues.put("book_intro", item.book_intro);
                contentValues.put("cover_url", item.cover_url);
                contentValues.put("image_url", item.banner_url);
                db.insert("table_book_featured", null, contentValues);
            }
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            DbConnectionManager.getInstance().closeDatabase(db);
        }
    }
}
