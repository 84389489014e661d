/*
 * Maps rows of the orders table, holding an order's status and stage, payment, customer and
 * delivery place, to and from one ContentValues map per instance, and builds the SQL to create and
 * upgrade that table. Readers query with getAllFields, copy each cursor row through
 * setData(Cursor) and return one instance or a list. save writes the map back by lid. getActive
 * narrows getList to orders that are NEW or ACCEPT or whose order_date falls on the current date.
 */
package com.fendaria.johnnysapp.store.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

public class Table_Orders {

	public static final String TABLE_NAME 	            = "orders";

	// Fields
	public static final String FIELD_LID 	            = "lid"; 			// INTEGER
	public static final String FIELD_ID 	            = "id"; 			// INTEGER
	public static final String FIELD_REF 		        = "order_ref"; 	    // INTEGER
	public static final String FIELD_NAME 	            = "order_name"; 	// VARCHAR(50)

	public static final String FIELD_NOTES 	            = "order_notes"; 	// TEXT
	public static final String FIELD_DATE 	            = "order_date"; 	// DATETIME
	public static final String FIELD_STATUS 	        = "order_status"; 	// VARCHAR(10)
	public static final String FIELD_STAGE 	            = "order_stage"; 	// INTEGER

	public static final String FIELD_PAYMENT_DONE       = "payment_done"; 	// VARCHAR(1)
	public static final String FIELD_PAYMENT_TIME       = "payment_time"; 	// DATETIME

	public static final String FIELD_USER 	            = "user_id"; 		// INTEGER
	public static final String FIELD_USER_NAME 	        = "user_name"; 	    // VARCHAR(50)
	public static final String FIELD_USER_NUMBER        = "user_number"; 	// VARCHAR(15)
	public static final String FIELD_USER_AVATAR        = "user_avatar"; 	// VARCHAR(100)

	public static final String FIELD_PLACE_NAME         = "place_name"; 	    // VARCHAR(50)
	public static final String FIELD_ADDRESS            = "place_address"; 	    // TEXT
	public static final String FIELD_LANDMARK           = "place_landmark"; 	// TEXT
	public static final String FIELD_DIRECTION          = "place_direction"; 	// TEXT
	public static final String FIELD_LAT                = "place_lat"; 	    // DOUBLE
	public static final String FIELD_LNG                = "place_lng"; 	    // DOUBLE

	/**
	 * Keyed by the FIELD_ names; a fresh instance describes a new order with status NEW, stage 1,
	 * zero ids and coordinates, and empty text fields.
	 */
	private ContentValues mData = new ContentValues();

	public Table_Orders() {

		mData.put(FIELD_LID,    	    0);
		mData.put(FIELD_ID,     	    0);
		mData.put(FIELD_REF,     	    0);
		mData.put(FIELD_NAME,    	    "");
		mData.put(FIELD_NOTES,   	    "");
		mData.put(FIELD_DATE,    	    "");
		mData.put(FIELD_STATUS, 	    "NEW");
		mData.put(FIELD_STAGE, 	        1);

		mData.put(FIELD_PAYMENT_DONE,   "");
		mData.put(FIELD_PAYMENT_TIME,   "");

		mData.put(FIELD_USER,   	    0);
		mData.put(FIELD_USER_NAME,   	"");
		mData.put(FIELD_USER_NUMBER,    "");
		mData.put(FIELD_USER_AVATAR,    "");

		mData.put(FIELD_PLACE_NAME, 	"");
		mData.put(FIELD_ADDRESS, 	    "");
		mData.put(FIELD_LANDMARK, 	    "");
		mData.put(FIELD_DIRECTION, 	    "");

		// Stored as Integer 0 here but as Double once a row is read; getFieldDouble converts
		// either, giving 0.0 for these defaults.
		mData.put(FIELD_LAT, 		    0);
		mData.put(FIELD_LNG, 		    0);

	}

