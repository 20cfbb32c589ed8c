/*
 * Keeps a SQLite-backed queue of (dir, file) pairs in a table named queue, keyed by an
 * autoincrement _id. DatabaseHelper creates the table on first open and rebuilds it when
 * DATABASE_VERSION changes. Callers must call open() before any other method, because db stays
 * null until then, and call close() when done.
 */
package com.zalledex.project;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBQueue{
	
	/**
	 * These column names must match the ones in DATABASE_CREATE, because every query and insert
	 * builds its SQL from them.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DIR = "dir";
	public static final String KEY_FILE = "file";
	
	private static final String TAG = "DBQueue";
	
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	
	private static final String DATABASE_CREATE = "create table queue (_id integer primary key autoincrement, "
				+ "dir text not null, file text not null);";
	
	private static final String DATABASE_NAME = "queue";
	private static final String DATABASE_TABLE = "queue";
	/**
	 * Raising this number runs onUpgrade on the next open, which drops the table and every queued
	 * row.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private final Context context;
	
	private static class DatabaseHelper extends SQLiteOpenHelper{
		
		DatabaseHelper(Context c){
			super(c, DATABASE_NAME, null, DATABASE_VERSION);
		}
		

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // The old table is dropped rather than migrated, so every queued row is lost on an
            // upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
			
		}
		
	}
	
	public DBQueue(Context ctx){
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	public DBQueue open() throws SQLException{
		// On first use this creates the database file, which runs onCreate.
		db = DBHelper.getWritableDatabase();
		return this;
	}
	
	public void close(){
		DBHelper.close();
	}
	
	public long insertTitle(String dir, String file){
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DIR, dir);
		initialValues.put(KEY_FILE, file);
		// Returns the new row's _id, or -1 if the insert failed.
		return db.insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean deleteTitle(long rowId){
		// Returns true only if a row with that _id existed and was removed.
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	public void deleteAll(){
		db.delete(DATABASE_TABLE, null, null);
	}
	
	public Cursor getAllTitles(){
		return db.query(DATABASE_TABLE, new String[]{
				KEY_ROWID, KEY_DIR, KEY_FILE}, null, null, null, null, null);
	}
	
	public Cursor getTitle(long rowId)throws SQLException{		
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[]{
				KEY_ROWID, KEY_DIR, KEY_FILE}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if(mCursor!=null){
			// If no row matches, the cursor is empty and moveToFirst returns false, so callers
			// must check getCount before reading columns.
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public boolean updateTitle(long rowId, String dir, String file){
		ContentValues args = new ContentValues();
		args.put(KEY_DIR, dir);
		args.put(KEY_FILE, file);
		// Returns true only if a row with that _id was found and rewritten.
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
