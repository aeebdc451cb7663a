/*
 * Opens one SQLite file and creates it on first use; its GooglePlay table holds one order per row,
 * keyed by orderId. Callers pass the table name to each method. Reads return an open Cursor that
 * the caller must close. Writes go through the writable database, and closeDB closes it until the
 * next call reopens it.
 */
package com.norlavex.support.google.play;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Google Play orders kept until the platform server confirms them: table GooglePlay, one row
 * per order, with its purchase token in extra_4.
 */
public class GooglePlayDBManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "egls_google_play.db";
    private static final int DB_VERSION = 1;

    public GooglePlayDBManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS GooglePlay (orderId TEXT PRIMARY KEY, appId TEXT, signature TEXT,"
                + " data TEXT, purchaseTime TEXT, extra_1 TEXT, extra_2 TEXT, extra_3 TEXT, extra_4 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor tableSelectWithPurchaseToken(String table, String purchaseToken) {
        // The token is bound as a query argument rather than pasted into the SQL.
        return getReadableDatabase().query(table, null, "extra_4=?", new String[] { purchaseToken }, null, null, null);
    }

    public Cursor tableSelectAll(String table) {
        return getReadableDatabase().query(table, null, null, null, null, null, null);
    }

    public int tableDelete(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    /**
     * Because orderId is the primary key, a row for an order already stored overwrites the old one
     * instead of failing; the result is the row id, or -1 on error.
     */
    public long tableReplace(String table, String nullColumnHack, ContentValues values) {
        return getWritableDatabase().replace(table, nullColumnHack, values);
    }

    public void closeDB() {
        close();
    }
}
