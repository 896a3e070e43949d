/*
 * Sends a demo-key contact request and turns the reply into view callbacks. getDemoKeys shows
 * progress and passes a fresh call to AsyncInteractor with TAG_ID_DEMO_KEY and itself as listener.
 * The interactor later calls onRequestCompletion or onRequestCompletionError, which hide progress
 * and report through onSuccess or onError.
 */
package com.pelnovik.simboalphademo.interfaces.demoApi;

import android.content.Context;

import com.pelnovik.simboalphademo.async.ApiClient;
import com.pelnovik.simboalphademo.async.AsyncInteractor;
import com.pelnovik.simboalphademo.async.OnRequestListener;
import com.pelnovik.simboalphademo.utils.AppConstants;
import com.pelnovik.simboalphademo.utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Owns request pid 10. Results with any other pid, or after detachView, are ignored.
 */
public class DemoKeysPresenterImpl implements IDemoKeysPresenter, OnRequestListener {
    Context context;
    IDemoKeysView demoKeysView;
    AsyncInteractor asyncInteractor;

    public DemoKeysPresenterImpl(Context context, IDemoKeysView demoKeysView) {
        this.context = context;
        this.demoKeysView = demoKeysView;
        asyncInteractor = new AsyncInteractor();
    }

    @Override
    public void getDemoKeys(String name, String organisationName, String email, String mobile) {
        demoKeysView.showProgress();
        asyncInteractor.validateCredentialsAsyncJsonRequest(
                context, this, AppConstants.ApiIds.TAG_ID_DEMO_KEY,
                ApiClient.getInstance().getApiInterface("https://www.demo-service.example/").getDemoApiKeys(name, organisationName, email, mobile));
    }

    @Override
    public void onRequestCompletion(int pid, ResponseBody response) {
        if (pid == AppConstants.ApiIds.TAG_ID_DEMO_KEY && demoKeysView != null) {
            demoKeysView.hideProgress();
            try {
                // string() consumes the body, so it can be read only once; a null body throws and
                // lands in the catch below.
                String responseString = response.string();
                Utils.showLog("response--->  ", responseString);
                JSONObject responseObject = new JSONObject(responseString);
                // The reply must be JSON with a success key; only its text form "true" counts, so
                // boolean true or the string "true" both pass, while a missing key throws and
                // yields the generic error.
                String success = responseObject.get("success").toString();
                if (success.equals("true")) {
                    demoKeysView.onSuccess(pid, "Team will contact you shortly.");
                } else {
                    demoKeysView.onError(pid, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                demoKeysView.onError(pid, "Something went wrong. Please try after some time.");
            }
        }
    }

    @Override
    public void onRequestCompletionError(int pid, String errorMessage) {
        // The interactor's message is dropped; the view always gets the same generic text.
        if (pid == AppConstants.ApiIds.TAG_ID_DEMO_KEY && demoKeysView != null) {
            demoKeysView.hideProgress();
            demoKeysView.onError(pid, "Something went wrong. Please try after some time.");
        }
    }

    @Override
    public void detachView() {
        demoKeysView = null;
        asyncInteractor = null;
    }
}
