package com.zendenix.jink.components.network;

import com.zendenix.jink.components.backend.JinkClientException;

/**
 * Results callback to UI
 * @param <T>
 */
public interface OnResultListener<T> {


    /**
     * What you want to do in background
     */
    public T onResultInBackground(Result result)throws Exception;

    /**
     * The response was not successful
     */
    public void onFailure(Result result);

    /**
     * The result from onResultInBackground, on the UI thread
     */
    public void onResult(T object);

    /**
     * The JinkClientException http timeout
     */
    public void onTimeout(JinkClientException e);

    /**
     * Other JinkClientException Exceptions,connection trouble ect.
     */
    public void onError(JinkClientException e);


}
