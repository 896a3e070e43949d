package com.pelnovik.simboalphademo;

import android.app.Application;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * The app's Application, named in the manifest. Requests of the presenters are enqueued here.
 */
public class AppController extends Application {
    private static AppController mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public void enqueueRequest(Call<ResponseBody> call, Callback<ResponseBody> callback) {
        call.enqueue(callback);
    }
}
