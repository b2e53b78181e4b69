/*
 * Keeps the logged-in user's id, name, password and device id in a one-table SQLite file. One
 * shared helper serves the whole app, and every method is synchronized on it, so saving, reading
 * and deleting never interleave; because saveUser replaces any earlier row, queryUser sees at most
 * one user.
 */
package com.belnedor.beta.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belnedor.beta.entity.UserDo;

/**
 * Local database. It holds at most one user: the one logged in.
 */
public class SqlliteHander extends SQLiteOpenHelper {

	private static final String DB_NAME = "beta.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_USER = "user";
	private static final String CREATE_USER = "CREATE TABLE IF NOT EXISTS " + TABLE_USER
			+ " (id INTEGER, username TEXT, password TEXT, imei TEXT)";
	private static final String[] USER_COLUMNS = { "id", "username", "password", "imei" };

	private static SqlliteHander instance;

	private SqlliteHander(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized SqlliteHander getInstance(Context context) {
		// The application context is kept rather than an activity, since the single instance
		// outlives any screen; the given context is used only when that returns null.
		if (instance == null) {
			Context app = context.getApplicationContext();
			instance = new SqlliteHander(app != null ? app : context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_USER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The IF NOT EXISTS clause makes repeated calls harmless.
	 */
	public synchronized void createTable() {
		getWritableDatabase().execSQL(CREATE_USER);
	}

	// 保存用户：先删除旧用户，只保留这一个
	public synchronized void saveUser(UserDo user) {
		if (user == null) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", user.getId());
		values.put("username", user.getUsername());
		values.put("password", user.getPassword());
		values.put("imei", user.getImei());
		// Delete and insert run in one transaction: if the insert throws, ending without
		// setTransactionSuccessful rolls the delete back and the old user stays.
		db.beginTransaction();
		try {
			db.delete(TABLE_USER, null, null);
			db.insert(TABLE_USER, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// 没有登录用户时返回 null
	public synchronized UserDo queryUser() {
		SQLiteDatabase db = getWritableDatabase();
		// The final argument limits the query to one row; the cursor's column numbers follow the
		// order of USER_COLUMNS.
		Cursor cursor = db.query(TABLE_USER, USER_COLUMNS, null, null, null, null, null, "1");
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			UserDo user = new UserDo();
			user.setId(cursor.getInt(0));
			user.setUsername(cursor.getString(1));
			user.setPassword(cursor.getString(2));
			user.setImei(cursor.getString(3));
			return user;
		} finally {
			cursor.close();
		}
	}

	public synchronized void deleteUser() {
		getWritableDatabase().delete(TABLE_USER, null, null);
	}
}
