/*
 * View contract for toasts, a progress indicator and a connectivity check.
 */
package com.pelnovik.simboalphademo.interfaces;

public interface BaseView {
    void showToastMessage(String message);

    void showProgress();

    void hideProgress();

    boolean checkNetworkStatus();
}
