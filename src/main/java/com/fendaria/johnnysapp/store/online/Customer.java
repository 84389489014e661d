/*
 * Runs the customer account calls of API_Calls asynchronously and hands back each reply as a
 * JSONObject. Each public method builds a Retrofit call, adds device details from Http, and passes
 * the call to execute. Methods acting on the signed-in user also add the mobile number and
 * password stored in Pref. execute enqueues the call and reports exactly one result per enqueued
 * call, which is null when the call fails, the body is empty, or the JSON cannot be parsed. If
 * building the call throws, the exception is printed and onResult is never called.
 */
package com.fendaria.johnnysapp.store.online;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.fendaria.johnnysapp.store.utils.Http;
import com.fendaria.johnnysapp.store.utils.Pref;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Customer {

    public static void updateFCM(final Context context, String token, final OnJSONResult onResult) {
        try {
            // Sends the stored mobile number in the email parameter, together with the token
            // passed in.
            Call<ResponseBody> call = RetrofitApiClass.getApi().updateFCM(Pref.getMobile(context), Http.getFCMToken(token), Http.getDeviceID(context), Http.getDeviceName());
            execute(context, call, onResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void login(final Context context, String mobile, String password, final OnJSONResult onResult) {
        try {
            // Uses the mobile number and password supplied by the caller, not stored ones.
            Call<ResponseBody> call = RetrofitApiClass.getApi().login(mobile, password, Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            execute(context, call, onResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void register(final Context context, String name, String phone, String email, String password, final OnJSONResult onResult) {
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().register(name, phone, email, password, Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            execute(context, call, onResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void update(final Context context, String name, final OnJSONResult onResult) {
        try {
            // The stored mobile number is passed as username.
            Call<ResponseBody> call = RetrofitApiClass.getApi().updateProfile(name, Pref.getMobile(context), Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            execute(context, call, onResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void changePassword(final Context context, String new_password, final OnJSONResult onResult) {
        try {
            Call<ResponseBody> call = RetrofitApiClass.getApi().changePassword(new_password, Pref.getMobile(context), Pref.getPassword(context), Http.getFCMToken(), Http.getDeviceID(context), Http.getDeviceName());
            execute(context, call, onResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void execute(final Context context, Call<ResponseBody> call, final OnJSONResult onResult) {
        try {
            // On Android, Retrofit delivers these callbacks on the main thread, which the Toast in
            // onFailure relies on.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // Retrofit gives a null body for non-2xx responses, so those end up as a
                        // null result.
                        ResponseBody body = response.body();
                        // string() reads the whole body once and closes it.
                        String res = body == null ? null : body.string();
                        if (!TextUtils.isEmpty(res)) {
                            if (onResult != null) {
                                JSONObject obj = null;
                                try {
                                    // Text that is not a valid JSON object leaves obj null. The
                                    // listener is still called, with null.
                                    obj = new JSONObject(res);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                onResult.onResult(obj);
                            }
                        } else if (onResult != null) {
                            onResult.onResult(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Shows the transport error to the user before reporting null.
                    Toast.makeText(context, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    if (onResult != null) {
                        onResult.onResult(null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnJSONResult {
        void onResult(JSONObject result);
    }

}
