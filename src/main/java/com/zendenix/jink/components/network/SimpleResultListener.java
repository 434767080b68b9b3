/*
 * Supplies the error half of OnResultListener by forwarding onFailure, onError and onTimeout to an
 * optional HttpError. Subclasses implement only onResultInBackground and onResult. Without an
 * HttpError, all three error calls do nothing.
 */
package com.zendenix.jink.components.network;

import com.zendenix.jink.components.backend.JinkClientException;

public abstract class SimpleResultListener<T> implements OnResultListener<T> {

    private HttpError mHttpError;

    public SimpleResultListener(){

    }

    public SimpleResultListener(HttpError httpError){
        mHttpError = httpError;
    }

    @Override
    public void onFailure(Result result) {

        if(mHttpError != null){
            mHttpError.onResponseError(result);
        }

    }

    @Override
    public void onError(JinkClientException e) {

        if(mHttpError != null){
            mHttpError.onRequestError(e);
        }
    }

    @Override
    public void onTimeout(JinkClientException e) {

        if(mHttpError != null){
            mHttpError.onTimeout(e);
        }
    }


}
