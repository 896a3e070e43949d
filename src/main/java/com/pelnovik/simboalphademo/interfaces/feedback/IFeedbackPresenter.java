/*
 * Presenter contract for sending a name and feedback text.
 */
package com.pelnovik.simboalphademo.interfaces.feedback;

import com.pelnovik.simboalphademo.interfaces.BasePresenter;

public interface IFeedbackPresenter extends BasePresenter {

    void sendFeedback(String name, String feedback);
}
