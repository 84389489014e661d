/*
 * Maps one row of the order_items table to a ContentValues object keyed by column name, with
 * static helpers that save, fetch, list and delete rows through DatabaseHandler. Each row carries
 * an order_id, which getList(dh, order_id) uses to select one order's rows sorted by item_order.
 * The readers build a SELECT from getAllFields, copy each cursor row into a new instance with
 * setData, and close the cursor before returning. save chooses between update and insert from the
 * lid held in memory.
 */
package com.fendaria.johnnysapp.store.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

public class Table_OrderItems {

    public final static String TABLE_NAME = "order_items";

    public final static String FIELD_LID = "lid";

    public final static String FIELD_ID = "id";

    public final static String FIELD_OID = "order_id";

    public final static String FIELD_ITEM_NAME = "item_name";

    public final static String FIELD_ITEM_LINK = "item_link";

    public final static String FIELD_QTY = "qty";

    public final static String FIELD_RATE = "rate";

    public final static String FIELD_ITEM_STATUS = "item_status";

    public final static String FIELD_ORD = "item_order";

    /**
     * The live column map. getData returns it directly, so edits through it change this row.
     */
    private ContentValues mData = new ContentValues();

    /**
     * item_status starts as "AVAIL", and every other column starts at 0 or empty, so the typed
     * getters never unbox null on a new row and save inserts it.
     */
    public Table_OrderItems() {
        mData.put(FIELD_LID, 0);
        mData.put(FIELD_ID, 0);
        mData.put(FIELD_OID, 0);
        mData.put(FIELD_ITEM_NAME, "");
        mData.put(FIELD_ITEM_LINK, 0);
        mData.put(FIELD_QTY, 0);
        mData.put(FIELD_RATE, 0);
        mData.put(FIELD_ITEM_STATUS, "AVAIL");
        mData.put(FIELD_ORD, 0);
    }

    public void setData(Cursor cursor) {
        // The cursor must already be on a row. If it is null, empty or before its first row,
        // nothing changes.
        if (cursor == null || cursor.getCount() == 0 || cursor.getPosition() < 0) {
            return;
        }

        mData.put(FIELD_LID, cursor.getInt(cursor.getColumnIndex(FIELD_LID)));
        mData.put(FIELD_ID, cursor.getInt(cursor.getColumnIndex(FIELD_ID)));
        mData.put(FIELD_OID, cursor.getInt(cursor.getColumnIndex(FIELD_OID)));
        mData.put(FIELD_ITEM_NAME, cursor.getString(cursor.getColumnIndex(FIELD_ITEM_NAME)));
        mData.put(FIELD_ITEM_LINK, cursor.getInt(cursor.getColumnIndex(FIELD_ITEM_LINK)));
        // qty and rate are read back as doubles, although the constructor stores integer 0.
        // getFieldDouble converts either type.
        mData.put(FIELD_QTY, cursor.getDouble(cursor.getColumnIndex(FIELD_QTY)));
        mData.put(FIELD_RATE, cursor.getDouble(cursor.getColumnIndex(FIELD_RATE)));
        mData.put(FIELD_ITEM_STATUS, cursor.getString(cursor.getColumnIndex(FIELD_ITEM_STATUS)));
        mData.put(FIELD_ORD, cursor.getInt(cursor.getColumnIndex(FIELD_ORD)));
    }

