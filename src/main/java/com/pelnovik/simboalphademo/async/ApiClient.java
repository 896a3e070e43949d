package com.pelnovik.simboalphademo.async;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;

/**
 * Builds the Retrofit ApiInterface for a base URL. Callbacks are delivered on the main looper.
 */
public class ApiClient {
    private static ApiClient mInstance;

    public static synchronized ApiClient getInstance() {
        if (mInstance == null) {
            mInstance = new ApiClient();
        }
        return mInstance;
    }

    public ApiInterface getApiInterface(String baseUrl) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(mainHandler::post)
                .build();
        return retrofit.create(ApiInterface.class);
    }
}
