/*
 * Builds the Retrofit client used by Reader and Writer. The base URL goes through Http.url, JSON
 * is converted with Gson, and connect, read and write time out after 10, 20 and 60 seconds.
 */
package com.fendaria.johnnysapp.store.online;

import com.fendaria.johnnysapp.store.utils.Http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitApiClass {

    public static Retrofit get() {
        return new Retrofit.Builder()
                .baseUrl(Http.url("https://shop-api.example/app/"))
                .client(new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS).build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Each call builds a new OkHttpClient and Retrofit, so nothing is reused between requests.
     */
    public static API_Calls getApi() {
        return get().create(API_Calls.class);
    }
}
