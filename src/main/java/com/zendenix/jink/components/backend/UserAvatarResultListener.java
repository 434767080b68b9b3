/*
 * Reads the whole response body as raw bytes on the background thread and hands them on as the
 * listener's result.
 */
package com.zendenix.jink.components.backend;

import com.zendenix.jink.components.network.HttpError;
import com.zendenix.jink.components.network.Result;
import com.zendenix.jink.components.network.SimpleResultListener;
import com.squareup.okhttp.Response;

public abstract class UserAvatarResultListener extends SimpleResultListener<byte[]> {

    public UserAvatarResultListener() {
        super();
    }

    public UserAvatarResultListener(HttpError error) {
        super(error);
    }

    @Override
    public byte[] onResultInBackground(Result result) throws Exception {
        byte[] r = null;

        try {
            Response resp = (Response) result.getResult();
            r = resp.body().bytes();

        } catch (Exception e) {
        }

        return r;
    }
}
