/*
 * Submits a name and feedback text and reports the outcome to a view. sendFeedback shows progress
 * and hands a new call to AsyncInteractor under TAG_ID_FEEDBACK with this presenter as listener.
 * After the interactor's delay and the network round trip, one of the two listener methods hides
 * progress and calls onSuccess or onError.
 */
package com.pelnovik.simboalphademo.interfaces.feedback;

import android.content.Context;

import com.pelnovik.simboalphademo.async.ApiClient;
import com.pelnovik.simboalphademo.async.AsyncInteractor;
import com.pelnovik.simboalphademo.async.OnRequestListener;
import com.pelnovik.simboalphademo.utils.AppConstants;
import com.pelnovik.simboalphademo.utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Owns request pid 20. Results with any other pid, or after detachView, are ignored.
 */
public class FeedbackPresenterImpl implements IFeedbackPresenter, OnRequestListener {
    Context context;
    IFeedbackView feedbackView;
    AsyncInteractor asyncInteractor;

    public FeedbackPresenterImpl(Context context, IFeedbackView feedbackView) {
        this.context = context;
        this.feedbackView = feedbackView;
        asyncInteractor = new AsyncInteractor();
    }

    @Override
    public void sendFeedback(String name, String feedback) {
        // Precondition: detachView has not run yet, because feedbackView is dereferenced directly.
        feedbackView.showProgress();

        asyncInteractor.validateCredentialsAsyncJsonRequest(
                context, this, AppConstants.ApiIds.TAG_ID_FEEDBACK,
                ApiClient.getInstance().getApiInterface("https://www.demo-service.example/").sendFeedback(name, feedback));
    }

    @Override
    public void onRequestCompletion(int pid, ResponseBody response) {
        if (pid == AppConstants.ApiIds.TAG_ID_FEEDBACK && feedbackView != null) {
            feedbackView.hideProgress();
            try {
                // The body is consumed by string(); a null body throws and is caught below as the
                // generic error.
                String responseString = response.string();
                Utils.showLog("response--->  ", responseString);

                JSONObject responseObject = new JSONObject(responseString);
                // get throws when success is absent; the value is compared as text, so boolean
                // true and "true" are both success and anything else goes to onError with an empty
                // prompt.
                String success = responseObject.get("success").toString();
                if (success.equals("true")) {
                    feedbackView.onSuccess(pid, "FeedBack sent!!");
                } else {
                    feedbackView.onError(pid, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                feedbackView.onError(pid, "Something went wrong. Please try after some time.");
            }
        }
    }

    @Override
    public void onRequestCompletionError(int pid, String errorMessage) {
        if (pid == AppConstants.ApiIds.TAG_ID_FEEDBACK && feedbackView != null) {
            feedbackView.hideProgress();
            // errorMessage is ignored here; a 500, a non-2xx status and an offline failure all
            // reach the view as the same text.
            feedbackView.onError(pid, "Something went wrong. Please try after some time.");
        }
    }

    @Override
    public void detachView() {
        feedbackView = null;
        asyncInteractor = null;
    }
}
