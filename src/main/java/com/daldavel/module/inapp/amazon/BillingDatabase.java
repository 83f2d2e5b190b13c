/*
 * Stores in-app purchase records in a local SQLite database with three tables: purchases, sent
 * records and per-id log text. Each table is keyed by a text id. The constructor opens the
 * database once, and every later call reuses that one handle. Each read returns a whole table as a
 * String matrix whose column order matches the column list in that method. Each write overwrites
 * the row with the same id, and each delete removes rows by id. Every public data method locks on
 * the instance, so calls from different threads on one object run one at a time.
 */
package com.daldavel.module.inapp.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldavel.module.inapp.InApp;
import com.daldavel.module.manager.ModuleManager;

public class BillingDatabase {
	/**
	 * Owns the connection; closing it through close() also closes the handle held in mDb.
	 */
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Opened once in the constructor and shared by every read, write and delete.
	 */
	private SQLiteDatabase mDb;
	
	/**
	 * Sandbox and normal server states get different database names, so data from the two never
	 * shares a file. getWritableDatabase runs onCreate for a new file or onUpgrade for an older
	 * version before any method below can use mDb.
	 */
	public BillingDatabase(Context context) {
		String strDbName;
		if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
			strDbName = Utility.getString(Utility.STRING_SANDBOX_DATABASE_NAME);
		else
			strDbName = Utility.getString(Utility.STRING_DATABASE_NAME);
		mDatabaseHelper = new DatabaseHelper(context, strDbName);
		mDb = mDatabaseHelper.getWritableDatabase();
	}
	
	/**
	 * After this call mDb belongs to a closed helper, so no other method of this object should be
	 * called.
	 */
	public void close() {
		mDatabaseHelper.close();
	}
	
	/**
	 * The id is passed as a bound argument, not concatenated into the SQL. An id with no matching
	 * row deletes nothing and does not throw.
	 */
	public void deleteLogData(String pid) {
		synchronized (this) {
			mDb.delete(Utility.getString(Utility.STRING_DATABASE_TRDTABLE_NAME), Utility.getString(Utility.STRING_DATABASE_TRDTABLE_ID) + "=?", new String[] { pid });
		}
	}
	
