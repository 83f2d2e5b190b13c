/*
 * Keeps purchase records and pending log entries in a local SQLite database, so they survive
 * between app runs. The constructor picks one of two database names from the current server state.
 * A nested helper then builds or upgrades two tables whose table and column names all come from
 * Utility.getString. Every public method takes a lock on this object and goes through the one
 * writable handle opened in the constructor, so calls after close() reach a closed handle. Writes
 * use replace, which overwrites a row whose key already exists, and reads copy all rows into a
 * String[][] in a fixed column order.
 */
package com.daldavel.module.inapp.tstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldavel.module.inapp.InApp;
import com.daldavel.module.manager.ModuleManager;

public class BillingDatabase {
    /**
     * Owns the connection; closing it in close() also closes mDb.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Single writable handle shared by every query and write; it is opened once in the constructor
     * and never reopened.
     */
    private SQLiteDatabase mDb;
    
    /**
     * Schema version 2 added the order-value column to the purchase table; version 1 databases get
     * it through onUpgrade.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name) {
            super(context, name, null, 2);
        }
        
        /**
         * Builds both tables at the current schema: a purchase table of 11 TEXT columns keyed by
         * the ID column, and a log table whose only column is also its primary key, so the same
         * log string can be stored only once.
         */
        private void createPurchaseTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) +  "(" + 
                       Utility.getString(Utility.STRING_DATABASE_ID) + " TEXT PRIMARY KEY, " +
                       Utility.getString(Utility.STRING_DATABASE_PID) + " TEXT, " + 
                       Utility.getString(Utility.STRING_DATABASE_QUANTITY) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_UID) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_TRANSACTION) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_RESULT) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ERROR_VALUE) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ERROR_CODE) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ERROR_MSG) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ORDERVALUE) + " TEXT)");
            db.execSQL("CREATE TABLE " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME) +  "(" + 
                       Utility.getString(Utility.STRING_DATABASE_LOG_DATA) + " TEXT PRIMARY KEY)");   
        }
        
        /**
         * Runs only when the database file does not exist yet, triggered by getWritableDatabase in
         * the constructor.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }
        
        /**
         * Runs when the stored version is below 2. The CREATE ... IF NOT EXISTS statements first
         * make sure both tables exist. That is why the purchase table here leaves out the
         * order-value column: the case 1 ALTER adds it, and a table that already had it would make
         * the ALTER fail.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) +  "(" + 
                       Utility.getString(Utility.STRING_DATABASE_ID) + " TEXT PRIMARY KEY, " +
                       Utility.getString(Utility.STRING_DATABASE_PID) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_QUANTITY) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_UID) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_TRANSACTION) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_RESULT) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ERROR_VALUE) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ERROR_CODE) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ERROR_MSG) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA) + " TEXT)");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME) +  "(" + 
                       Utility.getString(Utility.STRING_DATABASE_LOG_DATA) + " TEXT PRIMARY KEY)");
            
            // Example: an existing version 1 database (oldVersion 1, newVersion 2) keeps its rows
            // and gains an empty order-value column; any other old version changes nothing beyond
            // the table checks.
            switch(oldVersion) {
            case 1:  
                db.execSQL("ALTER TABLE " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + 
                           " ADD COLUMN " + 
                           Utility.getString(Utility.STRING_DATABASE_ORDERVALUE) + " TEXT");
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Opens the database at once, so creating or upgrading the schema happens here on the calling
     * thread, and any SQLite failure surfaces from the constructor.
     */
    public BillingDatabase(Context context) {
    	String dbName;
    	ModuleManager.SERVER_STATE state = InApp.getServerState();
    	// Sandbox and non-sandbox runs use separate database files, so records written against one
    	// server state are not seen under the other.
    	if (state == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
    		dbName = Utility.getString(Utility.STRING_SANDBOX_DATABASE_NAME);
    	} else {
    		dbName = Utility.getString(Utility.STRING_DATABASE_NAME);
    	}
        mDatabaseHelper = new DatabaseHelper(context, dbName);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * After this, every other method works on a closed database.
     */
    public void close() {
        mDatabaseHelper.close();
    }
    
    /**
     * Removes the log row whose value equals logData exactly; a value with no match deletes
     * nothing.
     */
    public void deleteLogData(String logData) {
        synchronized (this) {
            mDb.delete(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME),  
                       Utility.getString(Utility.STRING_DATABASE_LOG_DATA) + "=?",
                       new String[] { logData });
        }
    }
    
    /**
     * Deletes by the primary-key column, so at most one purchase row is removed.
     */
    public void deletePurchase(String purchaseID) {
        synchronized (this) {
            mDb.delete(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME),  
                       Utility.getString(Utility.STRING_DATABASE_ID) + "=?",
                       new String[] { purchaseID });
        }
    }
    
    /**
     * Returns one row per stored log entry, each holding a single value at index 0; an empty table
     * gives a zero-length array, and null is returned only if the query yields no cursor.
     */
    public String[][] getLogData() {
        synchronized (this) {
            String[] columns = new String[] {
                    Utility.getString(Utility.STRING_DATABASE_LOG_DATA)
            };
            Cursor c = null;
            String taskArray[][] = null;
            try {
                c = mDb.query(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME), columns, null, null, null, null, null, null);
                if (c == null) { 
                    return null; 
                } else {
                    // Sizing by getCount before the loop means the loop index always stays within
                    // the array, since moveToNext visits exactly that many rows.
                    taskArray = new String[c.getCount()][1];
                    for(int i = 0 ; c.moveToNext() ; i++) {
                        taskArray[i][0] = c.getString(0);
                    } 
                    return taskArray;
                }                   
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
    
    /**
     * Returns every purchase row as 11 strings. The columns come in the order of the columns array
     * below: ID at index 0 through order value at index 10. Callers must index to match, and
     * columns stored as SQL NULL come back as null.
     */
    public String[][] getPurchaseData() {
        synchronized (this) {
            String[] columns = new String[] {
                    Utility.getString(Utility.STRING_DATABASE_ID),
                    Utility.getString(Utility.STRING_DATABASE_PID),
                    Utility.getString(Utility.STRING_DATABASE_QUANTITY),
                    Utility.getString(Utility.STRING_DATABASE_UID),
                    Utility.getString(Utility.STRING_DATABASE_TRANSACTION),
                    Utility.getString(Utility.STRING_DATABASE_RESULT),
                    Utility.getString(Utility.STRING_DATABASE_ERROR_VALUE),
                    Utility.getString(Utility.STRING_DATABASE_ERROR_CODE),
                    Utility.getString(Utility.STRING_DATABASE_ERROR_MSG),
                    Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA),
                    Utility.getString(Utility.STRING_DATABASE_ORDERVALUE)
            };
            Cursor c = null;
            String taskArray[][] = null;
            try {
                c = mDb.query(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME), columns, null, null, null, null, null, null);
                if (c == null) { 
                    return null; 
                } else {
                    // The width 11 must equal the number of entries in columns; adding a column
                    // means changing the array, this width and the copy loop together.
                    taskArray = new String[c.getCount()][11];
                    for (int i = 0 ; c.moveToNext() ; i++) {
                        taskArray[i][0] = c.getString(0);
                        taskArray[i][1] = c.getString(1);
                        taskArray[i][2] = c.getString(2);
                        taskArray[i][3] = c.getString(3);
                        taskArray[i][4] = c.getString(4);
                        taskArray[i][5] = c.getString(5);
                        taskArray[i][6] = c.getString(6);
                        taskArray[i][7] = c.getString(7);
                        taskArray[i][8] = c.getString(8);
                        taskArray[i][9] = c.getString(9);
                        taskArray[i][10] = c.getString(10);
                    }
                }
                // Reached with an empty, zero-row array when the table has no rows; null only when
                // the cursor is null.
                return taskArray;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
    
    /**
     * replace inserts the value or, because the value is the primary key, silently keeps a single
     * row for a repeated value.
     */
    public void updateLogData(String logData) {
        synchronized (this) {
            ContentValues accountInfo = new ContentValues();
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_LOG_DATA), logData);
            mDb.replace(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME), null, accountInfo);
        }
    }
    
    /**
     * Writes all 11 columns as one row keyed by id. replace deletes any existing row with the same
     * id and inserts this one. So a second call with the same id overwrites every column, and any
     * argument passed as null is stored as SQL NULL rather than keeping the old value.
     */
    public void updatePurchase(String id, String pid, String quantity, String uid, String transaction, String result, String errorValue, String errorCode, String errorMsg, String receiveData, String orderValue) {
        synchronized (this) {
            ContentValues accountInfo = new ContentValues();
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_ID), id);
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_PID), pid);
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_QUANTITY), quantity);
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_UID), uid);
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_TRANSACTION), transaction);
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_RESULT), result);
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_ERROR_VALUE), errorValue);
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_ERROR_CODE), errorCode);
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_ERROR_MSG), errorMsg);
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA), receiveData);
            accountInfo.put(Utility.getString(Utility.STRING_DATABASE_ORDERVALUE), orderValue);
            mDb.replace(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME), null, accountInfo);
        }
    }
}
