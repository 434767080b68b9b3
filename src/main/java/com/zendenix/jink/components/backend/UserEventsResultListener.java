/*
 * Parses the response body into a collection of GsonMeet, read from the reply's data member on the
 * background thread.
 */
package com.zendenix.jink.components.backend;

import com.google.gson.reflect.TypeToken;
import com.zendenix.jink.components.network.HttpError;
import com.zendenix.jink.components.network.Result;
import com.zendenix.jink.components.network.SimpleResultListener;
import com.zendenix.jink.model.gson.GsonMeet;
import com.squareup.okhttp.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public abstract class UserEventsResultListener extends SimpleResultListener<Collection<GsonMeet>> {

    public UserEventsResultListener() {
        super();
    }

    public UserEventsResultListener(HttpError error) {
        super(error);
    }

    @Override
    public Collection<GsonMeet> onResultInBackground(Result result) throws Exception {
        Collection<GsonMeet> r;

        try {
            Response resp = (Response) result.getResult();
            JinkResponse jinkResp = new JinkResponse(resp.body().string());
            // The anonymous TypeToken subclass keeps the generic element type, which a plain class
            // literal would lose.
            Type type = new TypeToken<Collection<GsonMeet>>() {}.getType();
            r = jinkResp.getData(type);
        } catch (Exception e) {
            r = new ArrayList<GsonMeet>();
        }

        return r;
    }
}
