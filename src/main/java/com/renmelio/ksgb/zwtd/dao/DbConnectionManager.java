/*
 * Shares one SQLite connection among the DAOs by reference counting. Each openDatabase call raises
 * connectCount and returns the same writable database, and each closeDatabase call lowers it,
 * closing the connection only when the count reaches zero. The state is static and the methods
 * that change it are synchronized, so callers must pair each open with exactly one close, as the
 * DAOs do in finally blocks.
 */
package com.renmelio.ksgb.zwtd.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renmelio.ksgb.zwtd.KSApplication;
import android.util.Log;

public class DbConnectionManager {

    private static DbConnectionManager instance;
    private static DbHelper dbHelper;
    private static SQLiteDatabase database;
    private static int connectCount;

    private DbConnectionManager(Context context) {
        dbHelper = DbHelper.getInstance(context);
    }

    public static synchronized DbConnectionManager getInstance() {
        if (instance == null) {
            instance = new DbConnectionManager(KSApplication.getInstance());
        }
        return instance;
    }

    public synchronized SQLiteDatabase acquireWritableDatabase() {
        // The connection is reopened when no one holds it or the reference was cleared; resetting
        // to 0 means the caller who reopens always starts the count at 1.
        if (connectCount == 0 || database==null) {
            database = dbHelper.getWritableDatabase();
            connectCount = 0;
        }
        connectCount++;
        Log.d("KSBookDBCenter", "" + connectCount);
        return database;
    }

    public SQLiteDatabase openDatabase(boolean bReadonly) {
        // The read-only flag is ignored; every caller gets the shared writable connection.
        return acquireWritableDatabase();
    }

    public synchronized void closeDatabase(SQLiteDatabase db) {
        connectCount--;
        Log.d("KSBookDBCenter", "" + connectCount);
        if (connectCount == 0) {
            db.close();
            database = null;
        } else if (connectCount < 0) {
            connectCount = 0;
            database = null;
        }
    }

    public synchronized void forceClose() {
        try {
            // Releases every holder at once; if database is already null, the resulting exception
            // is swallowed.
            connectCount = 0;
            database.close();
            database = null;
        } catch (Exception e) {
        }
    }


}
