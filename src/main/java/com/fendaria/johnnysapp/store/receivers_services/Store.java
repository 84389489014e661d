/*
 * Applies store-order push messages to the local database and asks open screens to refresh.
 * handleStoreNotification maps the "task" value to a code, then either starts Reader.read for a
 * new order, saves an incoming message and updates its order, or marks an existing message as
 * delivered or read. Its return value tells showNotification whether to suppress the system
 * notification: true for receipts and errors, false for new orders, messages and unknown tasks.
 * refreshView posts refresh calls to Main and OrderDetails on their UI threads when their static
 * mInstance fields are set.
 */
package com.fendaria.johnnysapp.store.receivers_services;

import android.content.Context;
import android.os.Bundle;

import com.fendaria.johnnysapp.store.data.DatabaseHandler;
import com.fendaria.johnnysapp.store.data.Table_OrderMessages;
import com.fendaria.johnnysapp.store.data.Table_Orders;
import com.fendaria.johnnysapp.store.online.AsyncListener;
import com.fendaria.johnnysapp.store.online.Reader;
import com.fendaria.johnnysapp.store.online.Writer;
import com.fendaria.johnnysapp.store.ui.Main;
import com.fendaria.johnnysapp.store.ui.order_details.OrderDetails;
import com.fendaria.johnnysapp.store.utils.Http;

import org.json.JSONObject;

public class Store {

    public static boolean handleStoreNotification(Context context, String messageTitle, String messageBody, Bundle data) {
        DatabaseHandler db = null;
        try {
            // The handler opened here is closed in the finally block on every path.
            db = new DatabaseHandler(context);

            int taskCode;
            // Switching on a null String throws NullPointerException, so a missing "task" lands in
            // the catch and returns true.
            switch (data.getString("task")) {
                case "message_read":
                    taskCode = 3;
                    break;
                case "message_got":
                    taskCode = 2;
                    break;
                case "new_order":
                    taskCode = 1;
                    break;
                case "message":
                    taskCode = 0;
                    break;
                default:
                    taskCode = -1;
                    break;
            }

            switch (taskCode) {
                case 1:
                    // onResult refreshes the views whatever the result; the method returns false
                    // right after the call so a notification is shown.
                    Reader.read(context, new AsyncListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgressUpdate(Integer... values) {

                        }

                        @Override
                        public void onResult(Boolean result, Http.Response response) {
                            Store.refreshView();
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    return false;
                case 0:
                    // message from store
                    JSONObject mainJObj = new JSONObject(data.getString("msg_data"));

                    // save message
                    Table_OrderMessages table = new Table_OrderMessages();

                    table.setFieldInt("lid", 0);
                    table.setFieldInt("id", Reader.getJInt(mainJObj, "id"));
                    table.setFieldInt("order_id", Reader.getJInt(mainJObj, "order_id"));
                    table.setField("sent_by", Reader.getJString(mainJObj, "sent_by"));
                    table.setField("sent_on", Reader.getJString(mainJObj, "sent_on"));
                    table.setField("msg_text", Reader.getJString(mainJObj, "msg_text"));
                    table.setFieldInt("msg_ref", Reader.getJInt(mainJObj, "msg_ref"));
                    table.setField("msg_ref_src", Reader.getJString(mainJObj, "msg_ref_src"));
                    // The new message is stored as "D", the same status the message_got receipt
                    // sets.
                    table.setField("msg_status", "D");

                    table.save(db);

                    // Reports receipt of the message to the server by its id, with no listener.
                    Writer.msg_got(context, Reader.getJString(mainJObj, "id"), null);

                    // The order update has its own try, so a failure here is only printed and does
                    // not stop the refresh or change the return value.
                    try {
                        Table_Orders orderTbl = Table_Orders.get(db, Reader.getJInt(mainJObj, "order_id"));
                        orderTbl.setField("order_status", data.getString("order_status"));
                        orderTbl.setField("order_stage",  data.getString("order_stage"));
                        orderTbl.save(db);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    refreshView();
                    return false;
                case 2:
                    // message_got
                    Table_OrderMessages gotMessage = Table_OrderMessages.get(db, Integer.parseInt(data.getString("message_id")));
                    // If no row matches, nothing changes and no refresh happens, but true is still
                    // returned.
                    if (gotMessage != null) {
                        gotMessage.setField("msg_status", "D");
                        gotMessage.save(db);

                        refreshView();
                    }
                    return true;
                case 3:
                    // message_read
                    Table_OrderMessages readMessage = Table_OrderMessages.get(db, Integer.parseInt(data.getString("message_id")));
                    if (readMessage != null) {
                        readMessage.setField("msg_status", "R");
                        readMessage.save(db);

                        refreshView();
                    }
                    return true;
                // Unknown tasks return false, so the notification is shown.
                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A return in finally replaces the try block's value, so a failure while
                    // closing always yields true.
                    return true;
                }
            }
        }
    }

    /**
     * Each screen is refreshed in its own try, so an error with one does not skip the other. The
     * updates are posted with runOnUiThread to run on that activity's UI thread.
     */
    public static void refreshView() {
        try {
            if (Main.mInstance != null) {
                Main.mInstance.runOnUiThread(Main.mInstance::refreshList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (OrderDetails.mInstance != null) {
                OrderDetails.mInstance.runOnUiThread(() -> {
                    OrderDetails.mInstance.refreshData(true);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
