/*
 * Parses a network result into a GsonUser in the background, as UserResultCallback does, but
 * returns the raw GsonUser to SimpleResultListener and leaves handling it to subclasses. The
 * second constructor forwards an HttpError to the superclass.
 */
package com.zendenix.jink.components.backend;

import com.zendenix.jink.components.network.HttpError;
import com.zendenix.jink.components.network.Result;
import com.zendenix.jink.components.network.SimpleResultListener;
import com.zendenix.jink.model.gson.GsonUser;
import com.squareup.okhttp.Response;

public abstract class UserResultListener extends SimpleResultListener<GsonUser> {

    public UserResultListener() {

    }
    public UserResultListener(HttpError httpError) {
        super(httpError);
    }

    @Override
    public GsonUser onResultInBackground(Result result) throws Exception {
        GsonUser gsonUser = null;
        // Errors while reading or parsing the body are swallowed, so subclasses receive null
        // instead of an exception.
        try {
            Response response = (Response) result.getResult();
            JinkResponse jinkResponse = new JinkResponse(response.body().string());
            gsonUser = jinkResponse.getData(GsonUser.class);
        } catch (Exception e) {
            // do nothing
        }

        return gsonUser;
    }
}
