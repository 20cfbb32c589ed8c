package com.zalledex.project;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wrapper over the "credentials" table in the "zalledex" database. open() must be called before
 * any other method, since db is set only there.
 */
public class DBAdapter2 {

	public static final String KEY_ISBN = "isbn";
	public static final String KEY_TITLE = "title";
	public static final String KEY_TYPE = "what";	
	public static final String KEY_ROWID = "_id";

	private static final String TAG = "DBAdapter2";

	//Το όνομα της βάσης    
	private static final String DATABASE_NAME = "zalledex";
	private static final String DATABASE_TABLE = "credentials";
	/**
	 * Raising this makes onUpgrade run on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;


	private static final String DATABASE_CREATE =
			"create table credentials (_id integer primary key, "
					+ "isbn text not null, title text not null, what text not null"
					+");";

	private final Context context; 

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;


	public DBAdapter2(Context ctx) 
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

	//Εισαγωγή εγγραφής 
	public long insertTitle(String isbn, String title, String what) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ISBN, isbn);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_TYPE, what);		
		// Returns the new row id, or -1 if the insert fails.
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	//διαγραφή εγγραφής 
	public boolean deleteTitle(long rowId) 
	{
		// True when at least one row was removed.
		return db.delete(DATABASE_TABLE, KEY_ROWID + 
				"=" + rowId, null) > 0;
	}

	// Διαγραφή όλων των εγγραφών 
	public void deleteAll() 
	{

		db.delete(DATABASE_TABLE, null, null);
	}

	//Επιστρέφει όλα τα record από το πίνακα
	public Cursor getAllTitles() 
	{
		return db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_ISBN,
				KEY_TITLE,
				KEY_TYPE
		}, 
				null, 
				null, 
				null, 
				null, 
				null);
	}
	
	
	//Επιστρέφει τα record που περιέχουν τα δοσμένα isbn και title
		public Cursor getLikeTitle(String p_isbn, String p_title) throws SQLException 
		{
			// Both values are wrapped in %, so they match anywhere in the column: "ab" matches
			// "xaby". A % or _ inside the input also acts as a wildcard.
			Cursor mCursor =
			db.query(true, DATABASE_TABLE, new String[] {
					KEY_ROWID, 
					KEY_ISBN,
					KEY_TITLE,
					KEY_TYPE
					},
					KEY_ISBN+" like ? and "+KEY_TITLE+" like ?", 
					new String[] { "%"+ p_isbn +"%", "%"+ p_title+"%" }, 
					null, 
					null, 
					null, 
					null);
			if (mCursor != null) {
				// The result of moveToFirst is ignored, so with no match the cursor is empty and
				// callers should check getCount().
				mCursor.moveToFirst();
			}
			return mCursor;
		}

	//Αν το record έχει id= rowId το επιστρέφει  
	public Cursor getTitle(long rowId) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {
						KEY_ROWID,
						KEY_ISBN, 
						KEY_TITLE,
						KEY_TYPE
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
	public boolean updateTitle(long rowId, String isbn, 
			String title, String what) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_ISBN, isbn);
		args.put(KEY_TITLE, title);
		args.put(KEY_TYPE, what);	
		return db.update(DATABASE_TABLE, args, 
				KEY_ROWID + "=" + rowId, null) > 0;
	}    
	
	public DBAdapter2 open() throws SQLException 
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() 
	{
		// Closing the helper also closes db, so open() must be called again before further use.
		DBHelper.close();
	}
}
