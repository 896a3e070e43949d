/*
 * Runs a prepared Retrofit call after a fixed pause and turns its outcome into listener callbacks
 * tagged with the caller's pid. validateCredentialsAsyncJsonRequest posts a runnable that later
 * calls retrofitJsonServerCall, which builds a callback and hands it with the call to
 * AppController for enqueueing. A 200 or 201 delivers the body through onRequestCompletion, and
 * other codes and transport failures become onRequestCompletionError with readable text.
 */
package com.pelnovik.simboalphademo.async;

import android.content.Context;
import android.os.Handler;

import com.pelnovik.simboalphademo.AppController;
import com.pelnovik.simboalphademo.utils.NetworkStatus;
import com.pelnovik.simboalphademo.utils.Utils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class AsyncInteractor implements IAsyncInteractor {

    @Override
    public void validateCredentialsAsyncJsonRequest(final Context context, final OnRequestListener listener, final int pid, final Call<ResponseBody> responseBodyCall) {
        // The no-argument Handler binds to the calling thread's looper, so the call is enqueued
        // there 2000 ms later; the Call object already exists during the wait.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                retrofitJsonServerCall(context, pid, listener, responseBodyCall);
            }
        }, 2000);
    }

    public void retrofitJsonServerCall(final Context context, final int pid, final OnRequestListener listener, final Call<ResponseBody> call) {

        CustomCallBack callback = new CustomCallBack() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only 200 and 201 count as success; 204 or any other 2xx goes to
                // serverErrorResponseHandling.
                if (response.code() == 200 || response.code() == 201) {
                    try {
                        Utils.showLog("responseJson----> ", response.message());
                        // The body can be null; if the listener throws here, it is then also sent
                        // onRequestCompletionError with the HTTP reason phrase.
                        listener.onRequestCompletion(pid, response.body());

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Utils.showLog("responseJsonError----> ", response.message());
                        listener.onRequestCompletionError(pid, response.message());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showLog("responseJsonError----> ", response.message());
                        listener.onRequestCompletionError(pid, response.message());
                    }
                } else {
                    serverErrorResponseHandling(response.code(), response.message());
                }
            }

            @Override
            public void serverErrorResponseHandling(int code, String message) {
                // A 500 gets a fixed server-down text; any other code, e.g. 404, passes on
                // response.message(), the HTTP reason phrase.
                if (code == 500) {
                    listener.onRequestCompletionError(pid, "Server is down. Please wait!");
                } else {
                    listener.onRequestCompletionError(pid, message);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                try {
                    t.printStackTrace();
                    // If checkNetworkStatus returns true the user is told to retry later,
                    // otherwise to connect to the internet.
                    if (NetworkStatus.checkNetworkStatus(context)) {
                        Utils.showLog("responseJsonError----> ", "Please try after some time.");
                        listener.onRequestCompletionError(pid, "Please try after some time.");
                    } else {
                        Utils.showLog("responseJsonError----> ", "Please connect to the internet.");
                        listener.onRequestCompletionError(pid, "Please connect to the internet.");
                    }
                } catch (Exception e) {
                    // If reporting the failure throws, the same check and messages are tried once
                    // more.
                    e.printStackTrace();
                    if (NetworkStatus.checkNetworkStatus(context)) {
                        Utils.showLog("responseJsonError----> ", "Please try after some time.");
                        listener.onRequestCompletionError(pid, "Please try after some time.");
                    } else {
                        Utils.showLog("responseJsonError----> ", "Please connect to the internet.");
                        listener.onRequestCompletionError(pid, "Please connect to the internet.");
                    }
                }
            }
        };
        AppController.getInstance().enqueueRequest(call, callback);
    }
}
