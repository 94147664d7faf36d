/*
 * Defines the app's SQLite file and its schema. onCreate builds six tables at the current version,
 * and onUpgrade brings older files forward with ALTER and CREATE steps keyed on the old version
 * number. The single helper comes from getInstance and is used by DbConnectionManager to open the
 * writable database. On that first open, SQLiteOpenHelper runs onCreate or onUpgrade depending on
 * the version stored in the file compared with Constant.dbVersion.
 */
package com.renmelio.ksgb.zwtd.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmelio.ksgb.zwtd.utils.Constant;

public class DbHelper extends SQLiteOpenHelper {
    private static DbHelper instance;

    Context context;

    private DbHelper(Context context) {
        super(context, "kanshuapp.db", null, Constant.dbVersion);
        this.context = context;
    }

    public static DbHelper getInstance(Context context) {
        // Double-checked creation: the outer test skips locking once the helper exists, and the
        // inner test stops two threads that both saw null from building two helpers.
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null)
                    instance = new DbHelper(context);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建书籍表
        String creat_table_book = "create table table_book(id_auto  integer primary key autoincrement,book_id NUMERIC,book_title TEXT,book_title_spell TEXT,book_intro TEXT,cover_url TEXT,word_count INT,volume_count INT,chapter_count INT,plotlabel TEXT,author_id NUMERIC,author_name TEXT,is_online TINYINT,site INTEGER,category_id_1 INT,category_id_2 INT,writing_process TINYINT,last_free_chapter_id NUMERIC,last_free_chapter_title TEXT,last_free_chapter_time TEXT,last_vip_chapter_id NUMERIC,last_vip_chapter_title TEXT,last_vip_chapter_time TEXT,last_chapter_time TEXT,liked_num INT,read_num INT,total_click_num INT,qianyue TINYINT,charging_rules TINYINT)";
        db.execSQL(creat_table_book);
        //创建内容表
        String creat_table_content = "create table table_content(id_auto  integer primary key autoincrement,price INTEGER,volume_title TEXT,volume_order INT,volume_id NUMERIC,book_id NUMERIC,content_order INT,title TEXT,content TEXT,content_id NUMERIC,words_count INT,versions INT,chapter_id NUMERIC,last_chapter NUMERIC,next_chapter NUMERIC,is_buy TINYINT)";
        db.execSQL(creat_table_content);
        //创建阅读记录表
        String creat_table_read_history = "create table table_read_history(id_auto  integer primary key autoincrement,book_id NUMERIC,book_title TEXT,author_name TEXT,cover_url TEXT)";
        db.execSQL(creat_table_read_history);
        //创建书架记录表
        String create_table_bookshelf = "create table table_bookshelf(id_auto  integer primary key autoincrement,book_id NUMERIC,content_id NUMERIC,current_page INT,book_title TEXT,title TEXT,cover_url TEXT,update_time BIGINT,percent FLOAT default 0.0)";
        // These columns match the select and ContentValues used by BookShelfDao. A new install
        // gets book_title, title, cover_url and percent here, while older files receive them from
        // onUpgrade.
        db.execSQL(create_table_bookshelf);
        //创建书签记录表
        String create_table_bookmark = "create table table_bookmark(id_auto  integer primary key autoincrement,book_id NUMERIC,content_id NUMERIC,current_page INT,update_time BIGINT,description TEXT)";
        db.execSQL(create_table_bookmark);

        //创建精选表
        String create_table_featured = "create table table_book_featured(id_auto  integer primary key autoincrement,book_id NUMERIC,author_name TEXT,book_title TEXT,book_intro TEXT,cover_url TEXT,image_url TEXT)";
        db.execSQL(create_table_featured);
    }

    @Override
    public SQLiteDatabase getWritableDatabase(){
        // Delegates unchanged to SQLiteOpenHelper, which creates or upgrades the file on first
        // use.
        return super.getWritableDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The guard covers the whole try, and the steps below are separate ifs, so one upgrade
        // runs every step whose condition holds. From version 3 it adds charging_rules, the four
        // bookshelf columns and the featured table; from version 6 it adds only the image_url
        // column.
        if(newVersion > oldVersion)
        try {
            if (oldVersion <= 3) {
                String alter_charging_rules = "ALTER TABLE table_book ADD COLUMN charging_rules TINYINT default 1";
                db.execSQL(alter_charging_rules);
            }
            if (oldVersion < 6) {
                String alter_bookshelf = "ALTER TABLE table_bookshelf ADD COLUMN book_title TEXT";
                db.execSQL(alter_bookshelf);
                alter_bookshelf = "ALTER TABLE table_bookshelf ADD COLUMN title TEXT";
                db.execSQL(alter_bookshelf);
                alter_bookshelf = "ALTER TABLE table_bookshelf ADD COLUMN cover_url TEXT";
                db.execSQL(alter_bookshelf);
                alter_bookshelf = "ALTER TABLE table_bookshelf ADD COLUMN percent FLOAT default 0";
                db.execSQL(alter_bookshelf);
                String create_table_featured = "create table table_book_featured(id_auto  integer primary key autoincrement,book_id NUMERIC,author_name TEXT,book_title TEXT,book_intro TEXT,cover_url TEXT,image_url TEXT)";
                db.execSQL(create_table_featured);
            }
            // Below 6 the featured table was just created with image_url.
            if(oldVersion == 6) {
                String alter_image_url = "ALTER TABLE table_book_featured ADD COLUMN image_url TEXT";
                db.execSQL(alter_image_url);
            }
        } catch (SQLException e) {
            // An SQLException from any step skips the remaining steps but is only printed, so
            // onUpgrade still returns normally and SQLiteOpenHelper records the new version.
            e.printStackTrace();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keeps SQLiteOpenHelper's default behavior, which refuses a downgrade by throwing.
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
