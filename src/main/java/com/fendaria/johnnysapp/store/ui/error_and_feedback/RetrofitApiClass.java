/*
 * Builds a Retrofit client for API_Calls and runs the error and feedback requests asynchronously,
 * reporting progress through AsyncListener. Both request methods read the stored mobile number and
 * password from Pref, build the call and hand it to execute. execute fires onStart at once and,
 * when the call completes, onFinish followed by onResult. onResult is true only when a non-empty
 * body parses into an Http.Response whose success() is true.
 */
package com.fendaria.johnnysapp.store.ui.error_and_feedback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.fendaria.johnnysapp.store.utils.Http;
import com.fendaria.johnnysapp.store.utils.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitApiClass {

    /**
     * On completion both screens rely on onFinish coming before onResult, so the controls are
     * unlocked before the outcome is handled. If building the call throws, none of these callbacks
     * fire.
     */
    public interface AsyncListener {
        void onStart();

        void onFinish();

        void onResult(boolean result);
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call. The timeouts are 10 s to
     * connect, 20 s to read and 60 s to write, and responses go through a Gson converter.
     */
    public static Retrofit get() {
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(Http.url(API_Calls.BASE_URL))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static API_Calls getApi() {
        return get().create(API_Calls.class);
    }

    public static void errorReport(Context context, String error_str, final AsyncListener asyncListener) {
        try {
            // The mobile number stored by Pref is sent as the username field.
            Call<ResponseBody> call = getApi().error(Pref.getMobile(context), Pref.getPassword(context), error_str);

            execute(context, call, asyncListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void feedback(Context context, String feedback_str, ArrayList<Bundle> alAttachments, final AsyncListener asyncListener) {
        try {
            MultipartBody.Part[] attachments = null;

            if (alAttachments != null) {
                attachments = new MultipartBody.Part[alAttachments.size()];

                int i = 0;

                for (Bundle file_bundle : alAttachments) {
                    File file = new File(file_bundle.getString("FILE"));

                    RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), file);

                    attachments[i++] = MultipartBody.Part.createFormData("attachments", file.getName(), requestFile);
                }
            }

            Call<ResponseBody> call = getApi().feedback(
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), Pref.getMobile(context)),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), Pref.getPassword(context)),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), feedback_str),
                    attachments);

            execute(context, call, asyncListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls onStart synchronously, so the UI locks before enqueue returns. Retrofit on Android
     * delivers onResponse and onFailure on the main thread, which lets the listeners touch views
     * directly.
     */
    private static void execute(Context context, Call<ResponseBody> call, final AsyncListener asyncListener) {
        try {
            if (asyncListener != null)
                asyncListener.onStart();

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // A non-2xx status also reaches onResponse, but with a null body(), so it
                        // is treated like an empty reply and reported as false.
                        ResponseBody body = response.body();

                        String out = body == null ? "" : body.string();

                        if (!TextUtils.isEmpty(out) && asyncListener != null) {
                            Http.Response response_out = new Http.Response(out);

                            asyncListener.onFinish();

                            asyncListener.onResult(response_out.success());
                        } else if (asyncListener != null) {
                            // No usable body: release the UI and report failure
                            asyncListener.onFinish();

                            asyncListener.onResult(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A body that fails to read also releases the UI and reports failure
                        if (asyncListener != null) {
                            asyncListener.onFinish();

                            asyncListener.onResult(false);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network failures also show the exception message as a short toast; a null
                    // message appears as the text "null" because of the string concatenation.
                    Toast.makeText(context, "" + t.getMessage(), Toast.LENGTH_SHORT).show();

                    if (asyncListener != null) {
                        asyncListener.onFinish();

                        asyncListener.onResult(false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
