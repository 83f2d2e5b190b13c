/*
 * Keeps in-app purchase records and single-column log entries in a local SQLite database at schema
 * version 2, with names drawn from the Utility string table in the same package. The inner
 * SQLiteOpenHelper creates the full schema on a fresh install and migrates a version 1 database by
 * adding the order-value column. The outer class holds one writable handle and runs every read,
 * write and delete under a lock on the instance. Reads copy cursor rows into String[][] in
 * projection order, and writes use replace keyed on each table's primary key.
 */
package com.daldavel.module.inapp.ollehmarket;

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
     * Inner (non-static) helper tied to its enclosing BillingDatabase, which calls
     * getWritableDatabase on it once.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 2: a device holding a version 1 file goes through onUpgrade the first time
            // it is opened here, and a device with no file goes through onCreate.
            super(context, Utility.getString(Utility.STRING_DATABASE_NAME), null, 2);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }
        
        /**
         * Upgrade path from an older schema. It first makes sure both tables exist, then applies
         * the per-version column changes. Example: oldVersion 1 with an existing purchase table
         * skips the two CREATE statements and runs only the ALTER, giving the table the same 11
         * columns a fresh install gets.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db,
                              int oldVersion,
                              int newVersion) {
            // IF NOT EXISTS lets this run safely on a database that already has the table. If the
            // table is missing, it is created in the version 1 layout, without order value, so the
            // ALTER below still has a column to add.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + "(" +
                       Utility.getString(Utility.STRING_DATABASE_ID) + " TEXT PRIMARY KEY, " +
                       Utility.getString(Utility.STRING_DATABASE_PID) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_QUANTITY) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_UID) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_TRID) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_RESULT) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ERROR_CODE) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ERROR_MSG) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_DATELOCAL) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA) + " TEXT)");
            
            // Ensures the log table exists, keyed on the log entry itself.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME) + "(" +
                       Utility.getString(Utility.STRING_DATABASE_LOG_DATA) + " TEXT PRIMARY KEY)");

            // Only oldVersion 1 has a step. Any other old version falls through with just the
            // table checks above.
            switch (oldVersion) {
            case 1:
                // Adds the order-value column as nullable TEXT, so existing rows read it back as
                // null.
                db.execSQL("ALTER TABLE " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + " ADD COLUMN " +
                           Utility.getString(Utility.STRING_DATABASE_ORDERVALUE) + " TEXT");
                break;
            }
        }
        
        /**
         * Fresh-install schema: the purchase table already includes the order-value column, and
         * the log table has one primary-key column. This is the same end state a version 1
         * database reaches through onUpgrade.
         */
        private void createPurchaseTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Utility.getString(Utility.STRING_DATABASE_TABLE_NAME) + "(" +
                       Utility.getString(Utility.STRING_DATABASE_ID) + " TEXT PRIMARY KEY, " +
                       Utility.getString(Utility.STRING_DATABASE_PID) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_QUANTITY) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_UID) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_TRID) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_RESULT) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ERROR_CODE) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ERROR_MSG) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_DATELOCAL) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA) + " TEXT, " +
                       Utility.getString(Utility.STRING_DATABASE_ORDERVALUE) + " TEXT)");
            
            db.execSQL("CREATE TABLE " + Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME) + "(" +
                       Utility.getString(Utility.STRING_DATABASE_LOG_DATA) + " TEXT PRIMARY KEY)");
        }
    }

    /**
     * Opening the writable database here runs onCreate or onUpgrade as needed. Errors from opening
     * reach the caller.
     */
    public BillingDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }    
    
    /**
     * Closes the helper's database, and mDb is unusable afterwards.
     */
    public void close() {
        mDatabaseHelper.close();
    }
    
    /**
     * Deletes the log row equal to logdata, passed as a bound "?" argument. No match deletes
     * nothing.
     */
    public void deleteLogData(String logdata) {
        synchronized(this) {
            mDb.delete(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME),
                       Utility.getString(Utility.STRING_DATABASE_LOG_DATA) + "=?",
                       new String[] {logdata});
        }
    }
    
    /**
     * Deletes the purchase row with primary key id. An unknown id is a no-op.
     */
    public void deletePurchase(String id) {
        synchronized(this) {
            mDb.delete(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME),
                       Utility.getString(Utility.STRING_DATABASE_ID) + "=?",
                       new String[] {id});
        }
    }
    
    /**
     * Returns each stored log entry as a one-element row, so data[i][0] is the entry. An empty
     * table gives a zero-length array, and a null cursor gives null.
     */
    public String[][] getLogData() {
        synchronized(this) {
            String tables[] = {
                Utility.getString(Utility.STRING_DATABASE_LOG_DATA)
            };

            // Selects only the projected column, with no filter or ordering, so rows come back in
            // the order SQLite returns them.
            Cursor c = mDb.query(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME), tables, null,
                                 null, null, null, null, null);
            String[][] data = null;
            try {
                if (c == null) return null;
                data = (String[][]) Array.newInstance(String.class,
                                                      c.getCount(), tables.length);
                int i = 0;
                while (c.moveToNext()) {
                    // Copies by projection position, so adding a name to the projection array adds
                    // a column to every returned row with no other change.
                    for (int j = 0; j < tables.length; j++) data[i][j] = c.getString(j);
                    i++;
                }
            } finally {
                // Closes the cursor on every path, including the early null return.
                if (c != null) c.close();
            }
            return data;
        }
    }
    
    /**
     * Returns all purchase rows with 11 columns each, in the order of updatePurchase's parameters
     * from id through order_value. An empty table yields a zero-length array.
     */
    public String[][] getPurchaseData() {
        synchronized(this) {
            String tables[] = {
                Utility.getString(Utility.STRING_DATABASE_ID),
                Utility.getString(Utility.STRING_DATABASE_PID),
                Utility.getString(Utility.STRING_DATABASE_QUANTITY),
                Utility.getString(Utility.STRING_DATABASE_UID),
                Utility.getString(Utility.STRING_DATABASE_TRID),
                Utility.getString(Utility.STRING_DATABASE_RESULT),
                Utility.getString(Utility.STRING_DATABASE_ERROR_CODE),
                Utility.getString(Utility.STRING_DATABASE_ERROR_MSG),
                Utility.getString(Utility.STRING_DATABASE_DATELOCAL),
                Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA),
                Utility.getString(Utility.STRING_DATABASE_ORDERVALUE)
            };

            Cursor c = mDb.query(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME), tables, null,
                                 null, null, null, null, null);
            String[][] data = null;
            try {
                if (c == null) return null;
                data = (String[][]) Array.newInstance(String.class,
                                                      c.getCount(), tables.length);
                int i = 0;
                while (c.moveToNext()) {
                    // Position j follows the projection array, so data[i][10] is the order-value
                    // column, null for rows carried over from version 1.
                    for (int j = 0; j < tables.length; j++) data[i][j] = c.getString(j);
                    i++;
                }
            } finally {
                if (c != null) c.close();
            }
            return data;
        }
    }
    
    /**
     * Because the entry is itself the primary key, storing the same string again replaces the row
     * with an identical one rather than adding a duplicate.
     */
    public void updateLogData(String logdata) {
        synchronized(this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(Utility.STRING_DATABASE_LOG_DATA), logdata);
            mDb.replace(Utility.getString(Utility.STRING_DATABASE_SUBTABLE_NAME), null, values);
        }
    }

    /**
     * Writes all 11 columns with replace. A row with the same id is removed and reinserted with
     * these values, and a null argument stores NULL.
     */
    public void updatePurchase(String id, String pid, String quantity, String uid,
                               String trid, String result, String error_code,
                               String error_msg, String datelocal, String receive_data,
                               String order_value) {
        synchronized(this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(Utility.STRING_DATABASE_ID), id);
            values.put(Utility.getString(Utility.STRING_DATABASE_PID), pid);
            values.put(Utility.getString(Utility.STRING_DATABASE_QUANTITY), quantity);
            values.put(Utility.getString(Utility.STRING_DATABASE_UID), uid);
            values.put(Utility.getString(Utility.STRING_DATABASE_TRID), trid);
            values.put(Utility.getString(Utility.STRING_DATABASE_RESULT), result);
            values.put(Utility.getString(Utility.STRING_DATABASE_ERROR_CODE), error_code);
            values.put(Utility.getString(Utility.STRING_DATABASE_ERROR_MSG), error_msg);
            values.put(Utility.getString(Utility.STRING_DATABASE_DATELOCAL), datelocal);
            values.put(Utility.getString(Utility.STRING_DATABASE_RECEIVE_DATA), receive_data);
            values.put(Utility.getString(Utility.STRING_DATABASE_ORDERVALUE), order_value);
            mDb.replace(Utility.getString(Utility.STRING_DATABASE_TABLE_NAME), null, values);
        }
    }
}
