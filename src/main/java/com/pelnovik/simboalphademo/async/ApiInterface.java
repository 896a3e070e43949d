/*
 * Retrofit declarations for two form-encoded POST endpoints; each returns an unexecuted Call whose
 * raw body the caller parses itself.
 */
package com.pelnovik.simboalphademo.async;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiInterface {

    @FormUrlEncoded
    @POST("contact_pelnovik.php")
    Call<ResponseBody> getDemoApiKeys(
            @Field("name") String name,
            @Field("organisationName") String organisationName,
            @Field("email") String email,
            @Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("feedback.php")
    Call<ResponseBody> sendFeedback(
            @Field("name") String name,
            @Field("splnote") String note);


}
