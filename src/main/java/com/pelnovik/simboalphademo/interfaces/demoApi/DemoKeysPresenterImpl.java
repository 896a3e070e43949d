package com.pelnovik.simboalphademo.interfaces.demoApi;

import android.content.Context;

import com.pelnovik.simboalphademo.async.ApiClient;
import com.pelnovik.simboalphademo.async.AsyncInteractor;
import com.pelnovik.simboalphademo.async.OnRequestListener;
import com.pelnovik.simboalphademo.utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Owns request pid 10. Results with any other pid, or after detachView, are ignored.
 */
public class DemoKeysPresenterImpl implements IDemoKeysPresenter, OnRequestListener {
    Context context;
    IDemoKeysView IDemoKeysView;
    AsyncInteractor asyncInteractor;

    public DemoKeysPresenterImpl(Context context, IDemoKeysView IDemoKeysView) {
        this.context = context;
        this.IDemoKeysView = IDemoKeysView;
        asyncInteractor = new AsyncInteractor();
    }

    @Override
    public void getDemoKeys(String name, String organisationName, String email, String mobile) {
        IDemoKeysView.showProgress();
        // The request is sent after a 2000 ms delay, so progress stays visible at least that long.
        asyncInteractor.validateCredentialsAsyncJsonRequest(
                context, this, 10,
                ApiClient.getInstance().getApiInterface("https://www.demo-service.example/").getDemoApiKeys(name, organisationName, email, mobile));
    }

    @Override
    public void onRequestCompletion(int pid, ResponseBody response) {
        if (pid == 10 && IDemoKeysView != null) {
            IDemoKeysView.hideProgress();
            try {
                // The body can be read only once. A null body throws, which is caught below as the
                // generic error.
                String responseString = response.string();
                Utils.showLog("response--->  ", responseString);
                JSONObject responseObject = new JSONObject(responseString);
                // The value is compared as text, so both boolean true and the string "true" count
                // as success. A missing "success" key throws and is reported as the generic error.
                String success = responseObject.get("success").toString();
                if (success.equals("true")) {
                    IDemoKeysView.onSuccess(pid, "Team will contact you shortly.");
                } else {
                    // Any other value is reported with an empty prompt.
                    IDemoKeysView.onError(pid, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                IDemoKeysView.onError(pid, "Something went wrong. Please try after some time.");
            }
        }
    }

    @Override
    public void onRequestCompletionError(int pid, String errorMessage) {
        if (pid == 10 && IDemoKeysView != null) {
            IDemoKeysView.hideProgress();
            // The interactor's message is dropped, so the user always sees the same text.
            IDemoKeysView.onError(pid, "Something went wrong. Please try after some time.");
        }
    }

    @Override
    public void detachView() {
        IDemoKeysView = null;
        asyncInteractor = null;
    }
}
