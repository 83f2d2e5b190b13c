/*
 * Stores in-app purchase outcomes and log strings in a local SQLite database whose file, table and
 * column names all come from Utility.getString at runtime. The inner helper creates or migrates
 * two tables: a purchase table keyed by a text id with twelve further text columns, and a log
 * table whose single column is also its key. The constructor opens one writable handle that every
 * method then shares, and close releases it through the helper. Writes use replace, so a row with
 * an existing key is overwritten. Reads copy every row into String arrays before the cursor is
 * closed, and each of the six data methods locks on the instance.
 */
package com.daldavel.module.inapp.ozstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Array;

public class BillingDatabase {
	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	/**
	 * Schema version 3: onCreate builds the current schema on a new database file, and onUpgrade
	 * brings files created at versions 1 or 2 up to the same column set.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			// The version number passed here is what makes SQLiteOpenHelper call onUpgrade on an
			// older file; the null factory selects the default cursor.
			super(context, Utility.getString(Utility.STRING_DATABASE_NAME), null, 3);
		}

		private void createPurchaseTable(SQLiteDatabase db)
		{
			// A new database gets all 13 purchase columns at once, so this column list must stay
			// equal to what onUpgrade produces after its ALTER statements.
			db.execSQL("CREATE TABLE " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + "(" + Utility.getString(Utility.STRING_DATABASE_ID)
					+ " TEXT PRIMARY KEY, " + Utility.getString(Utility.STRING_DATABASE_PID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_QUANTITY)
					+ " TEXT, " + Utility.getString(Utility.STRING_DATABASE_UID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TRID) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_RESULT) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_ERROR_VALUE) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_ERROR_CODE) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_DATELOCAL) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_ORDERVALUE) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_UKEY) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TXID) + " TEXT)");
			// The log table has only its TEXT primary key column, so storing the same string twice
			// leaves one row.
			db.execSQL("CREATE TABLE " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME) + "(" + Utility.getString(Utility.STRING_DATABASE_LOG_DATA)
					+ " TEXT PRIMARY KEY)");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createPurchaseTable(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Recreates only the ten original columns, and only when the table is missing; the
			// ALTER statements below then add the remaining three, so both paths end with 13
			// columns.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + "(" + Utility.getString(Utility.STRING_DATABASE_ID)
					+ " TEXT PRIMARY KEY, " + Utility.getString(Utility.STRING_DATABASE_PID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_QUANTITY)
					+ " TEXT, " + Utility.getString(Utility.STRING_DATABASE_UID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TRID) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_RESULT) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_ERROR_VALUE) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_ERROR_CODE) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_DATELOCAL) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA) + " TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME) + "(" + Utility.getString(Utility.STRING_DATABASE_LOG_DATA)
					+ " TEXT PRIMARY KEY)");

			// The cases have no break, so they fall through. From version 1 all three ALTERs run
			// (ORDERVALUE, then UKEY and TXID); from version 2 only the last two run. Any other
			// oldVersion adds no columns.
			switch (oldVersion)
			{
			case 1:
				db.execSQL("ALTER TABLE " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + " ADD COLUMN " + Utility.getString(Utility.STRING_DATABASE_ORDERVALUE) + " TEXT");

			case 2:
				db.execSQL("ALTER TABLE " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + " ADD COLUMN " + Utility.getString(Utility.STRING_DATABASE_UKEY) + " TEXT");
				db.execSQL("ALTER TABLE " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + " ADD COLUMN " + Utility.getString(Utility.STRING_DATABASE_TXID) + " TEXT");
			}
		}
	}

	public BillingDatabase(Context context)
	{
		// Opening the writable database here runs onCreate or onUpgrade when needed, so schema
		// work and any failure from it happen on the constructing thread.
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close()
	{
		mDatabaseHelper.close();
	}

	/**
	 * Writes one full purchase row. addtionalInfo goes to the ORDERVALUE column, strukey to UKEY
	 * and strtxid to TXID, and a null argument is stored as SQL NULL.
	 */
	public void updatePurchase(String id, String pid, String quantity, String uid, String trid, String result, String error_value, String error_code, String dateLocal, String receiveData, String addtionalInfo, String strukey, String strtxid)
	{
		synchronized (this)
		{
			ContentValues cv = new ContentValues();
			cv.put(Utility.getString(Utility.STRING_DATABASE_ID), id);
			cv.put(Utility.getString(Utility.STRING_DATABASE_PID), pid);
			cv.put(Utility.getString(Utility.STRING_DATABASE_QUANTITY), quantity);
			cv.put(Utility.getString(Utility.STRING_DATABASE_UID), uid);
			cv.put(Utility.getString(Utility.STRING_DATABASE_TRID), trid);
			cv.put(Utility.getString(Utility.STRING_DATABASE_RESULT), result);
			cv.put(Utility.getString(Utility.STRING_DATABASE_ERROR_VALUE), error_value);
			cv.put(Utility.getString(Utility.STRING_DATABASE_ERROR_CODE), error_code);
			cv.put(Utility.getString(Utility.STRING_DATABASE_DATELOCAL), dateLocal);
			cv.put(Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA), receiveData);
			cv.put(Utility.getString(Utility.STRING_DATABASE_ORDERVALUE), addtionalInfo);
			cv.put(Utility.getString(Utility.STRING_DATABASE_UKEY), strukey);
			cv.put(Utility.getString(Utility.STRING_DATABASE_TXID), strtxid);
			// replace is an insert-or-replace on the id key. A second call with the same id
			// overwrites every column, including ones now passed as null. On error it returns -1
			// instead of throwing, and that result is discarded here.
			mDb.replace(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME), null, cv);
		}
	}

	public void deletePurchase(String id)
	{
		synchronized (this)
		{
			// The id is bound as a parameter. An id with no matching row deletes nothing.
			mDb.delete(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME), Utility.getString(Utility.STRING_DATABASE_ID) + "=?", new String[] { id });
		}
	}

	/**
	 * Returns one 13-element array per row in the order of the columns list below. An empty table
	 * gives a zero-length outer array; null comes back only when the query yields no cursor.
	 */
	public String[][] getPurchaseData()
	{
		synchronized (this)
		{
			String[] columns = new String[] { 
					Utility.getString(Utility.STRING_DATABASE_ID), 
					Utility.getString(Utility.STRING_DATABASE_PID), 
					Utility.getString(Utility.STRING_DATABASE_QUANTITY),
					Utility.getString(Utility.STRING_DATABASE_UID), 
					Utility.getString(Utility.STRING_DATABASE_TRID), 
					Utility.getString(Utility.STRING_DATABASE_RESULT), 
					Utility.getString(Utility.STRING_DATABASE_ERROR_VALUE), 
					Utility.getString(Utility.STRING_DATABASE_ERROR_CODE), 
					Utility.getString(Utility.STRING_DATABASE_DATELOCAL), 
					Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA), 
					Utility.getString(Utility.STRING_DATABASE_ORDERVALUE), 
					Utility.getString(Utility.STRING_DATABASE_UKEY), 
					Utility.getString(Utility.STRING_DATABASE_TXID) };

			// No selection, ordering or limit is given, so all rows come back in whatever order
			// SQLite returns them.
			Cursor cursor = mDb.query(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME), columns, null, null, null, null, null, null);
			String[][] ret = null;

			try
			{
				if (cursor == null)
					return ret;
				// Same as new String[count][13]. It is sized from getCount before the loop, which
				// keeps i inside the outer array.
				ret = (String[][]) Array.newInstance(String.class, new int[] { cursor.getCount(), 13 });
				int i = 0;
				
				while (cursor.moveToNext())
				{
					// Each index follows the columns array: 0 is the id, 10 ORDERVALUE, 11 UKEY
					// and 12 TXID. SQL NULL values come back as null.
					ret[i][0] = cursor.getString(0);
					ret[i][1] = cursor.getString(1);
					ret[i][2] = cursor.getString(2);
					ret[i][3] = cursor.getString(3);
					ret[i][4] = cursor.getString(4);
					ret[i][5] = cursor.getString(5);
					ret[i][6] = cursor.getString(6);
					ret[i][7] = cursor.getString(7);
					ret[i][8] = cursor.getString(8);
					ret[i][9] = cursor.getString(9);
					ret[i][10] = cursor.getString(10);
					ret[i][11] = cursor.getString(11);
					ret[i][12] = cursor.getString(12);
					i++;
				}
			}
			finally
			{
				// The cursor is closed on every exit: the early null return, a normal return and
				// an exception.
				if (cursor != null)
					cursor.close();
			}

			return ret;
		}
	}

	/**
	 * Uses replace on the only column, which is also the key, so a repeated string does not add a
	 * second row.
	 */
	public void updateLogData(String data)
	{
		synchronized (this)
		{
			ContentValues cv = new ContentValues();
			cv.put(Utility.getString(Utility.STRING_DATABASE_LOG_DATA), data);
			mDb.replace(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME), null, cv);
		}
	}
	
	public void deleteLogData(String data)
	{
		synchronized (this)
		{
			// Deletes only the log row whose value equals data exactly.
			mDb.delete(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME), Utility.getString(Utility.STRING_DATABASE_LOG_DATA) + "=?", new String[] { data });
		}
	}

	/**
	 * Each inner array has one element, the stored string. Null and empty-table results follow the
	 * same rules as getPurchaseData.
	 */
	public String[][] getLogData()
	{
		synchronized (this)
		{
			String[] columns = new String[] { Utility.getString(Utility.STRING_DATABASE_LOG_DATA) };
			Cursor cursor = mDb.query(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME), columns, null, null, null, null, null, null);
			String[][] ret = null;

			try
			{
				if (cursor == null)
					return ret;
				
				ret = (String[][]) Array.newInstance(String.class, new int[] { cursor.getCount(), 1 });
				int i = 0;
				
				while (cursor.moveToNext()) 
				{
					ret[i][0] = cursor.getString(0);
					i++;
				}
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}

			return ret;
		}
	}
}
