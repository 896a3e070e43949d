/*
 * Presenter contract for submitting the four demo-key contact fields.
 */
package com.pelnovik.simboalphademo.interfaces.demoApi;

import com.pelnovik.simboalphademo.interfaces.BasePresenter;

public interface IDemoKeysPresenter extends BasePresenter {

    void getDemoKeys(String name, String organisationName, String email, String mobile);
}
