/*
 * Receives a request's body or error text, tagged with its starting pid.
 */
package com.pelnovik.simboalphademo.async;

import okhttp3.ResponseBody;

public interface OnRequestListener {
    void onRequestCompletion(int pid, ResponseBody response);

    void onRequestCompletionError(int pid, String errorMessage);
}