	public void setData(Cursor cu){
		// Needs a cursor already moved onto a row, otherwise every default is kept; lat and lng
		// are read with getDouble so fractional coordinates are preserved.
		boolean hasData = (cu != null && cu.getCount() != 0 && cu.getPosition() >= 0);
		if (hasData){

			mData.put(FIELD_LID, 		    cu.getInt(	    cu.getColumnIndex(FIELD_LID)));
			mData.put(FIELD_ID, 		    cu.getInt(	    cu.getColumnIndex(FIELD_ID)));
			mData.put(FIELD_REF, 		    cu.getInt(	    cu.getColumnIndex(FIELD_REF)));
			mData.put(FIELD_NAME, 		    cu.getString(   cu.getColumnIndex(FIELD_NAME)));
			mData.put(FIELD_NOTES,   	    cu.getString(   cu.getColumnIndex(FIELD_NOTES)));
			mData.put(FIELD_DATE, 	        cu.getString(   cu.getColumnIndex(FIELD_DATE)));
			mData.put(FIELD_STATUS, 	    cu.getString(   cu.getColumnIndex(FIELD_STATUS)));
			mData.put(FIELD_STAGE, 	        cu.getInt(	    cu.getColumnIndex(FIELD_STAGE)));

			mData.put(FIELD_PAYMENT_DONE,   cu.getString(   cu.getColumnIndex(FIELD_PAYMENT_DONE)));
			mData.put(FIELD_PAYMENT_TIME,   cu.getString(   cu.getColumnIndex(FIELD_PAYMENT_TIME)));

			mData.put(FIELD_USER, 		    cu.getInt(	    cu.getColumnIndex(FIELD_USER)));
			mData.put(FIELD_USER_NAME, 		cu.getString(   cu.getColumnIndex(FIELD_USER_NAME)));
			mData.put(FIELD_USER_NUMBER,    cu.getString(   cu.getColumnIndex(FIELD_USER_NUMBER)));
			mData.put(FIELD_USER_AVATAR, 	cu.getString(   cu.getColumnIndex(FIELD_USER_AVATAR)));

			mData.put(FIELD_PLACE_NAME, 	cu.getString(   cu.getColumnIndex(FIELD_PLACE_NAME)));
			mData.put(FIELD_ADDRESS, 	    cu.getString(   cu.getColumnIndex(FIELD_ADDRESS)));
			mData.put(FIELD_LANDMARK, 		cu.getString(   cu.getColumnIndex(FIELD_LANDMARK)));
			mData.put(FIELD_DIRECTION, 		cu.getString(   cu.getColumnIndex(FIELD_DIRECTION)));

			mData.put(FIELD_LAT, 		    cu.getDouble(   cu.getColumnIndex(FIELD_LAT)));
			mData.put(FIELD_LNG, 		    cu.getDouble(   cu.getColumnIndex(FIELD_LNG)));
		}
	}

	public void setData(ContentValues values){
		// Merges rather than replaces: keys in values overwrite, and keys absent from values keep
		// their current value, so passing only order_status leaves the rest of the order intact.
		mData.putAll(values);
	}

	public ContentValues getData(){
		return mData;
	}

	public String getField(String field){
		return mData.getAsString(field);
	}

	public int getFieldInt(String field){
		// Unboxes getAsInteger, so a key that is missing or holds non-numeric text throws a
		// NullPointerException rather than returning 0.
		return mData.getAsInteger(field);
	}

	/**
	 * Unboxes the same way as getFieldInt; an integer value such as the default 0 converts to 0.0.
	 */
	public double getFieldDouble(String field) { return mData.getAsDouble(field); }

	public void setField(String field, String value){
		mData.put(field, value);
	}

	public void setFieldInt(String field, int value){
		mData.put(field, value);
	}

	public void setFieldDouble(String field, double value) { mData.put(field, value); }

	// DB Interactions

	public void save(DatabaseHandler db){

		// A positive lid updates the row with that lid, writing every key in the map, including
		// ones still at their defaults; zero or less inserts a new row.
		if (getFieldInt(FIELD_LID) > 0)
			db.update(TABLE_NAME, mData, FIELD_LID + "=?", new String[]{getFieldInt(FIELD_LID)+""});
		else {
			// The zero key is kept out of the insert, and the insert's return value, cast to int,
			// is stored as lid so a second save updates instead of inserting again.
			mData.remove(FIELD_LID);
			setFieldInt(FIELD_LID, (int) db.insert(TABLE_NAME, FIELD_LID, mData));
		}
	}

	public static boolean delete(DatabaseHandler db, int ID){
		try {
			// Deletes by id rather than lid; the boolean only reports whether an exception was
			// thrown, so true is also returned when no row matched.
			db.getWritableDatabase().delete(TABLE_NAME, FIELD_ID + "=?", new String[]{ID+""});
			return true;
		} catch (Exception e){
			return false;
		}
	}

	public static boolean deleteAll(DatabaseHandler db){
		try {
			db.getWritableDatabase().delete(TABLE_NAME, "", null);
			return true;
		} catch (Exception e){
			return false;
		}
	}

	public static Table_Orders get(DatabaseHandler db, int orderId){
		// Matches the id column; the three-argument form matches another integer column, so
		// get(db, FIELD_USER, 9) returns the first order found for user_id 9.
		return get(db, FIELD_ID, orderId);
	}

	public static Table_Orders get(DatabaseHandler db, String fieldName, int value){
		Table_Orders data = null;
		try {

			// The value is written straight into the SQL, so get(db, 7) runs a SELECT of every
			// listed column FROM orders WHERE id=7 and keeps only the first row returned.
			Cursor cu = db.query("SELECT " + getAllFields()
					+ " FROM " + TABLE_NAME
					+ " WHERE " + fieldName + "=" + value);

			try {
				if (cu != null && cu.getCount() > 0 && cu.moveToFirst()) {
					data = new Table_Orders();
					data.setData(cu);
				}
			} finally {
				if (cu != null)
					cu.close();
			}

		} catch (Exception e){
			// Any failure while querying or copying the row, such as a listed column missing from
			// the table, makes the result null, the same as no match.
			data = null;
		}
		return data;
	}