	public void deletePurchase(String pid) {
		synchronized (this) {
			mDb.delete(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME), Utility.getString(Utility.STRING_DATABASE_TABLE_ID) + "=?", new String[] { pid });
		}
	}
	
	public void deleteSendedData(String pid) {
		synchronized (this) {
			mDb.delete(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME), Utility.getString(Utility.STRING_DATABASE_SUBTABLE_ID) + "=?", new String[] { pid });
		}
	}
	
	/**
	 * Each row is returned as [id, log text]. The result is null only when the query returns no
	 * cursor. With no rows it is an empty array of length 0.
	 */
	public String[][] getLogData() {
		synchronized (this) {
			String[] columns = new String[] {
					Utility.getString(Utility.STRING_DATABASE_TRDTABLE_ID),
					Utility.getString(Utility.STRING_DATABASE_LOG_DATA)
			};
			Cursor cursor = mDb.query(Utility.getString(Utility.STRING_DATABASE_TRDTABLE_NAME), columns, null, null, null, null, null, null);
			String[][] pReturn = null;
			try {
				if (cursor != null) {
					// The array is sized from getCount before iterating, and moveToNext visits
					// each row once, so i never passes the last index.
					pReturn = new String[cursor.getCount()][2];
					int i = 0;
					while (cursor.moveToNext()) {
						for (int j = 0; j <= 1; j++) {
							pReturn[i][j] = cursor.getString(j);
						}
						i++;
					}
				}
			} finally {
				// The cursor is closed in finally, so it is released even if reading a column
				// throws.
				if (cursor != null) {
					cursor.close();
				}
			}
			return pReturn;
		}
	}
	
	/**
	 * Row layout: index 0 id, 1 user id column, 2 token, 3 sku, 4 state, 5 received data, 6
	 * request id, 7 quantity, 8 uid, 9 trid, 10 marketplace. For example, row[3] is the sku of
	 * that purchase. Callers must use these fixed indexes.
	 */
	public String[][] getPurchaseData() {
		synchronized (this) {
			String[] columns = new String[] {
					Utility.getString(Utility.STRING_DATABASE_TABLE_ID),
					Utility.getString(Utility.STRING_DATABASE_TABLE_USERID),
					Utility.getString(Utility.STRING_DATABASE_TABLE_TOKEN),
					Utility.getString(Utility.STRING_DATABASE_TABLE_SKU),
					Utility.getString(Utility.STRING_DATABASE_TABLE_STATE),
					Utility.getString(Utility.STRING_DATABASE_TABLE_RECEIVE_DATA),
					Utility.getString(Utility.STRING_DATABASE_TABLE_REQUESTID),
					Utility.getString(Utility.STRING_DATABASE_TABLE_QUANTITY),
					Utility.getString(Utility.STRING_DATABASE_TABLE_UID),
					Utility.getString(Utility.STRING_DATABASE_TABLE_TRID),
					Utility.getString(Utility.STRING_DATABASE_TABLE_MARKETPLACE)
			};
			Cursor cursor = mDb.query(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME), columns, null, null, null, null, null, null);
			String[][] pReturn = null;
			try {
				if (cursor != null) {
					// The width 11 must match the length of columns above. Adding a column without
					// raising both this and the loop bound would lose that column's value or throw
					// an index error.
					pReturn = new String[cursor.getCount()][11];
					int i = 0;
					while (cursor.moveToNext()) {
						for (int j = 0; j <= 10; j++) {
							pReturn[i][j] = cursor.getString(j);
						}
						i++;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return pReturn;
		}
	}
	
	/**
	 * The first seven columns use the sub-table names, and the last five reuse the purchase-table
	 * names for request id, quantity, uid, trid and marketplace. That matches the way the sub
	 * table is created, so index 11 is marketplace.
	 */
	public String[][] getSendedData() {
		synchronized (this) {
			String[] columns = new String[] {
					Utility.getString(Utility.STRING_DATABASE_SUBTABLE_ID),
					Utility.getString(Utility.STRING_DATABASE_SUBTABLE_USERID),
					Utility.getString(Utility.STRING_DATABASE_SUBTABLE_STATE),
					Utility.getString(Utility.STRING_DATABASE_SUBTABLE_SKU),
					Utility.getString(Utility.STRING_DATABASE_SUBTABLE_UID),
					Utility.getString(Utility.STRING_DATABASE_SUBTABLE_TOKEN),
					Utility.getString(Utility.STRING_DATABASE_SUBTABLE_STATEVALUE),
					Utility.getString(Utility.STRING_DATABASE_TABLE_REQUESTID),
					Utility.getString(Utility.STRING_DATABASE_TABLE_QUANTITY),
					Utility.getString(Utility.STRING_DATABASE_TABLE_UID),
					Utility.getString(Utility.STRING_DATABASE_TABLE_TRID),
					Utility.getString(Utility.STRING_DATABASE_TABLE_MARKETPLACE)
				};
			Cursor cursor = mDb.query(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME), columns, null, null, null, null, null, null);
			String[][] pReturn = null;
			try {
				if (cursor != null) {
					// The width 12 must stay equal to the column list length and to the loop bound
					// j <= 11.
					pReturn = new String[cursor.getCount()][12];
					int i = 0;
					while (cursor.moveToNext()) {
						for (int j = 0; j <= 11; j++)
							pReturn[i][j] = cursor.getString(j);
						i++;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return pReturn;
		}
	}

	/**
	 * replace inserts a row, or removes any row with the same id and inserts the new one. Calling
	 * this twice with one id keeps only the second log text.
	 */
	public void updateLogData(String pid, String strLogData) {
		synchronized (this) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TRDTABLE_ID), pid);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_LOG_DATA), strLogData);
			mDb.replace(Utility.getString(Utility.STRING_DATABASE_TRDTABLE_NAME), null, initialValues);
		}
	}
	
	/**
	 * The productId argument is stored in the user-id column, and strReceipt in the trid column.
	 * Row indexes from getPurchaseData follow this same order. Any existing row with the same id
	 * is replaced as a whole.
	 */
	public void updatePurchase(String id, String productId, String strToken, String strSku, String strState, String strData, String strRequestId, String strQuantity, String uid, String strReceipt, String strMarketplace) {
		synchronized (this) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_ID), id);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_USERID), productId);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_TOKEN), strToken);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_SKU), strSku);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_STATE), strState);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_RECEIVE_DATA), strData);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_REQUESTID), strRequestId);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_QUANTITY), strQuantity);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_UID), uid);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_TRID), strReceipt);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_MARKETPLACE), strMarketplace);
			
			mDb.replace(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME), null, initialValues);
		}
	}
	
	/**
	 * strUid goes into the sub-table uid column, and uid goes into the purchase-table uid column
	 * name. Both are stored separately, as in the CREATE statement. An existing row with this id
	 * is replaced.
	 */
	public void updateSendedData(String id, String productId, String strState, String strSku, String strUid, String strToken, String strStateValue, String strRequestId, String strQuantity, String uid, String strReceipt, String strMarketplace) {
		synchronized (this) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_ID), id);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_USERID), productId);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_STATE), strState);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_SKU), strSku);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_UID), strUid);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_TOKEN), strToken);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_STATEVALUE), strStateValue);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_REQUESTID), strRequestId);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_QUANTITY), strQuantity);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_UID), uid);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_TRID), strReceipt);
			initialValues.put(Utility.getString(Utility.STRING_DATABASE_TABLE_MARKETPLACE), strMarketplace);
			
			mDb.replace(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME), null, initialValues);
		}
	}
	
	/**
	 * Schema version 2 with the default cursor factory. onCreate builds the current layout for a
	 * new file, and onUpgrade brings a version-1 file up to it.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name) {
			super(context, name, null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is new, so the plain CREATE TABLE statements in
			// createPurchaseTable cannot hit existing tables.
			createPurchaseTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			System.out.println("Upgrading database from version " + oldVersion + " to " + newVersion + ".");
			
			// CREATE TABLE IF NOT EXISTS has no effect on a table that already exists. A missing
			// table is created here in the old layout without marketplace, and the switch below
			// adds that column.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + "(" + Utility.getString(Utility.STRING_DATABASE_TABLE_ID) + " TEXT PRIMARY KEY, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_USERID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TABLE_TOKEN) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_SKU) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_STATE) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_RECEIVE_DATA) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_REQUESTID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TABLE_QUANTITY) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_UID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TABLE_TRID) + " TEXT)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME) + "(" + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_ID) + " TEXT PRIMARY KEY, "
					+ Utility.getString(Utility.STRING_DATABASE_SUBTABLE_USERID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_STATE) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_SUBTABLE_SKU) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_SUBTABLE_UID) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_SUBTABLE_TOKEN) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_SUBTABLE_STATEVALUE) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_REQUESTID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TABLE_QUANTITY) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_UID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TABLE_TRID) + " TEXT)");
			
			// Example: opening a version-1 file calls onUpgrade(db, 1, 2). The two create
			// statements do nothing on existing tables, then case 1 adds the marketplace column to
			// both, matching what getPurchaseData and getSendedData read. No other old version has
			// a case here.
			switch (oldVersion) {
			case 1:
				db.execSQL("ALTER TABLE " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + " ADD COLUMN " + Utility.getString(Utility.STRING_DATABASE_TABLE_MARKETPLACE) + " TEXT");
				db.execSQL("ALTER TABLE " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME) + " ADD COLUMN " + Utility.getString(Utility.STRING_DATABASE_TABLE_MARKETPLACE) + " TEXT");
				break;
			}
		}

		/**
		 * Builds the version-2 layout directly, including marketplace on both data tables and the
		 * log table with its id and text columns.
		 */
		private void createPurchaseTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + "(" + Utility.getString(Utility.STRING_DATABASE_TABLE_ID) + " TEXT PRIMARY KEY, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_USERID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TABLE_TOKEN) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_SKU) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_STATE) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_RECEIVE_DATA) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_REQUESTID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TABLE_QUANTITY) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_UID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TABLE_TRID) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_MARKETPLACE) + " TEXT)");
			
			// The sub table reuses the purchase-table column names for its last five columns,
			// which is why getSendedData and updateSendedData use those same names.
			db.execSQL("CREATE TABLE " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME) + "(" + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_ID) + " TEXT PRIMARY KEY, "
					+ Utility.getString(Utility.STRING_DATABASE_SUBTABLE_USERID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_STATE) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_SUBTABLE_SKU) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_SUBTABLE_UID) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_SUBTABLE_TOKEN) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_SUBTABLE_STATEVALUE) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_REQUESTID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TABLE_QUANTITY) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_UID) + " TEXT, " + Utility.getString(Utility.STRING_DATABASE_TABLE_TRID) + " TEXT, "
					+ Utility.getString(Utility.STRING_DATABASE_TABLE_MARKETPLACE) + " TEXT)");
			
			db.execSQL("CREATE TABLE " + Utility.getString(Utility.STRING_DATABASE_TRDTABLE_NAME) + "(" + Utility.getString(Utility.STRING_DATABASE_TRDTABLE_ID) + " TEXT PRIMARY KEY, "
					+ Utility.getString(Utility.STRING_DATABASE_LOG_DATA) + " TEXT )");
		}
	}
}
