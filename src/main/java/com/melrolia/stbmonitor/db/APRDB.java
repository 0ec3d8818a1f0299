/*
 * Defines the schema of a single SQLite table of exception records (type, tag, package, version
 * name and code, count, last time, rank) and builds it through SQLiteOpenHelper. onCreate creates
 * the table the first time the database is opened. onUpgrade drops the table and recreates it, so
 * stored rows do not survive a version change.
 */
package com.melrolia.stbmonitor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrolia.stbmonitor.utility.DLog;

/**
 * Helper that creates and upgrades the APR info database.
 */

public class APRDB extends SQLiteOpenHelper {

    public static final String TAG = "StabilityMonitor";
    public static final String SUB_TAG = "APRDB";
    public static final String SETTING_KEY_ON_OFF = "Stability Monitor Status";

    public static final String APR_INFO_TABLE = "apr_info";
    public static final String COL_APR_TYPE = "apr_type";
    public static final String COL_TAG = "tag";
    public static final String COL_PGK_NAME = "pkg_name";
    public static final String COL_PKG_VERSION_NAME = "pkg_version_name";
    public static final String COL_PGK_VERSION_CODE = "pgk_version_code";
    public static final String COL_COUNT = "count";
    public static final String COL_LAST_TIME = "last_time";
    public static final String COL_RANK = "rank";
    public static final String DB_NAME = "APR_INFO.db";
    /**
     * Raising this number makes the helper call onUpgrade on an existing database file, which
     * discards every stored row.
     */
    public static final int DB_VERSION = 2;

    public APRDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * create table
     * @param db sqLiteDatbase
     */
    public void createTable(SQLiteDatabase db) {
        // The version code is stored as TEXT and the last time as NUMERIC. apr_type is the column
        // that queries filter on to pick one exception type.
        String sql = "CREATE TABLE " + APR_INFO_TABLE + "("+ COL_APR_TYPE + " INT, " +
                COL_TAG + " TEXT, "+ COL_PGK_NAME + " TEXT, " + COL_PKG_VERSION_NAME + " TEXT," + COL_PGK_VERSION_CODE + " TEXT,"
                 + COL_COUNT + " INTEGER, " + COL_LAST_TIME + " NUMERIC, " + COL_RANK + " INTEGER)";
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DLog.i(TAG, "DBHelper onCreate()");
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DLog.i(TAG, SUB_TAG, "onUpgrade()");
        // IF EXISTS keeps the drop from failing when the table is absent. The onCreate call that
        // follows then rebuilds the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + APR_INFO_TABLE) ;
        onCreate(db);
    }
}
