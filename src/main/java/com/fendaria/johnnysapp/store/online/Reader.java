/*
 * Fetches the whole store snapshot from the server and mirrors it into the local database, and
 * separately streams an audio file to disk. The static read entry point wraps the caller's
 * AsyncListener so that the shared IS_READING flag is raised on start and cleared on finish or
 * result. It then builds a Reader whose private read queues the request. On a successful reply the
 * data object is split into items, stages, orders, order items and order messages, each replacing
 * its table in turn, before onPostExecute reports onFinish and then onResult.
 */
package com.fendaria.johnnysapp.store.online;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.fendaria.johnnysapp.store.data.DatabaseHandler;
import com.fendaria.johnnysapp.store.data.Table_Items;
import com.fendaria.johnnysapp.store.data.Table_OrderItems;
import com.fendaria.johnnysapp.store.data.Table_OrderMessages;
import com.fendaria.johnnysapp.store.data.Table_Orders;
import com.fendaria.johnnysapp.store.data.Table_Stages;
import com.fendaria.johnnysapp.store.utils.Http;
import com.fendaria.johnnysapp.store.utils.Pref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Reader {
    private final Context mContext;
    private final AsyncListener mAsyncListener;
    /**
     * Parsed reply of this instance's request. It is set from the body on a response, or from the
     * error message on failure. It stays null when the body is empty or reading it throws, so
     * onResult can receive null.
     */
    private Http.Response JResponse;

    /**
     * Shared by every Reader. Only the wrapper listener built in the static read changes it,
     * raising it in onStart and onProgressUpdate and clearing it in onFinish and onResult.
     */
    public static boolean IS_READING = false;

    // for reading data from server
    public Reader(Context context, AsyncListener asyncListener) {
        mContext = context;
        mAsyncListener = asyncListener;
    }

    /**
     * Queues a download of audio_url and, on a response, copies the body stream into target_file
     * in 1 MB chunks, overwriting any existing file. action runs only when the copy and the close
     * of the output both succeed. Every error is logged or toasted and never reaches the caller.
     */
    public static void downloadAudio(Context context, String audio_url, File target_file, Runnable action) {
        try {
            RetrofitApiClass.getApi().downloadAudio(audio_url).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // getting inputstream from web and writing from this inputstream to target_file
                        InputStream inputStream;
                        try {
                            // Retrofit gives a null body for a non-2xx reply, so this throws; the
                            // method then returns without opening target_file or running action.
                            inputStream = response.body().byteStream();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        try {
                            OutputStream outputStream = new FileOutputStream(target_file);
                            try {
                                // copy the inputstream data to the file...
                                byte[] buffer = new byte[1024 * 1024]; // reads upto 1mb in each call
                                int read;
                                while ((read = inputStream.read(buffer)) != -1) {
                                    // -1 means end of stream, else the count of bytes read
                                    outputStream.write(buffer, 0, read);
                                }
                                outputStream.flush();
                            } catch (Throwable t) {
                                try {
                                    outputStream.close();
                                } catch (Throwable ignored) {
                                }
                                throw t;
                            }
                            outputStream.close();
                            // only after a complete download
                            if (action != null) {
                                action.run();
                            }
                        } catch (Throwable t) {
                            // Reached if opening the file, copying or closing fails. The input is
                            // closed and the error rethrown to the outermost catch, which only
                            // logs it, so target_file may be left partly written and action is
                            // skipped.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable ignored) {
                                }
                            }
                            throw t;
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // On a network failure only a toast with the error text is shown; target_file
                    // is untouched and action does not run.
                    Toast.makeText(context, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for a sync. It refuses to start a second read while IS_READING is set, and
     * otherwise runs a new Reader whose listener updates the flag before forwarding each event to
     * asyncListener, which may be null.
     */
    public static void read(Context context, AsyncListener asyncListener) {
        try {
            // A caller arriving during a read gets onFinish but never onResult, and no request is
            // sent, so code that waits on onResult must also handle onFinish alone.
            if (IS_READING) {
                if (asyncListener != null) {
                    asyncListener.onFinish();
                }
                return;
            }

            AsyncListener listener = new AsyncListener() {
                @Override
                public void onStart() {
                    IS_READING = true;
                    if (asyncListener != null) {
                        asyncListener.onStart();
                    }
                }

                @Override
                public void onProgressUpdate(Integer... values) {
                    IS_READING = true;
                    if (asyncListener != null) {
                        asyncListener.onProgressUpdate();
                    }
                }

                @Override
                public void onFinish() {
                    IS_READING = false;
                    if (asyncListener != null) {
                        asyncListener.onFinish();
                    }
                }

                @Override
                public void onResult(Boolean succeed, Http.Response response) {
                    IS_READING = false;
                    if (asyncListener != null) {
                        asyncListener.onResult(succeed, response);
                    }
                }
            };

            // The Reader holds the wrapper, not asyncListener, so every event passes through the
            // flag updates above.
            Reader reader = new Reader(context, listener);
            reader.read();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the stored mobile and password with the push token and device id and name. On a reply
     * it parses the JSON and saves its data object. Each response or failure callback ends in one
     * onPostExecute call.
     */
    private void read() {
        try {
            RetrofitApiClass.getApi().read(Pref.getMobile(mContext), Pref.getPassword(mContext), Http.getFCMToken(),
                    Http.getDeviceID(mContext), Http.getDeviceName()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        String json = response.body().string();
                        if (!TextUtils.isEmpty(json)) {
                            JResponse = new Http.Response(json);
                            // Only a reply whose success() holds is saved. An empty body, an
                            // unsuccessful reply or a parse error skips all tables and falls
                            // through to onPostExecute(false).
                            if (JResponse.success()) {
                                JSONObject data = JResponse.data();
                                DatabaseHandler db = new DatabaseHandler(mContext);
                                try {
                                    // Each save catches its own errors, so one malformed section
                                    // does not stop the later ones; a section missing from data
                                    // leaves its table as it was.
                                    saveItems(db, data);
                                    saveStages(db, data);
                                    saveOrders(db, data);
                                    saveOrderItems(db, data);
                                    saveOrderMessages(db, data);
                                } finally {
                                    // Closed before the listener hears the result.
                                    db.close();
                                }
                                onPostExecute(true);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onPostExecute(false);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The error text becomes the response, so onResult still gets a non-null
                    // object on a network failure.
                    JResponse = new Http.Response(t.getMessage());
                    Toast.makeText(mContext, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    onPostExecute(false);
                }
            });
            // onStart fires after the request is queued; until it runs, IS_READING is still false.
            onPreExecute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onPreExecute() {
        if (mAsyncListener != null) {
            mAsyncListener.onStart();
        }
    }

    protected void onProgressUpdate(Integer... values) {
        if (mAsyncListener != null) {
            mAsyncListener.onProgressUpdate(values);
        }
    }

    /**
     * onFinish comes before onResult, and the wrapper clears IS_READING in both. A throw from
     * either listener method is logged and swallowed.
     */
    protected void onPostExecute(Boolean result) {
        try {
            if (mAsyncListener != null) {
                mAsyncListener.onFinish();
                mAsyncListener.onResult(result, JResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the orders table with the orders array, one row per element; when data lacks the
     * key, nothing is deleted.
     */
    private void saveOrders(DatabaseHandler db, JSONObject data) {
        try {
            if (data != null && data.has("orders")) {
                JSONArray records = data.getJSONArray("orders");
                // Because deleting happens only after getJSONArray succeeds, a non-array value
                // keeps the old rows. A bad element later in the loop stops it with the earlier
                // rows saved and the rest lost.
                Table_Orders.deleteAll(db);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    Table_Orders rec = new Table_Orders();
                    // Absent or mistyped fields are stored as 0, an empty string or 0.0 through
                    // the helpers below, rather than aborting the record.
                    rec.setFieldInt("id", getJInt(record, "id"));
                    rec.setFieldInt("order_ref", getJInt(record, "order_ref"));
                    rec.setField("order_name", getJString(record, "order_name"));
                    rec.setField("order_notes", getJString(record, "order_notes"));
                    rec.setField("order_date", getJString(record, "order_date"));
                    rec.setField("order_status", getJString(record, "order_status"));
                    rec.setFieldInt("order_stage", getJInt(record, "order_stage"));
                    rec.setField("payment_done", getJString(record, "payment_done"));
                    rec.setField("payment_time", getJString(record, "payment_time"));
                    rec.setFieldInt("user_id", getJInt(record, "user_id"));
                    rec.setField("user_name", getJString(record, "user_name"));
                    rec.setField("user_number", getJString(record, "user_number"));
                    rec.setField("user_avatar", getJString(record, "user_avatar"));
                    rec.setField("place_name", getJString(record, "place_name"));
                    rec.setField("place_address", getJString(record, "place_address"));
                    rec.setField("place_landmark", getJString(record, "place_landmark"));
                    rec.setField("place_direction", getJString(record, "place_direction"));
                    rec.setFieldDouble("place_lat", getJDouble(record, "place_lat"));
                    rec.setFieldDouble("place_lng", getJDouble(record, "place_lng"));
                    rec.save(db);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same delete-then-insert pattern for the order_items array; each row keeps the
     * order_id the server sent.
     */
    private void saveOrderItems(DatabaseHandler db, JSONObject data) {
        try {
            if (data != null && data.has("order_items")) {
                JSONArray records = data.getJSONArray("order_items");
                Table_OrderItems.deleteAll(db);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    Table_OrderItems rec = new Table_OrderItems();
                    rec.setFieldInt("id", getJInt(record, "id"));
                    rec.setFieldInt("order_id", getJInt(record, "order_id"));
                    rec.setField("item_name", getJString(record, "item_name"));
                    rec.setFieldInt("item_link", getJInt(record, "item_link"));
                    rec.setField("qty", getJString(record, "qty"));
                    rec.setField("rate", getJString(record, "rate"));
                    rec.setField("item_status", getJString(record, "item_status"));
                    rec.setFieldInt("item_order", getJInt(record, "item_order"));
                    rec.save(db);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the message rows from order_msgs, a key name that differs from the table name.
     */
    private void saveOrderMessages(DatabaseHandler db, JSONObject data) {
        try {
            if (data != null && data.has("order_msgs")) {
                JSONArray records = data.getJSONArray("order_msgs");
                Table_OrderMessages.deleteAll(db);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    Table_OrderMessages rec = new Table_OrderMessages();
                    rec.setFieldInt("id", getJInt(record, "id"));
                    rec.setFieldInt("order_id", getJInt(record, "order_id"));
                    rec.setField("sent_by", getJString(record, "sent_by"));
                    rec.setField("sent_on", getJString(record, "sent_on"));
                    rec.setField("msg_text", getJString(record, "msg_text"));
                    rec.setField("msg_status", getJString(record, "msg_status"));
                    rec.setFieldInt("msg_ref", getJInt(record, "msg_ref"));
                    rec.setField("msg_ref_src", getJString(record, "msg_ref_src"));
                    rec.save(db);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the item rows from the items array; read saves these before stages and orders.
     */
    private void saveItems(DatabaseHandler db, JSONObject data) {
        try {
            if (data != null && data.has("items")) {
                JSONArray records = data.getJSONArray("items");
                Table_Items.deleteAll(db);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    Table_Items rec = new Table_Items();
                    rec.setFieldInt("id", getJInt(record, "id"));
                    rec.setField("item_name", getJString(record, "item_name"));
                    rec.setField("rate", getJString(record, "rate"));
                    rec.setField("other_names", getJString(record, "other_names"));
                    rec.save(db);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stage rows; stage_order is stored as an int, so a missing value becomes 0.
     */
    private void saveStages(DatabaseHandler db, JSONObject data) {
        try {
            if (data != null && data.has("stages")) {
                JSONArray records = data.getJSONArray("stages");
                Table_Stages.deleteAll(db);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    Table_Stages rec = new Table_Stages();
                    rec.setFieldInt("id", getJInt(record, "id"));
                    rec.setField("stage_name", getJString(record, "stage_name"));
                    rec.setFieldInt("stage_order", getJInt(record, "stage_order"));
                    rec.save(db);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value for key as a string, or an empty string when the key is missing, after
     * logging the exception.
     */
    public static String getJString(JSONObject data, String key) {
        try {
            return data.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns key as an int. org.json converts numeric strings such as "12" to 12 and truncates
     * doubles, while a missing or non-numeric value gives 0, which looks the same as a real zero.
     */
    public static int getJInt(JSONObject data, String key) {
        try {
            return data.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns key as a double, or 0.0 when missing or unparseable, so a missing place_lat and a
     * real 0.0 look the same.
     */
    public static double getJDouble(JSONObject data, String key) {
        try {
            return data.getDouble(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0;
    }
}
