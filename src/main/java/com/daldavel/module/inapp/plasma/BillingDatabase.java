/*
 * Keeps in-app billing records in a local SQLite database made of three tables: purchase rows
 * keyed by order id, a one-column log of order ids, and item-list rows keyed by product id. The
 * nested helper creates or upgrades the schema at version 3, and the constructor opens one
 * writable handle that every public method shares. Each read or write runs inside synchronized
 * (this), so calls on one instance never overlap. Reads return String[][] snapshots whose column
 * order matches the columns array of each query, and writes use replace so that an existing key is
 * overwritten.
 */
package com.daldavel.module.inapp.plasma;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldavel.module.manager.ModuleManager;

public class BillingDatabase {
    /**
     * The name passed in picks the database file; version 3 decides whether SQLite calls onCreate
     * for a new file or onUpgrade for a file with an older version.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name) {
            super(context, name, null, 3);
        }
        
        /**
         * Builds the full version-3 schema in one go. The table at index 1 gets 17 TEXT columns
         * here (8 to 17, then 23 to 29), the same set that onUpgrade reaches by adding columns to
         * a version-1 file.
         */
        private void createPurchaseTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Utility.getString(1) + "(" + Utility.getString(8) + " TEXT PRIMARY KEY, " 
                    + Utility.getString(9) + " TEXT, " + Utility.getString(10) + " TEXT, "
                    + Utility.getString(11) + " TEXT, " + Utility.getString(12) + " TEXT, "
                    + Utility.getString(13) + " TEXT, " + Utility.getString(14) + " TEXT, "
                    + Utility.getString(15) + " TEXT, " + Utility.getString(16) + " TEXT, "
                    + Utility.getString(17) + " TEXT, "
                    + Utility.getString(23) + " TEXT, " + Utility.getString(24) + " TEXT, "
                    + Utility.getString(25) + " TEXT, " + Utility.getString(26) + " TEXT, "
                    + Utility.getString(27) + " TEXT, " + Utility.getString(28) + " TEXT, "
                    + Utility.getString(29) + " TEXT)");
            
            db.execSQL("CREATE TABLE " + Utility.getString(2) + "(" + Utility.getString(18) + " TEXT PRIMARY KEY)");
            
            db.execSQL("CREATE TABLE " + Utility.getString(3) + "(" + Utility.getString(9) + " TEXT PRIMARY KEY, "
                    + Utility.getString(20) + " TEXT, " + Utility.getString(21) + " TEXT, "
                    + Utility.getString(22) + " TEXT)");
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }
        
        /**
         * The CREATE TABLE IF NOT EXISTS statements come first so the ALTERs below have a table to
         * act on. On the shortest path this creates the table at index 1 with only its first ten
         * columns, and the switch then adds the rest.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // CREATE PurchaseTable
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(1) + "(" + Utility.getString(8) + " TEXT PRIMARY KEY, " 
                    + Utility.getString(9) + " TEXT, " + Utility.getString(10) + " TEXT, "
                    + Utility.getString(11) + " TEXT, " + Utility.getString(12) + " TEXT, "
                    + Utility.getString(13) + " TEXT, " + Utility.getString(14) + " TEXT, "
                    + Utility.getString(15) + " TEXT, " + Utility.getString(16) + " TEXT, "
                    + Utility.getString(17) + " TEXT)");
            
            // CREATE LogTable
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(2) + "(" + Utility.getString(18) + " TEXT PRIMARY KEY)");
            
            // CREATE ItemListTable
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(3) + "(" + Utility.getString(9) + " TEXT PRIMARY KEY, "
                    + Utility.getString(20) + " TEXT, " + Utility.getString(21) + " TEXT, "
                    + Utility.getString(22) + " TEXT)");
            
            // case 1 has no break on purpose, so it falls through into case 2. Upgrading from 1 to
            // 3 adds column 23 and then columns 24 to 29. Upgrading from 2 adds only the six
            // columns in case 2. Any other oldVersion skips the switch.
            switch(oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(23) + " TEXT");
            case 2:
                db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(24) + " TEXT");
                db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(25) + " TEXT");
                db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(26) + " TEXT");
                db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(27) + " TEXT");
                db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(28) + " TEXT");
                db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(29) + " TEXT");
                break;
            }
        }
    }
    
    /**
     * Set once in the constructor and shared by every method below; it is only valid until close()
     * is called.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper  mDatabaseHelper;
    
    /**
     * Sandbox server state and any other state use different database files, so their records stay
     * apart. ModuleManager must already report its state before this object is built.
     */
    public BillingDatabase(Context context) {
        String dbName;
        if (ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
            dbName = Utility.getString(30);
        } else {
            dbName = Utility.getString(0);
        }
        
        mDatabaseHelper = new DatabaseHelper(context, dbName);
        // Opening here runs onCreate or onUpgrade right away, so schema work happens during
        // construction and not on first use.
        mDb = mDatabaseHelper.getWritableDatabase();
    }
    
    /**
     * Closing the helper also closes mDb, so no other method of this instance may be called after
     * this.
     */
    public void close() {
        mDatabaseHelper.close();
    }
    
    /**
     * Removes the row whose primary key equals productId. If no row matches, the delete does
     * nothing.
     */
    public void deleteItemListData(String productId) {
        synchronized (this) {
            mDb.delete(Utility.getString(3), Utility.getString(9) + "=?", new String[]{productId});
        }
    }
    
    public void deleteLogData(String orderId) {
        synchronized (this) {
            mDb.delete(Utility.getString(2), Utility.getString(18) + "=?", new String[]{orderId});
        }
    }
    
    public void deletePurchase(String orderId) {
        synchronized (this) {
            mDb.delete(Utility.getString(1), Utility.getString(8) + "=?", new String[]{orderId});
        }
    }
    
    /**
     * Returns one row per stored item, each holding columns 9, 20, 21 and 22 in that order. An
     * empty table gives a zero-length outer array.
     */
    public String[][] getItemListData() {
        synchronized (this) {
            String[] columns = {
                Utility.getString(9),
                Utility.getString(20),
                Utility.getString(21),
                Utility.getString(22)};
            
            Cursor result = mDb.query(Utility.getString(3), columns, null, null, null, null, null, null);
            int size = 0;
            
            if (result == null) {
                return null;
            }
            
            // The outer array is sized from getCount() before reading, and size is the write index
            // as moveToNext walks the cursor. For example, three rows fill rows[0] to rows[2], and
            // size ends at 3.
            String[][] rows = new String[result.getCount()][4];
            try {
                while (result.moveToNext()) {
                    rows[size][0] = result.getString(0);
                    rows[size][1] = result.getString(1);
                    rows[size][2] = result.getString(2);
                    rows[size][3] = result.getString(3);
                    ++size;
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
            return rows;
        }
    }
    
    /**
     * Same pattern as getItemListData, but with a single column, so each inner array holds just
     * one order id.
     */
    public String[][] getLogData() {
        synchronized (this) {
            String[] columns = {
                Utility.getString(18)};
            
            Cursor result = mDb.query(Utility.getString(2), columns, null, null, null, null, null, null);
            int size = 0;
            
            if (result == null) {
                return null;
            }
            
            String[][] rows = new String[result.getCount()][1];
            try {
                while (result.moveToNext()) {
                    rows[size][0] = result.getString(0);
                    ++size;
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
            return rows;
        }
    }
    
    /**
     * Each of the 17 inner slots matches its position in columns. Slots 0 to 9 hold columns 8 to
     * 17, and slots 10 to 16 hold columns 23 to 29, which is the same order updatePurchase writes
     * them in.
     */
    public String[][] getPurchaseData() {
        synchronized (this) {
            String[] columns = {
                Utility.getString(8),
                Utility.getString(9),
                Utility.getString(10),
                Utility.getString(11),
                Utility.getString(12),
                Utility.getString(13),
                Utility.getString(14),
                Utility.getString(15),
                Utility.getString(16),
                Utility.getString(17),
                Utility.getString(23),
                Utility.getString(24),
                Utility.getString(25),
                Utility.getString(26),
                Utility.getString(27),
                Utility.getString(28),
                Utility.getString(29)};
            
            Cursor result = mDb.query(Utility.getString(1), columns, null, null, null, null, null, null);
            int size = 0;
            
            if (result == null) {
                return null;
            }
            
            // Column count 17 must stay equal to the length of columns. Adding a column means
            // changing the schema, this array size, the copy loop and updatePurchase together.
            String[][] rows = new String[result.getCount()][17];
            try {
                while (result.moveToNext()) {
                    rows[size][0] = result.getString(0);
                    rows[size][1] = result.getString(1);
                    rows[size][2] = result.getString(2);
                    rows[size][3] = result.getString(3);
                    rows[size][4] = result.getString(4);
                    rows[size][5] = result.getString(5);
                    rows[size][6] = result.getString(6);
                    rows[size][7] = result.getString(7);
                    rows[size][8] = result.getString(8);
                    rows[size][9] = result.getString(9);
                    rows[size][10] = result.getString(10);
                    rows[size][11] = result.getString(11);
                    rows[size][12] = result.getString(12);
                    rows[size][13] = result.getString(13);
                    rows[size][14] = result.getString(14);
                    rows[size][15] = result.getString(15);
                    rows[size][16] = result.getString(16);
                    ++size;
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
            return rows;
        }
    }
    
    /**
     * replace acts as INSERT OR REPLACE keyed on column 9, so a second call with the same
     * productId swaps the whole row instead of adding a duplicate.
     */
    public void updateItemListData(String productId, String price, String localizedPrice, String title) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(9), productId);
            values.put(Utility.getString(20), price);
            values.put(Utility.getString(21), localizedPrice);
            values.put(Utility.getString(22), title);
            mDb.replace(Utility.getString(3), null, values);
        }
    }
    
    /**
     * The log table has only the key column, so a repeated orderId leaves one row, and calling
     * this twice has the same effect as calling it once.
     */
    public void updateLogData(String orderId) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(18), orderId);
            mDb.replace(Utility.getString(2), null, values);
        }
    }
    
    /**
     * Every argument is stored as TEXT, including the flag-like values such as isEffective,
     * isFinished and isCancelled.
     */
    public void updatePurchase(String orderId, String productId, String sharedSecret, String receipt,
            String payload, String status, String type, String displayName, String region,
            String metaPrice, String metaLocalizedPrice,
            String metaCurrencyCode,  String metaLocale, String metaTitle, String isEffective,
            String isFinished, String isCancelled) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(8), orderId);
            values.put(Utility.getString(9), productId);
            values.put(Utility.getString(10), sharedSecret);
            values.put(Utility.getString(11), receipt);
            values.put(Utility.getString(12), payload);
            values.put(Utility.getString(13), status);
            values.put(Utility.getString(14), type);
            values.put(Utility.getString(15), displayName);
            values.put(Utility.getString(16), region);
            values.put(Utility.getString(17), metaPrice);
            values.put(Utility.getString(23), metaLocalizedPrice);
            values.put(Utility.getString(24), metaCurrencyCode);
            values.put(Utility.getString(25), metaLocale);
            values.put(Utility.getString(26), metaTitle);
            values.put(Utility.getString(27), isEffective);
            values.put(Utility.getString(28), isFinished);
            values.put(Utility.getString(29), isCancelled);
            // Keyed on column 8 (orderId), replace deletes any existing row and inserts this one.
            // Columns not set in values would become null, which is why all 17 columns are put
            // above.
            mDb.replace(Utility.getString(1), null, values);
        }
    }
}
