/*
 * Stores (dir, file) pairs in a SQLite table through a SQLiteOpenHelper. open() must run before
 * any data method, because db is assigned only there, and close() closes the helper's database.
 * The returned cursors belong to the caller.
 */
package com.zalledex.project;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBFolderQueue {

	public static final String KEY_DIR = "dir";
	public static final String KEY_FILE = "file";
	public static final String KEY_ROWID = "_id";

	private static final String TAG = "DBFolderQueue";

	//Το όνομα της βάσης    
	private static final String DATABASE_NAME = "folderqueue";
	private static final String DATABASE_TABLE = "folderqueue";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, losing every queued row.
	 */
	private static final int DATABASE_VERSION = 1;


	/**
	 * AUTOINCREMENT keeps ids growing past deleted rows; both columns reject null, so inserting a
	 * null dir or file fails and insert returns -1.
	 */
	private static final String DATABASE_CREATE =
			"create table folderqueue (_id integer primary key autoincrement, "
					+ "dir text not null, file text not null"
					+");";

	private final Context context; 

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;


	public DBFolderQueue(Context ctx) 
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		//Με την κλήση αυτής της μεθόδου δημιουργούνται οι πίνακες της βάσης
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion 
					+ " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}    

	public DBFolderQueue open() throws SQLException 
	{
		// On first use, getWritableDatabase creates the table through onCreate, or upgrades it
		// when DATABASE_VERSION rises.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() 
	{
		DBHelper.close();
	}

	//Εισαγωγή εγγραφής 
	public long insertTitle(String dir, String file) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DIR, dir);
		initialValues.put(KEY_FILE, file);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	//διαγραφή εγγραφής 
	public boolean deleteTitle(long rowId) 
	{
		// The long id is concatenated into the where clause; true means at least one row was
		// removed.
		return db.delete(DATABASE_TABLE, KEY_ROWID + 
				"=" + rowId, null) > 0;
	}

	// Διαγραφή όλων των εγγραφών 
	public void deleteAll() 
	{

		// A null where clause deletes every row but keeps the autoincrement counter, so new ids
		// continue after the old ones.
		db.delete(DATABASE_TABLE, null, null);
	}

	//Επιστρέφει όλα τα record από το πίνακα
	public Cursor getAllTitles() 
	{
		return db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_DIR,
				KEY_FILE
		}, 
				null, 
				null, 
				null, 
				null, 
				null);
	}


	//Αν το record έχει id= rowId το επιστρέφει  
	public Cursor getTitle(long rowId) throws SQLException 
	{
		// The primary key gives at most one row; an unknown id leaves an empty cursor whose
		// moveToFirst returns false.
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {
						KEY_ROWID,
						KEY_DIR, 
						KEY_FILE
				}, 
				KEY_ROWID + "=" + rowId, 
				null,
				null, 
				null, 
				null, 
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//Ενημέρωση του record με id = rowId
	public boolean updateTitle(long rowId, String dir, 
			String file) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_DIR, dir);
		args.put(KEY_FILE, file);
		// True when a row with that id existed and was updated.
		return db.update(DATABASE_TABLE, args, 
				KEY_ROWID + "=" + rowId, null) > 0;
	}    
}
