/*
 * View callbacks for demo-key results, tagged with the request pid.
 */
package com.pelnovik.simboalphademo.interfaces.demoApi;

import com.pelnovik.simboalphademo.interfaces.BaseView;

public interface IDemoKeysView extends BaseView {
    void onSuccess(int pid, String prompt);

    void onError(int pid, String prompt);
}
