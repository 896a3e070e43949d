/*
 * View callbacks for feedback results, tagged with the request pid.
 */
package com.pelnovik.simboalphademo.interfaces.feedback;

import com.pelnovik.simboalphademo.interfaces.BaseView;

public interface IFeedbackView extends BaseView {
    void onSuccess(int pid, String prompt);

    void onError(int pid, String prompt);
}
