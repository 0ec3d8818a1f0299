/*
 * Stores DropBoxData records in one SQLite table named records, opened and created while the db
 * field is initialised, before the constructor body runs. The write methods map each DropBoxData
 * field to its column, with timeTAG stored as timeTag, and the read methods fetch by column
 * position, so _id at index 0 is skipped and tag through packageName sit at indexes 1 to 6. Every
 * method works on the shared db, so close must come last.
 */
package com.melrolia.stbmonitor.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.melrolia.stbmonitor.utility.DLog;

import java.util.ArrayList;

public class DBHelper {
	private static final String TAG = "DBHelper";

	// Database fields
	private static final String DB_PATH = "/data/data/com.ralneza.stbmonitor/";
	private static final String DB_FILE_NAME = "stbmonitor.db";

	private static final String CREATE_DB_STATEMENT = "create table records("
			+ "_id integer primary key autoincrement, tag text not null,"
			+ "timeTag long not null," + "filePath text not null,"
			+ "versionCode text not null," + "versionName text not null,"
			+ "packageName text not null);";

	private static final String DB_NAME = "records";
	private static final int DB_VERSION = 1;

	/**
	 * openDatabase already sets db itself before returning, so this assignment repeats that value,
	 * or stores null if opening failed.
	 */
	private SQLiteDatabase db = openDatabase(DB_PATH + "/" + DB_FILE_NAME);

	public DBHelper(Context context) {
	}

	/**
	 * Maps any row set whose columns follow the table's order to a list; gives an empty list for
	 * no rows and null only when the query returns no cursor.
	 */
	private ArrayList<DropBoxData> ExecSQL(String strSQL) {
		Cursor curQuery = db.rawQuery(strSQL, null);
		ArrayList<DropBoxData> list = null;
		if (curQuery != null) {
			list = new ArrayList<DropBoxData>(curQuery.getCount());
			if (curQuery.moveToFirst()) {
				do {
					DropBoxData drop = new DropBoxData();
					drop.tag = curQuery.getString(1);
					drop.timeTAG = curQuery.getLong(2);
					drop.filePath = curQuery.getString(3);
					drop.versionCode = curQuery.getString(4);
					drop.versionName = curQuery.getString(5);
					drop.packageName = curQuery.getString(6);
					list.add(drop);
				} while (curQuery.moveToNext());
			}
		}
		return list;
	}

	private SQLiteDatabase openDatabase(String dbPath) {
		SQLiteDatabase database = null;
		try {

			database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			// createTable works on the db field
			db = database;
			// On any run after the first the table already exists, so the create statement throws
			// and createTable's catch only logs it, leaving stored rows intact.
			createTable(CREATE_DB_STATEMENT);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return database;
	}

	public Cursor GetAllRows() {
		String where = null;
		Cursor c = null;
		try {
			c = db.query(false, DB_NAME, new String[] { "_id", "tag",
					"timeTag", "filePath", "versionCode", "versionName",
					"packageName" }, where, null, null, null, null, null);
		} catch (SQLException e) {
			DLog.e("Exception on query", e.toString());
		}
		return c;
	}

	/**
	 * Counts rows in sqlite_master whose type is table and whose name matches; the answer is true
	 * for a count above zero.
	 */
	public boolean checkIfTableCreate(String strTblName) {
		boolean bResult = true;

		Cursor cCount = db.rawQuery(
				"SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
				new String[] { "table", strTblName });

		if (!cCount.moveToFirst())
			return false;
		int nCount = cCount.getInt(0);
		cCount.close();

		bResult = nCount > 0;

		return bResult;
	}

	public void close() {
		db.close();
	}

	public void createRow(DropBoxData drop) {
		ContentValues values = new ContentValues();
		values.put("tag", drop.tag);
		values.put("timeTag", drop.timeTAG);
		values.put("filePath", drop.filePath);
		values.put("versionCode", drop.versionCode);
		values.put("versionName", drop.versionName);
		values.put("packageName", drop.packageName);

		db.insert(DB_NAME, null, values);
	}

	public void createTable(String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			DLog.e("Exception on query", e.toString());
		}

	}

	/**
	 * Columns and values are paired by index, so colvalue needs at least as many entries as
	 * colname; each value is put as a String.
	 */
	public void createTableRow(String tblname, String colname[], String colvalue[]) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < colname.length; i++) {
			values.put(colname[i], colvalue[i]);

		}

		db.insert(tblname, null, values);
	}

	public void deleteRow(long rowIndex) {
		// The id is a long concatenated into the clause, e.g. 42 gives _id=42, so no quoting or
		// binding is needed.
		String where = "_id" + "=" + rowIndex;
		db.delete(DB_NAME, where, null);
	}

	public ArrayList<DropBoxData> fetchAllRows() {
		ArrayList<DropBoxData> dropBoxDataBuff = new ArrayList<DropBoxData>();

		String where = null;
		// Try-with-resources closes the cursor on every exit, including the early null return.
		try (Cursor c = db.query(false, DB_NAME, new String[] { "_id", "tag",
					"timeTag", "filePath", "versionCode", "versionName",
					"packageName" }, where, null, null, null, null, null)) {

			if (c == null) {
				DLog.e(TAG, "cursor is null...");
				return null;
			}
			int rawCount = c.getCount();
			c.moveToFirst();
			// Reads exactly getCount rows instead of testing moveToNext, so an empty table yields
			// an empty list.
			for (int cnt = 0; cnt < rawCount; cnt++) {
				DropBoxData dd = new DropBoxData();
				dd.tag = c.getString(1);
				dd.timeTAG = c.getLong(2);
				dd.filePath = c.getString(3);
				dd.versionCode = c.getString(4);
				dd.versionName = c.getString(5);
				dd.packageName = c.getString(6);
				dropBoxDataBuff.add(dd);
				c.moveToNext();
			}
		} catch (SQLException e) {
			// A query error is logged, and any rows read before it are still returned.
			DLog.e("Exception on query", e.toString());
		}

		return dropBoxDataBuff;
	}

	public DropBoxData fetchRow(long rowIndex) {
		String where = "_id" + "=" + rowIndex;

		DropBoxData drop = new DropBoxData();

		Cursor c = db.query(false, DB_NAME, new String[] { "_id", "tag",
				"timeTag", "filePath", "versionCode", "versionName",
				"packageName" }, where, null, null, null, null, null);

		// A missing id yields a record with empty strings and timeTAG -1, so callers can detect
		// absence by timeTAG being -1.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			drop.tag = c.getString(1);
			drop.timeTAG = c.getLong(2);
			drop.filePath = c.getString(3);
			drop.versionCode = c.getString(4);
			drop.versionName = c.getString(5);
			drop.packageName = c.getString(6);
		} else {
			drop.tag = "";
			drop.timeTAG = -1L;
			drop.filePath = "";
			drop.versionCode = "";
			drop.versionName = "";
			drop.packageName = "";
		}
		if (c != null) {
			c.close();
		}

		return drop;
	}

	public void updateRow(long index, DropBoxData drop) {
		String where = "_id" + "=" + index;

		ContentValues values = new ContentValues();
		values.put("tag", drop.tag);
		values.put("timeTag", drop.timeTAG);
		values.put("filePath", drop.filePath);
		values.put("versionCode", drop.versionCode);
		values.put("versionName", drop.versionName);
		values.put("packageName", drop.packageName);

		db.update(DB_NAME, values, where, null);
	}

}
