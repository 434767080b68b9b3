/*
 * Declares a blocking HTTP client abstraction. Each of its five verb methods takes a URL, a
 * parameter map and a header map, returns a response of type T, and fails with FeederException.
 * The int constants name the verbs so that an implementation can switch on them when it sets up a
 * request.
 */
package com.zendenix.jink.components.network;

import java.util.Map;

/**
 * Http wrapper,to support different http api
 * 可擴充的 http api 封裝
 * @param <T> chain return type
 */
public interface Feeder<T> {
    //定義常用的 Method
    public static final int POST = 0;
    public static final int GET = 1;
    public static final int PUT = 2;
    public static final int PATCH = 3;
    public static final int DELETE = 4;

    public T post(String url,Map<String, Object> params, Map<String, String> headers) throws FeederException;
    public T get(String url, Map<String, Object> params,Map<String, String> headers) throws FeederException;
    public T put(String url,Map<String, Object> params, Map<String, String> headers) throws FeederException;
    public T patch(String url,Map<String, Object> params,Map<String, String> headers) throws FeederException;
    public T delete(String url,Map<String, Object> params,Map<String, String> headers) throws FeederException;

    public void basicAuth(String username,String password);
    public void cancel() throws FeederException;
}
