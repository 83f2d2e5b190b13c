/*
 * Stores billing records in a local SQLite database made of four tables, each keyed by a text
 * primary key. For each table it offers insert-or-replace, read-all and delete-by-key operations.
 * Every table and column name comes from Utility.getString with a fixed index, so create, upgrade,
 * write and query code must use matching indices. The constructor opens one writable connection,
 * and each data method synchronizes on this instance. Reads return a new String[][] with one inner
 * array per row, with columns in the order they were queried.
 */
package com.android.vending.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <p>
 * Title: 数据库操作工具
 * </p>
 */

public class BillingDatabase {

    /**
     * The helper owns the connection; mDb is the writable handle opened once in the constructor
     * and shared by every method.
     */
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;

    /**
     * 当前SQLite数据库版本号
     */
    private static final int VERSION = 6;
    /**
     * Builds the schema the first time the database is opened and migrates older versions when the
     * VERSION constant is higher than the stored version.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // The database file name comes from Utility.getString(12), no cursor factory is used,
            // and the schema version is VERSION.
            super(context, Utility.getString(12), null, VERSION);
        }

        /**
         * Creates the full current schema. The table at index 13 has four columns, the table at
         * index 40 has six, and both are keyed by column 39. Tables 45 and 48 each hold only their
         * key column. This must match the end state that onUpgrade reaches.
         */
        private void createPurchaseTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Utility.getString(13) + "(" + Utility.getString(39) + " TEXT PRIMARY KEY, "
                    + Utility.getString(41) + " TEXT, " + Utility.getString(42) + " TEXT, " + Utility.getString(
                    44) + " TEXT)");
            db.execSQL("CREATE TABLE " + Utility.getString(40) + "(" + Utility.getString(39) + " TEXT PRIMARY KEY, "
                    + Utility.getString(8) + " TEXT, " + Utility.getString(11) + " TEXT, "
                    + Utility.getString(9) + " TEXT, "
                    + Utility.getString(47) + " TEXT, "
                    + Utility.getString(41) + " TEXT)");
            db.execSQL("CREATE TABLE " + Utility.getString(45) + "(" + Utility.getString(46) + " TEXT PRIMARY KEY)");
            db.execSQL("CREATE TABLE " + Utility.getString(48) + "(" + Utility.getString(49) + " TEXT PRIMARY KEY)");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this only when the database does not exist yet, so a fresh
            // install never goes through onUpgrade.
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            System.out.println("Upgrading database from version "
                    + oldVersion + " to " + newVersion + ".");

            // These two statements create the older tables in their earliest shape only if they
            // are missing, so the ALTER statements below always have a table to act on.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(13) + "(" + Utility.getString(39) + " TEXT PRIMARY KEY, "
                    + Utility.getString(41) + " TEXT, " + Utility.getString(42) + " TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(40) + "(" + Utility.getString(39) + " TEXT PRIMARY KEY, "
                    + Utility.getString(8) + " TEXT, " + Utility.getString(11) + " TEXT, "
                    + Utility.getString(9) + " TEXT)");

            // No case has a break, so execution falls through from oldVersion and applies every
            // later step. Version 1 runs all four blocks, while version 3 runs the 3/4 block and
            // then the 5 block.
            switch (oldVersion) {
                case 1: {
                    // Adds column 44, the fourth column of the purchase table.
                    db.execSQL("ALTER TABLE " + Utility.getString(13) + " ADD COLUMN " + Utility.getString(44) + " TEXT");
                }
                case 2: {
                    // A plain CREATE TABLE fails in SQLite if the table already exists, so this
                    // step depends on table 45 being absent at these versions.
                    db.execSQL("CREATE TABLE " + Utility.getString(45) + "(" + Utility.getString(46) + " TEXT PRIMARY KEY)");
                }
                // Versions 3 and 4 share the same migration step.
                case 3:
                case 4: {
                    db.execSQL("ALTER TABLE " + Utility.getString(40) + " ADD COLUMN " + Utility.getString(47) + " TEXT");
                    db.execSQL("ALTER TABLE " + Utility.getString(40) + " ADD COLUMN " + Utility.getString(41) + " TEXT");
                }
                case 5: {
                    // This is the last step, so a database at any older version ends up with all
                    // four tables.
                    db.execSQL("CREATE TABLE " + Utility.getString(48) + "(" + Utility.getString(49) + " TEXT PRIMARY KEY)");
                }
            }
        }

    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade here, inside the constructor. SQLiteException
     * is thrown if the database cannot be opened.
     */
    public BillingDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        // This also closes the connection behind mDb, so this object must not be used after
        // close().
        mDatabaseHelper.close();
    }

    public void updatePurchase(String notificationId, String orderId,
            int purchaseState, String developerPayload) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(39), notificationId);
            values.put(Utility.getString(41), orderId);
            values.put(Utility.getString(42), String.valueOf(purchaseState));
            values.put(Utility.getString(44), developerPayload);
            // replace inserts a row, or overwrites the whole row if the notificationId already
            // exists. purchaseState is stored as decimal text, so 2 becomes "2".
            mDb.replace(Utility.getString(13), null, values);
        }
    }

    public String[][] getPurchaseData() {
        synchronized (this) {
            String[] columns = new String[]{Utility.getString(39),
                    Utility.getString(41), Utility.getString(42),
                    Utility.getString(44)};
            Cursor cursor = mDb.query(Utility.getString(13), columns, null, null,
                    null, null, null, null);
            if (cursor == null) {
                return null;
            }

            // The array is sized from getCount before iterating. An empty table gives a
            // zero-length array rather than null, and rows follow cursor order.
            String[][] purchaseData = new String[cursor.getCount()][4];

            try {
                int i = 0;
                while (cursor.moveToNext()) {
                    purchaseData[i][0] = cursor.getString(0);
                    purchaseData[i][1] = cursor.getString(1);
                    purchaseData[i][2] = cursor.getString(2);
                    purchaseData[i][3] = cursor.getString(3);
                    i++;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return purchaseData;
        }
    }

    public void deletePurchase(String notificationId) {
        synchronized (this) {
            // Deletes the row whose key equals notificationId, using a bound parameter; if no row
            // matches, nothing changes.
            mDb.delete(Utility.getString(13), Utility.getString(39) + "=?",
                    new String[]{notificationId});
        }
    }

    public void updateSendedData(String notificationId, String productId, String category, int purchaseState,
            String purchaseToken, String orderId) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(39), notificationId);
            values.put(Utility.getString(8), productId);
            values.put(Utility.getString(11), category);
            values.put(Utility.getString(9), String.valueOf(purchaseState));
            values.put(Utility.getString(47), purchaseToken);
            values.put(Utility.getString(41), orderId);
            // This writes six columns and replaces any existing row in table 40 that has the same
            // notificationId.
            mDb.replace(Utility.getString(40), null, values);
        }
    }

    public String[][] getSendedData() {
        synchronized (this) {
            String[] columns = new String[]{Utility.getString(39),
                    Utility.getString(8), Utility.getString(11), Utility.getString(9),
                    Utility.getString(47), Utility.getString(41)};
            Cursor cursor = mDb.query(Utility.getString(40), columns, null, null,
                    null, null, null, null);
            if (cursor == null) {
                return null;
            }

            // Each inner array holds the six values in the order listed in columns, for example
            // [1] is productId and [4] is purchaseToken.
            String[][] purchaseData = new String[cursor.getCount()][6];

            try {
                int i = 0;
                while (cursor.moveToNext()) {
                    purchaseData[i][0] = cursor.getString(0);
                    purchaseData[i][1] = cursor.getString(1);
                    purchaseData[i][2] = cursor.getString(2);
                    purchaseData[i][3] = cursor.getString(3);
                    purchaseData[i][4] = cursor.getString(4);
                    purchaseData[i][5] = cursor.getString(5);
                    i++;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return purchaseData;
        }
    }

    public void deleteSendedData(String notificationId) {
        synchronized (this) {
            mDb.delete(Utility.getString(40), Utility.getString(39) + "=?",
                    new String[]{notificationId});
        }
    }

    public void updateLogData(String logData) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(46), logData);
            // The only column is the primary key, so storing the same logData twice leaves a
            // single row.
            mDb.replace(Utility.getString(45), null, values);
        }
    }

    public String[][] getLogData() {
        synchronized (this) {
            String[] columns = new String[]{Utility.getString(46)};
            Cursor cursor = mDb.query(Utility.getString(45), columns, null, null, null,
                    null, null, null);
            if (cursor == null) {
                return null;
            }

            // The result has one single-element array per stored log string.
            String[][] purchaseData = new String[cursor.getCount()][1];

            try {
                int i = 0;
                while (cursor.moveToNext()) {
                    purchaseData[i][0] = cursor.getString(0);
                    i++;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return purchaseData;
        }
    }

    public void deleteLogData(String logData) {
        synchronized (this) {
            // The match is on the exact stored text.
            mDb.delete(Utility.getString(45), Utility.getString(46) + "=?", new String[]{logData});
        }
    }

    public void updateHistoryData(String orderId) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put(Utility.getString(49), orderId);
            // Order ids are primary keys, so repeated ids collapse into one row.
            mDb.replace(Utility.getString(48), null, values);
        }
    }

    public String[][] getHistoryData() {
        synchronized (this) {
            String[] columns = new String[]{Utility.getString(49)};
            Cursor cursor = mDb.query(Utility.getString(48), columns, null, null, null,
                    null, null, null);
            if (cursor == null) {
                return null;
            }

            // The result has one single-element array per stored order id, and it is empty when
            // there are no records.
            String[][] purchaseData = new String[cursor.getCount()][1];

            try {
                int i = 0;
                while (cursor.moveToNext()) {
                    purchaseData[i][0] = cursor.getString(0);
                    i++;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return purchaseData;
        }
    }

    public void deleteHistoryData(String orderId) {
        synchronized (this) {
            // Removes the history entry whose text exactly equals orderId.
            mDb.delete(Utility.getString(48), Utility.getString(49) + "=?", new String[]{orderId});
        }
    }

}
