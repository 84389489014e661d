/*
 * Declares the Retrofit endpoints of the store backend, each returning the raw ResponseBody for
 * the caller to parse. Every path is relative to store/mobile.html with xhr=yes plus fixed action
 * and task values, except downloadAudio, which fetches from assets/audios. Most calls also carry
 * the username, password, token, device_id and device_name query parameters. Retrofit merges those
 * with the fixed query string in the path.
 */
package com.fendaria.johnnysapp.store.online;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface API_Calls {

    /**
     * Ends in a slash, as Retrofit requires of a base URL, so that relative paths are appended
     * after service/.
     */
    String BASE_URL = "https://backend.example/service/";

    /**
     * Takes the credentials as parameters instead of reading stored ones, since the user enters
     * them at login time.
     */
    @GET("store/mobile.html?xhr=yes&action=customers&task=login")
    Call<ResponseBody> login(@Query("username") String username, @Query("password") String password,
                             @Query("token") String token, @Query("device_id") String device_id,
                             @Query("device_name") String device_name);

    @GET("store/mobile.html?xhr=yes&action=customers&task=register")
    Call<ResponseBody> register(@Query("name") String name, @Query("phone") String phone,
                                @Query("email") String email, @Query("password") String password,
                                @Query("token") String token, @Query("device_id") String device_id,
                                @Query("device_name") String device_name);

    /**
     * Sends only email and device details, with no password, to register a new push token.
     */
    @GET("store/mobile.html?xhr=yes&action=customers&task=update_fcm")
    Call<ResponseBody> updateFCM(@Query("email") String email,
                                 @Query("token") String token, @Query("device_id") String device_id,
                                 @Query("device_name") String device_name);

    /**
     * The current password is sent next to new_password so the server can check it.
     */
    @GET("store/mobile.html?xhr=yes&action=customers&task=change_pwd&utype=S")
    Call<ResponseBody> changePassword(@Query("new_password") String new_password,
                                      @Query("username") String username, @Query("password") String password,
                                      @Query("token") String token, @Query("device_id") String device_id,
                                      @Query("device_name") String device_name);

    @GET("store/mobile.html?xhr=yes&action=customers&task=update_profile&utype=S")
    Call<ResponseBody> updateProfile(@Query("name") String name, @Query("username") String username,
                                     @Query("password") String password, @Query("token") String token,
                                     @Query("device_id") String device_id, @Query("device_name") String device_name);

    /**
     * phone_number goes out under the query name "number".
     */
    @GET("store/mobile.html?xhr=yes&action=orders&task=refer")
    Call<ResponseBody> refer(@Query("number") String phone_number, @Query("name") String name, @Query("username") String username, @Query("password") String password,
                             @Query("token") String token, @Query("device_id") String device_id,
                             @Query("device_name") String device_name);

    @GET("store/mobile.html?xhr=yes&action=orders&task=get_active_orders")
    Call<ResponseBody> read(@Query("username") String username, @Query("password") String password,
                            @Query("token") String token, @Query("device_id") String device_id,
                            @Query("device_name") String device_name);

    /**
     * The caller chooses task. Retrofit leaves out a null Integer query value, so orderId or stage
     * can be left unset.
     */
    @GET("store/mobile.html?xhr=yes&action=orders")
    Call<ResponseBody> orderStatus(@Query("task") String task, @Query("order_id") Integer orderId,
                                   @Query("stage") Integer stage, @Query("username") String username, @Query("password") String password,
                                   @Query("token") String token, @Query("device_id") String device_id,
                                   @Query("device_name") String device_name);

    @GET("store/mobile.html?xhr=yes&action=orders&utype=S")
    Call<ResponseBody> updateMessage(@Query("task") String task, @Query("msg_id") String msg_id, @Query("username") String username, @Query("password") String password,
                                     @Query("token") String token, @Query("device_id") String device_id,
                                     @Query("device_name") String device_name);

    /**
     * Form-encoded POST: the FieldMap entries go in the body, while order_id and the credentials
     * stay in the query string. Retrofit rejects a map holding null keys or values.
     */
    @FormUrlEncoded
    @POST("store/mobile.html?xhr=yes&action=orders&task=order_update")
    Call<ResponseBody> updateOrder(@Query("order_id") Integer orderId, @FieldMap Map<String, String> map, @Query("username") String username, @Query("password") String password,
                                   @Query("token") String token, @Query("device_id") String device_id,
                                   @Query("device_name") String device_name);

    /**
     * Multipart POST where each RequestBody becomes a named part. attach carries its own part name
     * and file name, and Retrofit skips a part whose value is null.
     */
    @Multipart
    @POST("store/mobile.html?xhr=yes&action=orders&task=send_message&utype=S")
    Call<ResponseBody> sendMessage(@Part("order_id") RequestBody order_id, @Part("message_text") RequestBody message_text,
                                   @Part("msg_ref") RequestBody msg_ref, @Part("msg_ref_src") RequestBody msg_ref_src, @Part MultipartBody.Part attach, @Part("username") RequestBody username,
                                   @Part("password") RequestBody password, @Part("token") RequestBody token,
                                   @Part("device_id") RequestBody device_id, @Part("device_name") RequestBody device_name);

    @GET("store/mobile.html?xhr=yes&action=orders&task=update_upi")
    Call<ResponseBody> updatePayment(@Query("upi_id") String upi_id, @Query("upi_uri") String upi_uri, @Query("username") String username,
                                     @Query("password") String password,
                                     @Query("token") String token, @Query("device_id") String device_id,
                                     @Query("device_name") String device_name);

    @Streaming
    @GET("assets/audios/{filename}")
    Call<ResponseBody> downloadAudio(@Path("filename") String filename);
}
