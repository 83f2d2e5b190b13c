/*
 * Stores in-app purchase records and receipt log entries in a local SQLite database so they
 * survive restarts, choosing the database file by the server state that ModuleManager reports at
 * construction. The inner SQLiteOpenHelper creates two tables on first open, and the outer class
 * keeps one writable handle from then on. Every read, write and delete locks on the instance, so
 * calls from different threads run one at a time. Table and column names all come from
 * Utility.getString by index, and the same index is used for a column wherever it is read or
 * written.
 */
package com.daldavel.module.inapp.mm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldavel.module.manager.ModuleManager;

import java.lang.reflect.Array;

/**
 * One instance owns one open database handle until close is called. Any number of callers can
 * share it because each data method locks on the instance.
 */
public class BillingDatabase {
    /**
     * Writable handle opened once in the constructor and reused by every query, replace and
     * delete.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    /**
     * Inner (non-static) helper, so it is created only by its enclosing BillingDatabase.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String databaseName) {
            // Schema version 1 with no cursor factory. Android calls onCreate only when the named
            // file has no tables yet.
            super(context, databaseName, null, 1);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }
        
        /**
         * At version 1 there is no older schema to migrate from, so nothing runs here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
        }
        
        /**
         * Builds both tables in one onCreate pass. The purchase table has a text primary key plus
         * ten more text columns (indices 8 through 17). The log table has a text primary key
         * (index 18) and one value column (index 19). Because both keys are primary keys, the
         * replace calls further down overwrite rows instead of duplicating them.
         */
        private void createPurchaseTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Utility.getString(1) + "(" +
                       Utility.getString(7) + " TEXT PRIMARY KEY, " +
                       Utility.getString(8) + " TEXT, " +
                       Utility.getString(9) + " TEXT, " +
                       Utility.getString(10) + " TEXT, " +
                       Utility.getString(11) + " TEXT, " +
                       Utility.getString(12) + " TEXT, " +
                       Utility.getString(13) + " TEXT, " +
                       Utility.getString(14) + " TEXT, " +
                       Utility.getString(15) + " TEXT, " +
                       Utility.getString(16) + " TEXT, " +
                       Utility.getString(17) + " TEXT)");
            
            db.execSQL("CREATE TABLE " + Utility.getString(2) + "(" +
                       Utility.getString(18) + " TEXT PRIMARY KEY, " +
                       Utility.getString(19) + " TEXT)");
        }
    }

    /**
     * Opens the database straight away, so the table creation in the helper happens here on first
     * use. Any SQLiteException from opening the file reaches the caller.
     */
    public BillingDatabase(Context context) {
        String databaseName;
        // the sandbox server keeps its data in a separate database
        if(ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
            databaseName = Utility.getString(20);
        else
            databaseName = Utility.getString(0);
        
        // The file name picked above becomes the helper's database name, so the sandbox and live
        // records are never mixed.
        mDatabaseHelper = new DatabaseHelper(context, databaseName);
        // getWritableDatabase creates the file and runs onCreate if needed, and the handle is kept
        // for all later calls.
        mDb = mDatabaseHelper.getWritableDatabase();
    }    
    
    /**
     * Closes the database the helper opened, after which the other methods cannot use mDb.
     */
    public void close() {
        mDatabaseHelper.close();
    }
    
    /**
     * Removes the log row whose key column equals receipt. The value is bound as a "?" argument,
     * not concatenated into SQL. A receipt that matches no row deletes nothing.
     */
    public void deleteLogData(String receipt) {
        synchronized(this) {
            mDb.delete(Utility.getString(2),
                       Utility.getString(18) + "=?",
                       new String[] {receipt});
        }
    }
    
    /**
     * Removes the purchase row whose primary key equals id. An unknown id is a no-op.
     */
    public void deletePurchase(String id) {
        synchronized(this) {
            mDb.delete(Utility.getString(1),
                       Utility.getString(7) + "=?",
                       new String[] {id});
        }
    }
    
    /**
     * Returns every log row as an array of {key, value} pairs in cursor order. An empty table
     * gives a zero-length array, not null. Null comes back only if the query returns no cursor.
     */
    public String[][] getLogData() {
        synchronized(this) {
            String tables[] = {
                Utility.getString(18),
                Utility.getString(19)
            };
            
            Cursor c = mDb.query(Utility.getString(2), tables, null,
                                 null, null, null, null, null);
            String[][] data = null;
            try {
                if (c == null) return null;
                // Sized from the cursor count up front. For example, 3 rows gives a 3 by 2 array
                // that the loop below fills row by row.
                data = (String[][]) Array.newInstance(String.class,
                                                      c.getCount(), tables.length);
                int i = 0;
                // Column positions 0 and 1 follow the order of the projection array above, not the
                // table's declared order.
                while (c.moveToNext()) {
                    data[i][0] = c.getString(0);
                    data[i][1] = c.getString(1);
                    i++;
                }
            } finally {
                // The cursor is closed on every path, including the early null return and any
                // exception while reading.
                if (c != null) c.close();
            }
            return data;
        }
    }
    
    /**
     * Returns all purchase rows, with each inner array holding the 11 columns in projection order.
     * Position 0 is the primary key and position 10 is the last column, which matches the argument
     * order of updatePurchase. An empty table yields a zero-length array.
     */
    public String[][] getPurchaseData() {
        synchronized(this) {
            String tables[] = {
                Utility.getString(7),
                Utility.getString(8),
                Utility.getString(9),
                Utility.getString(10),
                Utility.getString(11),
                Utility.getString(12),
                Utility.getString(13),
                Utility.getString(14),
                Utility.getString(15),
                Utility.getString(16),
                Utility.getString(17)
            };
            
            Cursor c = mDb.query(Utility.getString(1), tables, null,
                                 null, null, null, null, null);
            String[][] data = null;
            try {
                if (c == null) return null;
                data = (String[][]) Array.newInstance(String.class,
                                                      c.getCount(), tables.length);
                int i = 0;
                while (c.moveToNext()) {
                    data[i][0] = c.getString(0);
                    data[i][1] = c.getString(1);
                    data[i][2] = c.getString(2);
                    data[i][3] = c.getString(3);
                    data[i][4] = c.getString(4);
                    data[i][5] = c.getString(5);
                    data[i][6] = c.getString(6);
                    data[i][7] = c.getString(7);
                    data[i][8] = c.getString(8);
                    data[i][9] = c.getString(9);
                    data[i][10] = c.getString(10);
                    i++;
                }
            } finally {
                if (c != null) c.close();
            }
            return data;
        }
    }
    
    /**
     * Inserts or overwrites the log row keyed by receipt. Calling it twice with the same receipt
     * leaves one row holding the latest orderValue.
     */
    public void updateLogData(String receipt, String orderValue) {
        synchronized(this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(18), receipt);
            values.put(Utility.getString(19), orderValue);
            mDb.replace(Utility.getString(2), null, values);
        }
    }
    
    /**
     * Writes all 11 purchase columns in one replace. An existing row with the same id is removed
     * and reinserted, so every column takes the new values and null arguments store NULL.
     */
    public void updatePurchase(String id, String pid, String quantity, String uid,
                               String trid, String result, String error_code,
                               String error_msg, String datelocal, String receive_data,
                               String order_value) {
        synchronized(this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(7), id);
            values.put(Utility.getString(8), pid);
            values.put(Utility.getString(9), quantity);
            values.put(Utility.getString(10), uid);
            values.put(Utility.getString(11), trid);
            values.put(Utility.getString(12), result);
            values.put(Utility.getString(13), error_code);
            values.put(Utility.getString(14), error_msg);
            values.put(Utility.getString(15), datelocal);
            values.put(Utility.getString(16), receive_data);
            values.put(Utility.getString(17), order_value);
            mDb.replace(Utility.getString(1), null, values);
        }
    }
}
