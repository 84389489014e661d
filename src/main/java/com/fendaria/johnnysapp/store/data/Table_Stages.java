/*
 * Maps one row of the local SQLite "stages" table to a ContentValues holder and back. Static
 * finders build SELECT text from getAllFields and turn each cursor row into an instance through
 * setData(Cursor). save() picks update or insert by the local key lid: a fresh instance has lid 0,
 * is inserted, and gets the new key written back. The finders return null, not an empty result,
 * when nothing matches or the query throws. getCreateTable supplies the schema for the same four
 * columns.
 */
package com.fendaria.johnnysapp.store.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

public class Table_Stages {

    public static final String TABLE_NAME = "stages";
    public static final String FIELD_LID = "lid";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "stage_name";
    public static final String FIELD_ORDER = "stage_order";


    /**
     * Holds the row's current values, keyed by the FIELD_ column names.
     */
    private ContentValues mData;

    /**
     * Every field starts at a default, so getFieldInt works before any load, and lid 0 marks a row
     * not yet stored.
     */
    public Table_Stages() {
        mData = new ContentValues();
        mData.put(FIELD_LID, 0);
        mData.put(FIELD_ID, 0);
        mData.put(FIELD_NAME, "");
        mData.put(FIELD_ORDER, 0);
    }

    public void setData(Cursor c) {
        // Leaves values unchanged for a null or empty cursor, or one still before its first row.
        // Otherwise the cursor must hold all four columns, as getAllFields selects.
        if (c == null || c.getCount() == 0 || c.getPosition() < 0) return;
        mData.put(FIELD_LID, c.getInt(c.getColumnIndex(FIELD_LID)));
        mData.put(FIELD_ID, c.getInt(c.getColumnIndex(FIELD_ID)));
        mData.put(FIELD_NAME, c.getString(c.getColumnIndex(FIELD_NAME)));
        mData.put(FIELD_ORDER, c.getInt(c.getColumnIndex(FIELD_ORDER)));
    }

    public void setData(ContentValues vals) {
        // Merges the given values in: keys already present are overwritten and other keys are
        // kept.
        mData.putAll(vals);
    }

    public ContentValues getData() {
        // Returns the live map, not a copy, so changes made by the caller change this row.
        return mData;
    }

    public String getField(String name) {
        return mData.getAsString(name);
    }

    public int getFieldInt(String name) {
        // Unboxes ContentValues.getAsInteger, so a key that is absent or not convertible to an
        // integer throws NullPointerException.
        return mData.getAsInteger(name);
    }

    public void setField(String name, String value) {
        mData.put(name, value);
    }

    public void setFieldInt(String name, int value) {
        mData.put(name, value);
    }

    public void save(DatabaseHandler dbh) {
        if (getFieldInt(FIELD_LID) > 0) {
            dbh.update(TABLE_NAME, mData, FIELD_LID + "=?", new String[]{"" + getFieldInt(FIELD_LID)});
        } else {
            // lid is removed before the insert so that AUTOINCREMENT assigns it. The value insert
            // returns is then stored, so the next save() takes the update branch.
            mData.remove(FIELD_LID);
            setFieldInt(FIELD_LID, (int) dbh.insert(TABLE_NAME, FIELD_LID, mData));
        }
    }

    public static boolean delete(DatabaseHandler dbh, int id) {
        try {
            // Matches on id, not on the local key lid.
            dbh.getWritableDatabase().delete(TABLE_NAME, FIELD_ID + "=?", new String[]{"" + id});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean deleteAll(DatabaseHandler dbh) {
        try {
            // An empty where clause removes every row of the table.
            dbh.getWritableDatabase().delete(TABLE_NAME, "", null);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static Table_Stages get(DatabaseHandler dbh, int id) {
        return get(dbh, FIELD_ID, id);
    }

    public static Table_Stages get(DatabaseHandler dbh, String name) {
        Cursor c = null;
        // escape single quotes so the name stays a plain SQL string literal
        String safeName = name == null ? null : name.replace("'", "''");
        try {
            // Matches case-insensitively by upper-casing both sides. For example, "main" finds a
            // row named "MAIN". Only the first matching row is returned.
            c = dbh.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE UPPER(" + FIELD_NAME + ")=UPPER('" + safeName + "') ");
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                Table_Stages data = new Table_Stages();
                data.setData(c);
                return data;
            }
        } catch (Exception e) {

        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception e) {

            }
        }
        return null;
    }

    public static String getName(DatabaseHandler dbh, int id) {
        try {
            Table_Stages data = get(dbh, FIELD_ID, id);
            // If no row matches, get returns null and the call here throws. The exception is
            // caught and "" is returned.
            return data.getField(FIELD_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static Table_Stages get(DatabaseHandler dbh, String field, int id) {
        Cursor c = null;
        try {
            // field is placed in the SQL as a column name, and id as an unquoted number.
            c = dbh.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE " + field + "=" + id);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                Table_Stages data = new Table_Stages();
                data.setData(c);
                return data;
            }
        } catch (Exception e) {

        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception e) {

            }
        }
        return null;
    }

    public static ArrayList<Table_Stages> getList(DatabaseHandler dbh) {
        return getList(dbh, "");
    }

    public static ArrayList<Table_Stages> getList(DatabaseHandler dbh, String extra) {

        String condition = "";
        if (!TextUtils.isEmpty(extra)) {
            condition = extra;
        }
        Cursor c = null;
        try {
            // SQLite column names ignore case, so ID>0 tests the id column. extra is appended
            // after it, so it has to start with a connector, for example "AND stage_order>2". Rows
            // come back sorted by stage_order, smallest first.
            c = dbh.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE ID>0 " + condition + " ORDER BY " + FIELD_ORDER + " ASC");
            if (c != null && c.getCount() > 0) {
                ArrayList<Table_Stages> list = new ArrayList<>();
                // The cursor starts before the first row, so the first moveToNext lands on row
                // one.
                while (c.moveToNext()) {
                    Table_Stages item = new Table_Stages();
                    item.setData(c);
                    list.add(item);
                }
                return list;
            }
        } catch (Exception e) {

        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception e) {

            }
        }
        return null;

    }

    public static String getAllFields() {
        // The leading and trailing spaces let the result go straight between SELECT and FROM.
        return " " + FIELD_LID + ", " + FIELD_ID + ", " + FIELD_NAME + ", " + FIELD_ORDER + " ";
    }

    public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                FIELD_LID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                FIELD_ID + " INTEGER," +
                FIELD_NAME + " VARCHAR(50)," +
                FIELD_ORDER + " INTEGER)";
    }

    public static String[] getUpgradeTable() {
        // No migration statements exist for this table yet.
        return new String[]{};
    }
}
