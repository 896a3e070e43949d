/*
 * Retrofit callback for raw bodies plus a hook for non-success HTTP status codes.
 */
package com.pelnovik.simboalphademo.async;

import okhttp3.ResponseBody;

import retrofit2.Callback;

public interface CustomCallBack extends Callback<ResponseBody> {
    void serverErrorResponseHandling(int code, String message);
}
