package com.melrolia.stbmonitor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melrolia.stbmonitor.report.APRReport;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared access to the APR info database with reference-counted open and close.
 */
public class DatabaseManager {

    public static final String SUB_TAG = "DatabaseManager";

    /**
     * Number of openDatabase calls not yet matched by closeDatabase. The database is opened on the
     * 0 to 1 step and closed on the 1 to 0 step, so each open needs exactly one close.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private static DatabaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /* Do not create instance directly */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            // getInstance throws until initializeInstance has run once.
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /* Must initialize before use */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        // Only the first call takes effect. Later calls keep the first helper and ignore the one
        // passed in.
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }
    /**
     * add Exception item to Database, and return the inserted row ID
     * @param type apr type
     * @param tag tag
     * @param pkgName package name
     * @param pkgVerName package version name
     * @param pkgVerCode package version code
     * @param count the counts of specified items
     * @param lastTime latest time tag
     * @param rank type rank
     * @return the inserted row ID, or -1 on failure
     */
    public synchronized long addExceptionItem(int type, String tag, String pkgName, String pkgVerName, String pkgVerCode,
                                 int count, long lastTime, int rank) {
        // Stays -1 if the database could not be opened or the insert throws.
        long rowID = -1;
        openDatabase();
        try{
            if (mDatabase != null && mDatabase.isOpen()) {
                ContentValues values = new ContentValues();
                values.put(APRDB.COL_APR_TYPE, type);
                values.put(APRDB.COL_TAG, tag);
                values.put(APRDB.COL_PGK_NAME, pkgName);
                values.put(APRDB.COL_PKG_VERSION_NAME, pkgVerName);
                values.put(APRDB.COL_PGK_VERSION_CODE, pkgVerCode);
                values.put(APRDB.COL_COUNT, count);
                values.put(APRDB.COL_LAST_TIME, lastTime);
                values.put(APRDB.COL_RANK, rank);
                rowID = mDatabase.insert(APRDB.APR_INFO_TABLE, null, values);
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return rowID;
    }


    /**
     * update specific exception item's two field,count, latest time tag.
     * @param tag tag
     * @param pkgName package name
     * @param pkgVerName package version name
     * @param pkgVerCode package version code
     * @param count the counts of specified items
     * @param lastTime latest time tag
     * @return the number of update rows
     */
    public synchronized int updateExceptionItemCount(String tag, String pkgName, String pkgVerName, String pkgVerCode, int count, long lastTime) {
        // -1 means the database was unavailable or the call threw, which is different from 0 rows
        // matched.
        int result = -1;
        openDatabase();
        try{
            if (mDatabase != null && mDatabase.isOpen()) {
                ContentValues values = new ContentValues();
                values.put(APRDB.COL_COUNT, count);
                values.put(APRDB.COL_LAST_TIME, lastTime);
                // SQL keywords are case-insensitive, so "And" works. A row updates only when all
                // four fields match. Binding a null argument throws on Android, which is caught
                // below and leaves -1; the database is still released.
                result = mDatabase.update(APRDB.APR_INFO_TABLE, values,
                        APRDB.COL_TAG + " = ? And " + APRDB.COL_PGK_NAME + " = ? AND " + APRDB.COL_PKG_VERSION_NAME + " = ? AND " + APRDB.COL_PGK_VERSION_CODE + " = ?"
                        , new String[]{tag, pkgName, pkgVerName, pkgVerCode});
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return result;
    }

    /**
     * get the count of specific type
     * @param tag tag
     * @param pkgName package name
     * @param pkgVerName package version name
     * @param pkgVerCode package version code
     * @return count
     */
    public synchronized int getExceptionItemCount(String tag, String pkgName, String pkgVerName, String pkgVerCode) {
        // -1 means no matching row or no database. When several rows match, only the first row's
        // count is returned.
        int count = -1;
        openDatabase();
        try{
            if (mDatabase != null && mDatabase.isOpen()) {
                Cursor cursor = mDatabase.query(APRDB.APR_INFO_TABLE, new String[]{APRDB.COL_COUNT}, APRDB.COL_TAG + " = ? And " +
                                APRDB.COL_PGK_NAME + " = ? AND " + APRDB.COL_PKG_VERSION_NAME + " = ? AND " + APRDB.COL_PGK_VERSION_CODE + " = ?",
                        new String[]{tag, pkgName, pkgVerName, pkgVerCode}, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return count;
    }

    /**
     * get specific exception set
     * @param type apr type
     * @return a tree set of specific type
     */
    public synchronized TreeSet<APRReport.ExceptionItem> getExceptionItem(int type) {
        TreeSet<APRReport.ExceptionItem> exceptionSet;
        // Types 0, 2, 3 and 4 are ordered with the APP comparator, and every other type with the
        // SYS comparator.
        switch (type) {
            case 0:
            case 2:
            case 3:
            case 4:
                // The set keeps a single entry for items that the comparator treats as equal.
                exceptionSet =  new TreeSet<>(new APRReport.SimpleComparator(APRReport.SortType.APP));
                break;
            default:
                exceptionSet =  new TreeSet<>(new APRReport.SimpleComparator(APRReport.SortType.SYS));
                break;
        }
        openDatabase();
        try{
            if (mDatabase != null && mDatabase.isOpen()) {
                Cursor cursor = mDatabase.query(APRDB.APR_INFO_TABLE, new String[]{APRDB.COL_TAG, APRDB.COL_PGK_NAME,
                                        APRDB.COL_PKG_VERSION_NAME, APRDB.COL_PGK_VERSION_CODE, APRDB.COL_COUNT, APRDB.COL_LAST_TIME, APRDB.COL_RANK}
                        , APRDB.COL_APR_TYPE + "=" + type, null, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    do {
                        exceptionSet.add(new APRReport.ExceptionItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getInt(4), cursor.getLong(5), cursor.getInt(6)));
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return exceptionSet;
    }
    /**
     * Opens the database on the first reference; later calls reuse the open instance.
     */
    public synchronized SQLiteDatabase openDatabase() {
        // Only the first outstanding reference opens the database. If getWritableDatabase fails,
        // mDatabase keeps its earlier value, which is null or a closed instance, so callers check
        // isOpen.
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            try {
                mDatabase = mDatabaseHelper.getWritableDatabase();
            }catch(SQLiteException e) {
                e.printStackTrace();
                Log.wtf(APRDB.TAG, "[DatabaseManager] SQLiteException can't access db");
            }
        }
        return mDatabase;
    }
    public synchronized void closeDatabase() {
        // The database closes only when the last outstanding reference is released.
        if(mOpenCounter.decrementAndGet() == 0 && mDatabase != null) {
            // Closing database
            mDatabase.close();

        }
    }

    public synchronized void removeAll() {
        openDatabase();
        try{
            if (mDatabase != null && mDatabase.isOpen()) {
                // A null where clause deletes every row but keeps the table.
                mDatabase.delete(APRDB.APR_INFO_TABLE, null, null);
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }
}
