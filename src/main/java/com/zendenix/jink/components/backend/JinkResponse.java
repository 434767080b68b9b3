/*
 * Holds a backend reply both as a JSON object and as a GsonResult parsed from it. Status, error
 * and type come from the GsonResult, while each getData call re-reads the raw data member as a
 * string, a class or a generic type.
 */
package com.zendenix.jink.components.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendenix.jink.model.gson.GsonError;
import com.zendenix.jink.model.gson.GsonResult;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class JinkResponse {

    private Gson mGson;
    private JSONObject mJson;
    private GsonResult mResult;

    public JinkResponse(String stringResp) throws JSONException {
        mGson = new GsonBuilder().create();
        mJson = new JSONObject(stringResp);
        mResult = mGson.fromJson(mJson.toString(), GsonResult.class);
    }

    /**
     * Builds the failure reply: status false, error code -1 with empty name and message, and empty
     * data. mGson is not set here, so the typed getData calls return null, while getData() returns
     * an empty string.
     */
    public JinkResponse() {
        JSONObject o = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            o.put("status", false);
            o.put("type", "data");

            err.put("name", "");
            err.put("message", "");
            err.put("code", -1);

            o.put("error", err);
            o.put("data", "");

            mJson = o;
            mResult = new Gson().fromJson(mJson.toString(), GsonResult.class);
        } catch (JSONException e) {
        }
    }

    public boolean isSuccess() {
        return mResult.getStatus();
    }

    public GsonError getError() {
        return mResult.getError();
    }

    public String getType() {
        return mResult.getType();
    }

    /**
     * Returns null when data is missing, cannot be converted, or any other exception occurs.
     */
    public <T> T getData(Class<T> classOfT) {
        T obj = null;
        try {
            obj = mGson.fromJson(mJson.get("data").toString(), classOfT);
        } catch (Exception e) {
        }
        return obj;
    }

    public String getData() {
        String d = null;
        try {
            d = mJson.get("data").toString();
        } catch (Exception e) {
        }
        return d;
    }

    public <T> T getData(Type typeOfT) {
        T obj = null;
        try {
            obj = mGson.fromJson(mJson.get("data").toString(), typeOfT);
        } catch (Exception e) {
        }
        return obj;
    }
}
