/*
 * Presenter contract whose detachView releases the attached view.
 */
package com.pelnovik.simboalphademo.interfaces;

public interface BasePresenter<V extends BaseView> {
    void detachView();
}
