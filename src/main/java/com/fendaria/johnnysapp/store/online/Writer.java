/*
 * Sends the store's changes to the server: order status and stage changes, payment confirmation,
 * chat messages with an optional attachment, edited order items, payment details, message receipts
 * and referrals. Every public helper adds the stored mobile and password with the push token and
 * device id and name, builds a Retrofit call and passes it to write. write lets one request run at
 * a time through the shared IS_WRITING flag, and reports onFinish and then onResult with the
 * parsed reply to the caller's listener.
 */
package com.fendaria.johnnysapp.store.online;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.fendaria.johnnysapp.store.data.Table_OrderItems;
import com.fendaria.johnnysapp.store.utils.Http;
import com.fendaria.johnnysapp.store.utils.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Writer {

    /**
     * Shared by every write; set in the wrapper's onStart and onProgressUpdate, cleared in
     * onFinish and onResult.
     */
    public static boolean IS_WRITING = false;


    /**
     * Sends status "order_accepted" for order_id with stage 0; reject, finish and paymentReceived
     * differ only in the status string.
     */
    public static void accepted(Context context, int order_id, AsyncListener asyncListener) {
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().orderStatus("order_accepted", order_id, 0, Pref.getMobile(context),
                    Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reject(Context context, int order_id, AsyncListener asyncListener) {
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().orderStatus("order_rejected", order_id, 0, Pref.getMobile(context),
                    Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void finish(Context context, int order_id, AsyncListener asyncListener) {
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().orderStatus("order_finished", order_id, 0, Pref.getMobile(context),
                    Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as the status helpers, but with "update_stage" and new_stage in place of 0.
     */
    public static void updateStage(Context context, int order_id, int new_stage, AsyncListener asyncListener) {
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().orderStatus("update_stage", order_id, new_stage, Pref.getMobile(context),
                    Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void paymentReceived(Context context, int order_id, AsyncListener asyncListener) {
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().orderStatus("payment_received", order_id, 0,
                    Pref.getMobile(context), Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a chat message as multipart parts. An empty msg returns at once without calling the
     * listener, so nothing is sent and no event fires.
     */
    public static void message(Context context, int order_id, String msg, File attachment_file, int msg_ref, String msg_ref_src, AsyncListener asyncListener) {
        try {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            MultipartBody.Part file_part = null;
            if (attachment_file != null) {
                // The attachment is sent as form field "attachment" under its own file name with a
                // wildcard media type; with no file, file_part stays null and is passed as null.
                RequestBody fileBody = RequestBody.create(MediaType.parse("*/*"), attachment_file);
                file_part = MultipartBody.Part.createFormData("attachment", attachment_file.getName(), fileBody);
            }
            // Only the message text carries a UTF-8 charset. Numbers are sent as decimal text, so
            // order_id 42 becomes "42".
            Call<ResponseBody> call = RetrofitApiClass.getApi().sendMessage(RequestBody.create(MediaType.parse("text/plain"), "" + order_id),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), msg),
                    RequestBody.create(MediaType.parse("text/plain"), "" + msg_ref),
                    RequestBody.create(MediaType.parse("text/plain"), msg_ref_src), file_part,
                    RequestBody.create(MediaType.parse("text/plain"), Pref.getMobile(context)),
                    RequestBody.create(MediaType.parse("text/plain"), Pref.getPassword(context)),
                    RequestBody.create(MediaType.parse("text/plain"), Http.getFCMToken()),
                    RequestBody.create(MediaType.parse("text/plain"), Http.getDeviceID(context)),
                    RequestBody.create(MediaType.parse("text/plain"), Http.getDeviceName()));
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends upi_num and upi_intent as given, without checking them.
     */
    public static void update_upi(Context context, String upi_num, String upi_intent, AsyncListener asyncListener) {
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().updatePayment(upi_num, upi_intent, Pref.getMobile(context),
                    Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens the items into indexed form fields. For two items it writes order_items[0][id]
     * through order_items[1][item_order]: eight keys per item, sixteen in all, in list order.
     */
    public static void update(Context context, int order_id, ArrayList<Table_OrderItems> items, AsyncListener asyncListener) {
        try {
            HashMap<String, String> map = new HashMap<>();
            // A null items list throws NullPointerException, which is only logged, and the
            // listener hears nothing.
            for (int i = 0, size = items.size(); i < size; i++) {
                map.put("order_items[" + i + "][id]", items.get(i).getField("id"));
                map.put("order_items[" + i + "][item_name]", items.get(i).getField("item_name"));
                // item_name_linked comes from the record's data only when that key exists there;
                // otherwise the plain item_name is repeated.
                if (items.get(i).getData().containsKey("item_name_linked")) {
                    map.put("order_items[" + i + "][item_name_linked]", items.get(i).getField("item_name_linked"));
                } else {
                    map.put("order_items[" + i + "][item_name_linked]", items.get(i).getField("item_name"));
                }
                map.put("order_items[" + i + "][item_link]", items.get(i).getField("item_link"));
                map.put("order_items[" + i + "][qty]", items.get(i).getField("qty"));
                map.put("order_items[" + i + "][rate]", items.get(i).getField("rate"));
                map.put("order_items[" + i + "][item_status]", items.get(i).getField("item_status"));
                map.put("order_items[" + i + "][item_order]", items.get(i).getField("item_order"));
            }
            // order_id goes as its own argument and the map supplies the item fields; an empty
            // list sends no item keys.
            Call<ResponseBody> call = RetrofitApiClass.getApi().updateOrder(order_id, map, Pref.getMobile(context),
                    Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends status "msg_got" for the ids in message_ids, passed as one string. An empty string
     * returns before any call is built or any listener event fires.
     */
    public static void msg_got(Context context, String message_ids, AsyncListener asyncListener) {
        if (TextUtils.isEmpty(message_ids)) {
            return;
        }
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().updateMessage("msg_got", message_ids, Pref.getMobile(context),
                    Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as msg_got, but with status "msg_read".
     */
    public static void msg_read(Context context, String message_ids, AsyncListener asyncListener) {
        if (TextUtils.isEmpty(message_ids)) {
            return;
        }
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().updateMessage("msg_read", message_ids, Pref.getMobile(context),
                    Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends refer_num and refer_name with the usual credentials and device fields.
     */
    public static void refer(Context context, String refer_num, String refer_name, AsyncListener asyncListener) {
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().refer(refer_num, refer_name, Pref.getMobile(context),
                    Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            write(context, call, asyncListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one call at a time. When IS_WRITING is set, the caller only gets onFinish and the given
     * call is never enqueued, so that change is not sent.
     */
    public static void write(Context context, Call<ResponseBody> call, AsyncListener asyncListener) {
        try {
            if (IS_WRITING) {
                if (asyncListener != null) {
                    asyncListener.onFinish();
                }
                return;
            }

            // Wrapper that keeps IS_WRITING in step with the call before forwarding each event to
            // asyncListener, which may be null.
            AsyncListener listener = new AsyncListener() {
                @Override
                public void onStart() {
                    IS_WRITING = true;
                    if (asyncListener != null) {
                        asyncListener.onStart();
                    }
                }

                @Override
                public void onProgressUpdate(Integer... values) {

                    IS_WRITING = true;
                    if (asyncListener != null) {
                        asyncListener.onProgressUpdate();
                    }
                }

                @Override
                public void onFinish() {
                    IS_WRITING = false;
                    if (asyncListener != null) {
                        asyncListener.onFinish();
                    }
                }

                @Override
                public void onResult(Boolean succeed, Http.Response response) {
                    IS_WRITING = false;
                    if (asyncListener != null) {
                        asyncListener.onResult(succeed, response);
                    }
                }
            };

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // A null body from a non-2xx reply throws here. The catch then reports
                        // onFinish and onResult(false, null), so listeners must accept a null
                        // response.
                        String json = response.body().string();
                        Http.Response JResponse = new Http.Response(json);
                        if (listener != null) {
                            listener.onFinish();
                            // The succeed flag comes from the parsed JSON, not from the HTTP
                            // status.
                            listener.onResult(JResponse.success(), JResponse);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFinish();
                            listener.onResult(false, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // On a network failure the error text is wrapped as the response and shown in
                    // a toast before the listener hears false.
                    Http.Response JResponse = new Http.Response(t.getMessage());
                    Toast.makeText(context, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onFinish();
                        listener.onResult(false, JResponse);
                    }
                }
            });
            // onStart fires after enqueue, so IS_WRITING becomes true only from this point.
            listener.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value as a string, or an empty string when the key is missing, after logging the
     * exception.
     */
    private static String getJString(JSONObject data, String key) {
        try {
            return data.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the value as an int, or 0 when the key is missing or not numeric.
     */
    private static int getJInt(JSONObject data, String key) {
        try {
            return data.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
