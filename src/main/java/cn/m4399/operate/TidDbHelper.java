/*
 * Stores one tid id/value pair per app id and package in a SQLite table, so saving again for the
 * same pair overwrites the earlier row.
 */
package cn.m4399.operate;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the tid of each app (app id and package), one row each.
 */
public final class TidDbHelper extends SQLiteOpenHelper {
	private static final String TABLE = "tid";

	public TidDbHelper(Context context) {
		super(context, "tid.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite primary key is what turns the replace in save into an upsert.
		db.execSQL("CREATE TABLE " + TABLE + " (app_id TEXT, package TEXT, tid_id TEXT, tid_value TEXT, "
				+ "PRIMARY KEY (app_id, package))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void save(String appId, String packageName, String id, String value) {
		ContentValues values = new ContentValues();
		values.put("app_id", appId);
		values.put("package", packageName);
		values.put("tid_id", id);
		values.put("tid_value", value);
		// CONFLICT_REPLACE deletes the clashing row and inserts the new one, so all four columns
		// come from this call.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
