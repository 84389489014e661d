/*
 * Declares the two Retrofit endpoints used by the error and feedback screens. The first is a
 * form-encoded POST carrying the error text, and the second is a multipart POST carrying feedback
 * text plus attachment parts; both also send the stored username and password.
 */
package com.fendaria.johnnysapp.store.ui.error_and_feedback;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface API_Calls {
	String BASE_URL = "https://crm-backend.example/app/";

	@FormUrlEncoded
	@POST("crm/api/main.html?xhr=yes&action=errors&sub_action=report")
	Call<ResponseBody> error(@Field("username") String username, @Field("password") String password, @Field("error_str") String error_str);

	@Multipart
	@POST("crm/api/main.html?xhr=yes&action=errors&sub_action=feedback")
	Call<ResponseBody> feedback(@Part("username") RequestBody username, @Part("password") RequestBody password, @Part("feedback_str") RequestBody feedback_str, @Part MultipartBody.Part[] attachments);

}
