/*
 * Turns a finished HTTP result into a JinkResponse on the background thread by parsing the body as
 * JSON.
 */
package com.zendenix.jink.components.backend;

import com.zendenix.jink.components.network.HttpError;
import com.zendenix.jink.components.network.Result;
import com.zendenix.jink.components.network.SimpleResultListener;
import com.squareup.okhttp.Response;

public abstract class BackendResultListener extends SimpleResultListener<JinkResponse> {

    public BackendResultListener() {
        super();
    }

    public BackendResultListener(HttpError error) {
        super(error);
    }

    @Override
    public JinkResponse onResultInBackground(Result result) throws Exception {
        JinkResponse r;

        try {
            Response resp = (Response) result.getResult();
            r = new JinkResponse(resp.body().string());

        } catch (Exception e) {
            r = new JinkResponse();
        }

        return r;
    }
}
