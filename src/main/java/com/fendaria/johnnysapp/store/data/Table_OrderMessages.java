/*
 * Maps rows of the order_messages table to and from one ContentValues map held by each instance,
 * and builds the SQL to create, upgrade, read and delete those rows. Static readers build a SELECT
 * from getAllFields and copy each cursor row into a new instance through setData(Cursor). save
 * writes the map back, updating by lid when it is positive and inserting otherwise. getMessageRef
 * turns a message reference into display text by looking up an order item or another message.
 */
package com.fendaria.johnnysapp.store.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

public class Table_OrderMessages {

	public static final String TABLE_NAME 		= "order_messages";

	// Fields
	public static final String FIELD_LID 		= "lid"; 			// INTEGER
	public static final String FIELD_ID 		= "id"; 			// INTEGER
	public static final String FIELD_OID 		= "order_id"; 		// INTEGER
	public static final String FIELD_SENT_BY 	= "sent_by"; 		// VARCHAR(1)	- U=User, S=Shop
	public static final String FIELD_SENT_ON 	= "sent_on"; 		// DATETIME
	public static final String FIELD_MSG_TEXT 	= "msg_text"; 		// TEXT
	public static final String FIELD_STATUS 	= "msg_status"; 	// VARCHAR(1)	- R=Read
	public static final String FIELD_REF 	    = "msg_ref"; 	    // INTEGER
	public static final String FIELD_REF_SRC 	= "msg_ref_src"; 	// VARCHAR(1)	- I=Item Reference, M=Message Reference

	/**
	 * Holds every column value of one row, keyed by the FIELD_ names; the constructor fills
	 * defaults so each key exists before any row is loaded.
	 */
	private ContentValues mData = new ContentValues();

	public Table_OrderMessages() {

		mData.put(FIELD_LID, 		0);
		mData.put(FIELD_ID, 		0);
		mData.put(FIELD_OID, 		0);
		mData.put(FIELD_SENT_BY, 	"S");
		mData.put(FIELD_SENT_ON, 	"");
		mData.put(FIELD_MSG_TEXT, 	"");
		mData.put(FIELD_STATUS, 	"S");
		mData.put(FIELD_REF, 	    0);
		mData.put(FIELD_REF_SRC, 	"I");

	}

	public void setData(Cursor cu){
		// A cursor not yet moved onto a row reports position -1, so nothing is copied and the
		// defaults stay unless the caller has positioned the cursor first.
		boolean hasData = (cu != null && cu.getCount() != 0 && cu.getPosition() >= 0);
		if (hasData){

			mData.put(FIELD_LID, 		cu.getInt(	cu.getColumnIndex(FIELD_LID)));
			mData.put(FIELD_ID, 		cu.getInt(	cu.getColumnIndex(FIELD_ID)));
			mData.put(FIELD_OID, 		cu.getInt(	cu.getColumnIndex(FIELD_OID)));
			mData.put(FIELD_SENT_BY, 	cu.getString(cu.getColumnIndex(FIELD_SENT_BY)));
			mData.put(FIELD_SENT_ON, 	cu.getString(cu.getColumnIndex(FIELD_SENT_ON)));
			mData.put(FIELD_MSG_TEXT, 	cu.getString(cu.getColumnIndex(FIELD_MSG_TEXT)));
			mData.put(FIELD_STATUS, 	cu.getString(cu.getColumnIndex(FIELD_STATUS)));
			mData.put(FIELD_REF, 	    cu.getInt(	cu.getColumnIndex(FIELD_REF)));
			mData.put(FIELD_REF_SRC, 	cu.getString(cu.getColumnIndex(FIELD_REF_SRC)));

		}
	}

	public void setData(ContentValues values){
		mData.putAll(values);
	}

	public ContentValues getData(){
		// Returns the live map itself, so changes made through it show up in this instance and in
		// its next save.
		return mData;
	}

	public String getField(String field){
		return mData.getAsString(field);
	}

	public int getFieldInt(String field){
		// getAsInteger yields null for a missing or non-numeric value, and unboxing that null into
		// int throws a NullPointerException.
		return mData.getAsInteger(field);
	}

	public void setField(String field, String value){
		mData.put(field, value);
	}

	public void setFieldInt(String field, int value){
		mData.put(field, value);
	}

	// DB Interactions

	public void save(DatabaseHandler db){

		// Example: an instance loaded with lid 12 updates the row where lid=12, while a new
		// instance still holding the default 0 takes the insert branch.
		if (getFieldInt(FIELD_LID) > 0)
			db.update(TABLE_NAME, mData, FIELD_LID + "=?", new String[]{getFieldInt(FIELD_LID)+""});
		else {
			// Dropping the key keeps the default 0 out of the insert; whatever db.insert returns,
			// cast to int, becomes this instance's lid.
			mData.remove(FIELD_LID);
			setFieldInt(FIELD_LID, (int) db.insert(TABLE_NAME, FIELD_LID, mData));
		}
	}

