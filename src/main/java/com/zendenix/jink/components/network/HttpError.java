/*
 * Receives the three kinds of HTTP problem that SimpleResultListener forwards: request errors,
 * unsuccessful responses and timeouts.
 */
package com.zendenix.jink.components.network;

import com.zendenix.jink.components.backend.JinkClientException;

public interface HttpError {

    public void onRequestError(JinkClientException e);
    public void onResponseError(Result result);
    public void onTimeout(JinkClientException timeout);
}
