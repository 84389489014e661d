/*
 * Maps one row of the items table to a ContentValues object keyed by column name, with static
 * helpers that create, read, list and delete rows through DatabaseHandler. The readers run a
 * SELECT built with getAllFields, copy the current cursor row into a new instance with setData,
 * and close the cursor before returning. Writes go through save, which updates or inserts
 * depending on the lid value held in memory. getCreateTable and getUpgradeTable supply the SQL
 * that DatabaseHandler runs in onCreate and onUpgrade.
 */
package com.fendaria.johnnysapp.store.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

public class Table_Items {

    public final static String TABLE_NAME = "items";

    public final static String FIELD_LID = "lid";

    public final static String FIELD_ID = "id";

    public final static String FIELD_NAME = "item_name";

    public final static String FIELD_RATE = "rate";

    public final static String FIELD_NAMES = "other_names";

    /**
     * Holds the row's column values. getData returns this same object, so changes made through it
     * change the row.
     */
    private ContentValues mData = new ContentValues();

    /**
     * The defaults give every column a value, so getFieldInt never unboxes null on a new row. With
     * lid at 0, save inserts a new row.
     */
    public Table_Items() {
        mData.put(FIELD_LID, 0);
        mData.put(FIELD_ID, 0);
        mData.put(FIELD_NAME, "");
        mData.put(FIELD_RATE, 0);
        mData.put(FIELD_NAMES, "");
    }

    public void setData(Cursor cursor) {
        // The cursor must already be moved onto a row. If it is null, empty or before its first
        // row, the current values are kept.
        if (cursor == null || cursor.getCount() == 0 || cursor.getPosition() < 0) {
            return;
        }

        // Columns are looked up by name, so the query must select all five, as getAllFields does.
        mData.put(FIELD_LID, cursor.getInt(cursor.getColumnIndex(FIELD_LID)));
        mData.put(FIELD_ID, cursor.getInt(cursor.getColumnIndex(FIELD_ID)));
        mData.put(FIELD_NAME, cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
        mData.put(FIELD_RATE, cursor.getDouble(cursor.getColumnIndex(FIELD_RATE)));
        mData.put(FIELD_NAMES, cursor.getString(cursor.getColumnIndex(FIELD_NAMES)));
    }

    public void setData(ContentValues contentValues) {
        // Merges the given values in, replacing keys that already exist and keeping the rest.
        this.mData.putAll(contentValues);
    }

    public ContentValues getData() {
        return mData;
    }

    public String getField(String field) {
        return mData.getAsString(field);
    }

    public int getFieldInt(String field) {
        // Throws if the field is absent, because the null Integer is unboxed.
        return mData.getAsInteger(field);
    }

    public void setField(String field, String value) {
        mData.put(field, value);
    }

    public void setFieldInt(String field, int value) {
        mData.put(field, value);
    }

    public void save(DatabaseHandler dh) {
        // A positive lid means the row is already stored, so it is updated in place and matched on
        // lid.
        if (getFieldInt(FIELD_LID) > 0) {    //update
            dh.update(Table_Items.TABLE_NAME, mData, FIELD_LID + "=?", new String[]{getFieldInt(FIELD_LID) + ""});
        } else {
            // lid is removed so SQLite assigns the next AUTOINCREMENT value, and the id returned
            // by insert is stored back, so a second save updates. If insert fails it returns -1,
            // which is not above 0, so the next save inserts again.
            mData.remove(FIELD_LID);
            setFieldInt(FIELD_LID, (int)dh.insert(Table_Items.TABLE_NAME, FIELD_LID, mData));
        }
    }

    public static boolean delete(DatabaseHandler dh, int item_id) {
        try {
            // Deletes every row whose id, not lid, equals item_id. Returns true even when no row
            // matched, and false only on an exception.
            dh.getWritableDatabase().delete(TABLE_NAME, FIELD_ID + "=?", new String[]{item_id+""});
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static boolean deleteAll(DatabaseHandler dh) {
        try {
            // An empty where clause makes SQLiteDatabase.delete remove every row of the table.
            dh.getWritableDatabase().delete(TABLE_NAME, "", null);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static Table_Items get(DatabaseHandler dh, int item_id) {
        return Table_Items.get(dh, FIELD_ID, item_id);
    }

    public static Table_Items get(DatabaseHandler dh, String name) {
        Table_Items row = null;
        Cursor cursor = null;
        try {
            // UPPER on both sides makes the match ignore case, so "apple" finds "Apple". Only the
            // first matching row is returned, or null when none matches or the query fails.
            cursor = dh.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE UPPER("+ FIELD_NAME+ ")=UPPER(?) ", new String[]{name});
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                row = new Table_Items();
                row.setData(cursor);
            }
        } catch (Exception ex) {
            row = null;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex) {
                row = null;
            }
        }
        return row;
    }

    public static Table_Items get(DatabaseHandler dh, String refField, int refValue) {
        Table_Items row = null;
        Cursor cursor = null;
        try {
            // The column name and value are joined into the SQL text. For example, refField "lid"
            // with refValue 5 gives WHERE lid=5. Only the first matching row is kept.
            cursor = dh.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE " + refField + "=" + refValue + "");
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                row = new Table_Items();
                row.setData(cursor);
            }

        } catch (Exception ex) {
            row = null;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex) {
                row = null;
            }
        }
        return row;
    }

    public static ArrayList<Table_Items> getList(DatabaseHandler dh) {
        return getList(dh, "");
    }

    public static ArrayList<Table_Items> getList(DatabaseHandler dh, String append) {
        // append is placed after WHERE ID>0, so it must start with AND or OR, as in " AND rate>10
        // ". Rows whose id is 0 or less are never listed.
        if (TextUtils.isEmpty(append)) {
            append = "";
        }
        ArrayList<Table_Items> rows = null;
        Cursor cursor = null;
        try {
            cursor = dh.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE ID>0 " + append + " ORDER BY " + FIELD_NAME + " ASC");
            // Returns null, not an empty list, when nothing matches or the query fails. moveToNext
            // starts from position -1, so it visits every row from the first.
            if (cursor != null && cursor.getCount() > 0) {
                rows = new ArrayList<Table_Items>();
                while (cursor.moveToNext()) {
                    Table_Items item = new Table_Items();
                    item.setData(cursor);
                    rows.add(item);
                }
            }
        } catch (Exception ex) {
            rows = null;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex) {
                rows = null;
            }
        }
        return rows;
    }

    public static String getAllFields() {
        // The leading and trailing spaces let the list sit between SELECT and FROM without extra
        // spacing.
        return " " + FIELD_LID + ", " + FIELD_ID + ", " + FIELD_NAME + ", " + FIELD_RATE + ", " + FIELD_NAMES + " ";
    }

    public static String getCreateTable() {
        // IF NOT EXISTS lets onCreate run again during an upgrade without failing on an existing
        // table.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + FIELD_LID + " INTEGER PRIMARY KEY AUTOINCREMENT," + FIELD_ID + " INTEGER," + FIELD_NAME + " VARCHAR(50)," + FIELD_RATE + " DOUBLE," + FIELD_NAMES + " TEXT)";
    }

    public static String[] getUpgradeTable() {
        // There are no upgrade statements, so an upgrade only creates this table if it is missing.
        return new String[]{};
    }
}