	public static boolean delete(DatabaseHandler db, int ID){
		try {
			// Matches on the id column, not lid, so every row sharing that id is removed.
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

	public static Table_OrderMessages get(DatabaseHandler db, int ID){
		return get(db, FIELD_ID, ID);
	}

	public static Table_OrderMessages get(DatabaseHandler db, String fieldName, int value){
		Table_OrderMessages data = null;
		try {

			Cursor cu = db.query("SELECT " + getAllFields()
					+ " FROM " + TABLE_NAME
					+ " WHERE " + fieldName + "=" + value);

			try {
				if (cu != null && cu.getCount() > 0 && cu.moveToFirst()) {
					data = new Table_OrderMessages();
					data.setData(cu);
				}
			} finally {
				if (cu != null)
					cu.close();
			}

		} catch (Exception e){
			data = null;
		}
		return data;
	}

	public static ArrayList<Table_OrderMessages> getList(DatabaseHandler db, int orderId){
		// Example: orderId 42 gives " AND order_id='42' ", which getList appends after its own
		// WHERE clause.
		return getList(db, " AND " + Table_OrderMessages.FIELD_OID + "='" + orderId + "' ");
	}

	public static ArrayList<Table_OrderMessages> getUnread(DatabaseHandler db, int orderId) {
		// Unread means sent by the user (U) with any status other than R, so messages sent by the
		// shop are never returned here.
		return getList(db, " AND " + Table_OrderMessages.FIELD_OID + "='" + orderId + "' "
				+ " AND " + FIELD_SENT_BY + "='U' AND " + Table_OrderMessages.FIELD_STATUS + "<>'R' ");
	}

	public static ArrayList<Table_OrderMessages> getList(DatabaseHandler db, String condition){
		ArrayList<Table_OrderMessages> list = null;
		try {

			// TextUtils.isEmpty also treats null as empty, so a null condition becomes "" instead
			// of the text "null" in the query.
			if (TextUtils.isEmpty(condition))
				condition = "";

			Cursor cu = db.query("SELECT " + getAllFields()
					+ " FROM " + TABLE_NAME
					+ " WHERE ID>0 " + condition + " ORDER BY " + FIELD_SENT_ON + " ASC");


			try {
				if (cu != null && cu.getCount() > 0) {
					list = new ArrayList<>();
					// The cursor starts before the first row, so moveToNext alone visits every
					// row; the result is null, not an empty list, when nothing matches or an
					// exception is caught.
					while (cu.moveToNext()) {
						Table_OrderMessages data = new Table_OrderMessages();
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

	public static String getMessageRef(DatabaseHandler db, int msgId, String msgRefType)  {
        try {

            if (TextUtils.equals("I", msgRefType)) {

                Table_OrderItems oData = Table_OrderItems.get(db, msgId);
                if (oData != null) {
                    return "Item: " + oData.getField("item_name");
                }
            }
            else if (TextUtils.equals("M", msgRefType)) {
                Table_OrderMessages mData = get(db, msgId);
                if (mData != null) {
                    String msgText = mData.getField(Table_OrderMessages.FIELD_MSG_TEXT);
                    // The fixed marker text stored for a voice message is shown as "Voice
                    // Recording"; other text is shown as is, so a message reading "ok" yields
                    // "Msg: ok".
                    return "Msg: " + (TextUtils.equals(msgText, "***voice***attachment***message***") ? "Voice Recording" : msgText);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return "";
	}

	public static String getAllFields(){
		// setData looks up each of these names on the cursor, so a column added to the table must
		// also be listed here.
		return " " + FIELD_LID +
				", " + FIELD_ID +
				", " + FIELD_OID +
				", " + FIELD_SENT_BY +
				", " + FIELD_SENT_ON +
				", " + FIELD_MSG_TEXT +
				", " + FIELD_STATUS +
				", " + FIELD_REF +
				", " + FIELD_REF_SRC +
				"";
	}

	// Create Order Messages Table
	public static String getCreateTable() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ "("
				+ FIELD_LID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ FIELD_ID 			+ " INTEGER,"
				+ FIELD_OID 		+ " INTEGER,"
				+ FIELD_SENT_BY 	+ " VARCHAR(1),"
				+ FIELD_SENT_ON 	+ " DATETIME,"
				+ FIELD_MSG_TEXT 	+ " TEXT,"
				+ FIELD_STATUS 		+ " VARCHAR(1),"
				+ FIELD_REF 		+ " INTEGER,"
				+ FIELD_REF_SRC 	+ " VARCHAR(1)"
				+ ")";
	}

	// Upgrade Order Messages Table
	public static String[] getUpgradeTable() {
		ArrayList<String> sqlList = new ArrayList<>();

		sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_REF + " INTEGER ");
        sqlList.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_REF_SRC + " VARCHAR(1) ");

		return sqlList.toArray(new String[sqlList.size()]);
	}
}
