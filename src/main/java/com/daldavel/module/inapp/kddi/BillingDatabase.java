/*
 * Keeps purchase records and per-transaction log text in a local SQLite database, with the
 * database, table and column names all taken from Utility.getString by index. The constructor
 * picks the database name from the server state that ModuleManager reports, then opens the
 * database for writing straight away. Every later call reuses that one handle until close. Writes
 * insert or overwrite rows by transaction id, and reads copy every row into a String[][]. Each
 * data method locks on the instance, so calls from different threads run one at a time.
 */
package com.daldavel.module.inapp.kddi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldavel.module.manager.ModuleManager;

public class BillingDatabase
{
private SQLiteDatabase mDb;
private DatabaseHelper mDatabaseHelper;

/**
 * Creates both tables the first time the file is opened; the schema version is fixed at 1.
 */
private class DatabaseHelper extends SQLiteOpenHelper
{
public DatabaseHelper(Context context, String dbName)
{
super(context, dbName, null, 1);
}

@Override
public void onCreate(SQLiteDatabase db)
{
this.createPurchaseTable(db);
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
{
}

private void createPurchaseTable(SQLiteDatabase db)
{
// Purchase table: the transaction id column is the primary key, followed by ten text columns. That
// makes eleven in all, in the same order that getPurchaseData and updatePurchase use.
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
Utility.getString(17) + " TEXT" +
")");

// Log table: two columns, keyed on transaction id like the purchase table.
db.execSQL("CREATE TABLE " + Utility.getString(2) + "(" +
Utility.getString(18) + " TEXT PRIMARY KEY, " +
Utility.getString(19) + " TEXT" +
")");
}
}

public BillingDatabase(Context context)
{
String dbName = null;

// The server state is read only here, so if it changes later, this instance keeps using the file
// it opened.
if(ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
{
dbName = Utility.getString(20);
}
else
{
dbName = Utility.getString(0);
}

mDatabaseHelper = new DatabaseHelper(context, dbName);
// On first use, opening the database runs onCreate. The call throws if the database cannot be
// opened.
mDb = mDatabaseHelper.getWritableDatabase();
}

public void close()
{
// mDb is not cleared here, so any data method called afterwards would use a closed handle.
mDatabaseHelper.close();
}

public void deleteLogData(String transactionId)
{
synchronized(this)
{
// Deletes by primary key; an unknown id removes zero rows and raises no error.
mDb.delete(Utility.getString(2), Utility.getString(18) + "=?", new String[] {transactionId});
}
}

public void deletePurchase(String transactionId)
{
synchronized(this)
{
mDb.delete(Utility.getString(1), Utility.getString(7) + "=?", new String[] {transactionId});
}
}

public String[][] getLogData()
{
synchronized(this)
{
String[] columns = {Utility.getString(18), Utility.getString(19)};
Cursor cursor = mDb.query(Utility.getString(2), columns,
null, null, null, null, null, null);
String[][] data;

if(cursor == null)
{
data = null;
}
else
{
// The array is sized from the row count before iterating. With no rows, the result is an empty
// array, not null.
data = new String[cursor.getCount()][2];
int i=0;

try
{
while(cursor.moveToNext())
{
data[i][0] = cursor.getString(0);
data[i][1] = cursor.getString(1);

++i;
}
}
finally
{
// Closing in finally releases the cursor even if reading a column throws.
if(cursor!=null)
cursor.close();
}
}


return data;
}
}

public String[][] getPurchaseData()
{
synchronized(this)
{
String[] columns = {Utility.getString(7),
Utility.getString(8),
Utility.getString(9),
Utility.getString(10),
Utility.getString(11),
Utility.getString(12),
Utility.getString(13),
Utility.getString(14),
Utility.getString(15),
Utility.getString(16),
Utility.getString(17)};
Cursor cursor = mDb.query(Utility.getString(1), columns,
null, null, null, null, null, null);
String[][] data;

if(cursor == null)
{
data = null;
}
else
{
// Same pattern with eleven columns in the order listed above. For example, data[0][0] is the first
// row's transaction id and data[0][10] its purchase data.
data = new String[cursor.getCount()][11];
int i=0;

try
{
while(cursor.moveToNext())
{
data[i][0] = cursor.getString(0);
data[i][1] = cursor.getString(1);
data[i][2] = cursor.getString(2);
data[i][3] = cursor.getString(3);
data[i][4] = cursor.getString(4);
data[i][5] = cursor.getString(5);
data[i][6] = cursor.getString(6);
data[i][7] = cursor.getString(7);
data[i][8] = cursor.getString(8);
data[i][9] = cursor.getString(9);
data[i][10] = cursor.getString(10);

++i;
}
}
finally
{
if(cursor!=null)
cursor.close();
}
}

return data;
}
}

public void updateLogData(String transactionId, String logData)
{
synchronized(this)
{
ContentValues values = new ContentValues();

values.put(Utility.getString(18), transactionId);
values.put(Utility.getString(19), logData);

// replace inserts a new row, or deletes and re-inserts the row with the same transaction id, so a
// second call for one id overwrites its log text.
mDb.replace(Utility.getString(2), null, values);
}
}

public void updatePurchase(String transactionId, String requestId, String requestType,
String viewId, String resultCode, String resultMessage,
String timestamp, String webBillingNo, String itemType,
String productId, String purchaseData)
{
synchronized(this)
{
ContentValues values = new ContentValues();

values.put(Utility.getString(7), transactionId);
values.put(Utility.getString(8), requestId);
values.put(Utility.getString(9), requestType);
values.put(Utility.getString(10), viewId);
values.put(Utility.getString(11), resultCode);
values.put(Utility.getString(12), resultMessage);
values.put(Utility.getString(13), timestamp);
values.put(Utility.getString(14), webBillingNo);
values.put(Utility.getString(15), itemType);
values.put(Utility.getString(16), productId);
values.put(Utility.getString(17), purchaseData);

// Insert-or-overwrite by transaction id. The whole row is rewritten, so a null argument leaves
// that column NULL.
mDb.replace(Utility.getString(1), null, values);
}
}
}