    public void setData(ContentValues contentValues) {
        // Merges in the given values, overwriting matching keys and keeping the others.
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

    public double getFieldDouble(String field) {
        // Throws if the field is absent, because the null Double is unboxed.
        return mData.getAsDouble(field);
    }

    public void setField(String field, String value) {
        mData.put(field, value);
    }

    public void setFieldInt(String field, int value) {
        mData.put(field, value);
    }

    public void save(DatabaseHandler dh) {
        // A positive lid marks a stored row, which is updated by matching lid.
        if (getFieldInt(FIELD_LID) > 0) {    //update
            dh.update(Table_OrderItems.TABLE_NAME, mData, FIELD_LID + "=?", new String[]{getFieldInt(FIELD_LID) + ""});
        } else {
            // Dropping lid lets AUTOINCREMENT choose it, and the returned id is stored back so the
            // next save updates. A failed insert returns -1, which makes the next save insert
            // again.
            mData.remove(FIELD_LID);
            setFieldInt(FIELD_LID, (int)dh.insert(Table_OrderItems.TABLE_NAME, FIELD_LID, mData));
        }
    }

    public static boolean delete(DatabaseHandler dh, int order_item_id) {
        try {
            // Matches on id, not lid, so every row with that id is removed. Returns true even when
            // nothing matched, and false only on an exception.
            dh.getWritableDatabase().delete(TABLE_NAME, FIELD_ID + "=?", new String[]{order_item_id+""});
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static boolean deleteAll(DatabaseHandler dh) {
        try {
            // The empty where clause removes all rows of the table.
            dh.getWritableDatabase().delete(TABLE_NAME, "", null);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static Table_OrderItems get(DatabaseHandler dh, int order_item_id) {
        return Table_OrderItems.get(dh, FIELD_ID, order_item_id);
    }

    public static Table_OrderItems get(DatabaseHandler dh, String refField, int refValue) {
        Table_OrderItems row = null;
        Cursor cursor = null;
        try {
            // Column name and value go straight into the SQL text. For example, get(dh, FIELD_OID,
            // 5) gives WHERE order_id=5 and keeps only the first matching row.
            cursor = dh.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE " + refField + "=" + refValue + "");
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                row = new Table_OrderItems();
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

    public static ArrayList<Table_OrderItems> getList(DatabaseHandler dh, int order_id) {
        // For order_id 12 this appends " AND order_id='12' " to the WHERE clause, which lists that
        // order's rows.
        return getList(dh, " AND " + FIELD_OID+ "='"+order_id+"' ");
    }

    /**
     * append must begin with AND or OR, because it follows WHERE ID>0. Rows with id 0 or less are
     * never listed.
     */
    public static ArrayList<Table_OrderItems> getList(DatabaseHandler dh, String append) {
        if (TextUtils.isEmpty(append)) {
            append = "";
        }
        ArrayList<Table_OrderItems> rows = null;
        Cursor cursor = null;
        try {
            cursor = dh.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE ID>0 " + append + " ORDER BY " + FIELD_ORD + " ASC");
            // Returns null rather than an empty list when no row matches or the query fails.
            if (cursor != null && cursor.getCount() > 0) {
                rows = new ArrayList<Table_OrderItems>();
                while (cursor.moveToNext()) {
                    Table_OrderItems item = new Table_OrderItems();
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
        // Lists all nine columns that setData reads by name, padded with spaces for use between
        // SELECT and FROM.
        return " " + FIELD_LID + ", " + FIELD_ID + ", " + FIELD_OID + ", " + FIELD_ITEM_NAME + ", " + FIELD_ITEM_LINK + ", " + FIELD_QTY + ", " + FIELD_RATE + ", " + FIELD_ITEM_STATUS + ", " + FIELD_ORD + " ";
    }

    public static String getCreateTable() {
        // IF NOT EXISTS lets the upgrade path rerun this statement without failing.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + FIELD_LID + " INTEGER PRIMARY KEY AUTOINCREMENT," + FIELD_ID + " INTEGER," + FIELD_OID + " INTEGER," + FIELD_ITEM_NAME + " VARCHAR(50)," + FIELD_ITEM_LINK + " INTEGER," + FIELD_QTY + " DOUBLE," + FIELD_RATE + " DOUBLE," + FIELD_ITEM_STATUS + " VARCHAR(5)," + FIELD_ORD + " INTEGER)";
    }

    public static String[] getUpgradeTable() {
        // The list is empty, so an upgrade only creates the table when it is missing.
        return new String[]{};
    }
}
