/*
 * Contract for running a prepared call and reporting its result under a caller-chosen pid.
 */
package com.pelnovik.simboalphademo.async;

import android.content.Context;

import okhttp3.ResponseBody;

import retrofit2.Call;

public interface IAsyncInteractor {
    void validateCredentialsAsyncJsonRequest(Context context, OnRequestListener listener, int pid, Call<ResponseBody> responseBodyCall);
}