	public static ArrayList<Table_Orders> getList(DatabaseHandler db){
		return getList(db, "");
	}

	public static ArrayList<Table_Orders> getActive(DatabaseHandler db) {
		// Example: a NEW order from last week and an order with any other status placed today both
		// qualify; SQLite's DATE() with no argument is the current UTC date, compared with the
		// date part of order_date.
		return getList(db, " AND (" + Table_Orders.FIELD_STATUS + " IN ('NEW','ACCEPT') OR DATE(" + Table_Orders.FIELD_DATE + ")=DATE() )");
	}

	public static ArrayList<Table_Orders> getList(DatabaseHandler db, String condition){
		ArrayList<Table_Orders> list = null;
		try {

			if (TextUtils.isEmpty(condition))
				condition = "";

			Cursor cu = db.query("SELECT " + getAllFields()
					+ " FROM " + TABLE_NAME
					+ " WHERE ID>0 " + condition 
					+ " ORDER BY " + FIELD_DATE + " DESC");


			try {
				// Yields null, not an empty list, when there are no rows or an exception is
				// caught, so callers must check for null.
				if (cu != null && cu.getCount() > 0) {
					list = new ArrayList<>();
					while (cu.moveToNext()) {
						Table_Orders data = new Table_Orders();
						data.setData(cu);
						list.add(data);
					}
				}
			} finally {
				if (cu != null)
					cu.close();
			}

		} catch (Exception e){
			list = null;
		}
		return list;
	}

	public static String getAllFields(){
		// setData reads every one of these columns by name, so a column added to getCreateTable or
		// getUpgradeTable must also be added here to be loaded.
		return " "  + FIELD_LID +
				", " + FIELD_ID +
				", " + FIELD_REF +
				", " + FIELD_NAME +
				", " + FIELD_NOTES +
				", " + FIELD_DATE +
				", " + FIELD_STATUS +
				", " + FIELD_STAGE +

				", " + FIELD_PAYMENT_DONE +
				", " + FIELD_PAYMENT_TIME +

				", " + FIELD_USER +
				", " + FIELD_USER_NAME +
				", " + FIELD_USER_NUMBER +
				", " + FIELD_USER_AVATAR +

				", " + FIELD_PLACE_NAME +
				", " + FIELD_ADDRESS +
				", " + FIELD_LANDMARK +
				", " + FIELD_DIRECTION +

				", " + FIELD_LAT +
				", " + FIELD_LNG +
				" ";
	}

	// Create Orders Table
	public static String getCreateTable() {
		// CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so columns added later
		// reach an existing table only through getUpgradeTable.
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ "("
				+ FIELD_LID 	        + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ FIELD_ID 		        + " INTEGER,"
				+ FIELD_REF 		    + " INTEGER,"
				+ FIELD_NAME 	        + " VARCHAR(50),"

				+ FIELD_NOTES 	        + " TEXT,"
				+ FIELD_DATE 	        + " DATETIME,"
				+ FIELD_STATUS 	        + " VARCHAR(10),"
				+ FIELD_STAGE 	        + " INTEGER,"

				+ FIELD_PAYMENT_DONE 	+ " VARCHAR(1),"
				+ FIELD_PAYMENT_TIME 	+ " DATETIME,"

				+ FIELD_USER 	        + " INTEGER,"
				+ FIELD_USER_NAME 	    + " VARCHAR(50),"
				+ FIELD_USER_NUMBER 	+ " VARCHAR(15),"
				+ FIELD_USER_AVATAR 	+ " VARCHAR(100),"

				+ FIELD_PLACE_NAME 	    + " VARCHAR(50),"
				+ FIELD_ADDRESS 	    + " TEXT,"
				+ FIELD_LANDMARK 	    + " TEXT,"
				+ FIELD_DIRECTION 	    + " TEXT,"

				+ FIELD_LAT 	        + " DOUBLE,"
				+ FIELD_LNG 	        + " DOUBLE"

				+ ")";
	}

	// Update Table
	public static String[] getUpgradeTable() {
		// Ten ADD COLUMN statements covering the payment, place, coordinate, stage and order_ref
		// columns; each adds a single column, and the array keeps this order for the caller to
		// run.
		ArrayList<String> sqlList = new ArrayList<>();

		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_PAYMENT_DONE + " VARCHAR(1) ");
		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_PAYMENT_TIME + " DATETIME ");

		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_PLACE_NAME + " VARCHAR(50) ");

		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_ADDRESS + " TEXT ");
		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_LANDMARK + " TEXT ");
		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_DIRECTION + " TEXT ");

		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_LAT + " DOUBLE ");
		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_LNG + " DOUBLE ");

		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_STAGE + " INTEGER ");
		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_REF + " INTEGER ");

		return sqlList.toArray(new String[sqlList.size()]);
	}
}
