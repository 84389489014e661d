/*
 * Opens the app's SQLite database through SQLiteOpenHelper and builds its tables from SQL strings
 * supplied by the static Table_ classes. Those classes then read and write through the query,
 * insert, update and execute wrappers, and each wrapper fetches a readable or writable database
 * handle on every call. On a version change, onUpgrade reruns onCreate first and then applies each
 * table's list of upgrade statements.
 */
package com.fendaria.johnnysapp.store.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String  DATABASE_NAME    = "database.db";
    /**
     * When the stored version is lower than this number, SQLiteOpenHelper calls onUpgrade on the
     * next open.
     */
    private static final int     DATABASE_VERSION = 7;
    public final         Context mContext;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each CREATE runs in its own try block, so one failing table does not stop the others
        // from being created.
        try {
            db.execSQL(Table_Items.getCreateTable());
        } catch (Exception ex) {
        }

        try {
            db.execSQL(Table_Orders.getCreateTable());
        } catch (Exception ex) {
        }

        try {
            db.execSQL(Table_OrderItems.getCreateTable());
        } catch (Exception ex) {
        }

        try {
            db.execSQL(Table_OrderMessages.getCreateTable());
        } catch (Exception ex) {
        }

        try {
            db.execSQL(Table_Stages.getCreateTable());
        } catch (Exception ex) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rerunning onCreate adds any table the old database lacks, because IF NOT EXISTS leaves
        // existing tables untouched.
        onCreate(db);
        onUpgrade(db, Table_Items.getUpgradeTable());
        onUpgrade(db, Table_Orders.getUpgradeTable());
        onUpgrade(db, Table_OrderItems.getUpgradeTable());
        onUpgrade(db, Table_OrderMessages.getUpgradeTable());
        onUpgrade(db, Table_Stages.getUpgradeTable());
    }

    public void onUpgrade(SQLiteDatabase db, String[] sql) {
        try {
            // A null or empty array does nothing. Each statement is tried alone, so a failing one
            // is skipped and the rest still run.
            if (sql != null && sql.length > 0) {
                for (int index = 0; index < sql.length; index++) {
                    try {
                        db.execSQL(sql[index]);
                    } catch (Exception e) {
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Cursor query(String query) {
        return query(query, null);
    }

    public Cursor query(String query, String[] values) {
        // The returned Cursor stays open, so callers must close it, as the Table_ getters do in
        // their finally blocks.
        return getReadableDatabase().rawQuery(query, values);
    }

    public void execute(String query) {
        getWritableDatabase().execSQL(query);
    }

    public void execute(String query, Object[] bindArgs) {
        getWritableDatabase().execSQL(query, bindArgs);
    }

    public long insert(String table, String nullColumn, ContentValues contentValues) {
        return getWritableDatabase().insert(table, nullColumn, contentValues);
    }

    public int update(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
        return getWritableDatabase().update(tableName, cv, whereClause, whereArgs);
    }

}
