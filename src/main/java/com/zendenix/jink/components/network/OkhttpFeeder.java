/*
 * Implements Feeder on top of one OkHttpClient, with a blocking overload and a Callback overload
 * for POST, GET, PUT and PATCH. Each call builds a Request.Builder from the URL plus the default
 * and per-call headers. GET turns params into query-string entries; the other verbs turn them into
 * a multipart form body. Everything then goes to send, which sets the verb and either executes the
 * call or enqueues it. The client's timeouts, its authenticator and the default headers are shared
 * by all later requests from the instance, so setOptions, basicAuth and setHeaders affect only
 * calls made after them.
 */
package com.zendenix.jink.components.network;

import android.net.Uri;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Http wrapper,to use okhttp
 */
public class OkhttpFeeder implements Feeder<Response>{

    /**
     * Timeouts in seconds that the constructor applies; Options starts from the same three values.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT_SECOND = 15;
    public static final int DEFAULT_WRITE_TIMEOUT_SECOND = 30;
    public static final int DEFAULT_READ_TIMEOUT_SECOND = 30;

    /**
     * Longer write and read limits, six times the 30-second defaults; the connect limit stays at
     * 15. Pass them through Options and setOptions to use them.
     */
    public static final int LONG_CONNECT_TIMEOUT_SECOND = 15;
    public static final int LONG_WRITE_TIMEOUT_SECOND = 180;
    public static final int LONG_READ_TIMEOUT_SECOND = 180;

    /**
     * Multipart media types: File and byte[] values are sent as PNG, and every other value as
     * plain text.
     */
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");

    /**
     * One client per feeder, so the timeouts and authenticator set on it apply to every request
     * this instance sends.
     */
    protected final OkHttpClient mClient = new OkHttpClient();

    /**
     * Default headers placed on each request before the per-call headers are added; null means
     * none.
     */
    private Headers mHeaders;

    /**
     * Every request carries these two headers unless setHeaders replaces them later.
     */
    public OkhttpFeeder(){
        this(Headers.of(
                "Content-Type",
                "application/x-www-form-urlencoded",
                "Accept",
                "*/*"));
    }

    public OkhttpFeeder(Headers defaultHeaders){

        // The client starts at 15 s to connect, 30 s to write and 30 s to read.
        mClient.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_SECOND, TimeUnit.SECONDS);
        mClient.setWriteTimeout(DEFAULT_WRITE_TIMEOUT_SECOND, TimeUnit.SECONDS);
        mClient.setReadTimeout(DEFAULT_READ_TIMEOUT_SECOND,TimeUnit.SECONDS);

        mHeaders = defaultHeaders;
    }

    /**
     * The body is multipart form data built from params, or empty when there are no params.
     */
    @Override
    public Response post(String url, Map<String, Object> params, Map<String, String> headers)throws FeederException {

        // Parts are built even when params is empty, but buildBody then ignores them and sends an
        // empty body.
        MultipartBuilder multipartBuilder = getMultipartBuilder(params);

        Request.Builder reqBuilder = getRequestBuilder(url,headers);

        return send(buildBody(multipartBuilder, params), reqBuilder,POST);
    }

    /**
     * Returns at once; the outcome reaches callback on okhttp's own thread, for example through
     * one made by OkhttpBase.getDefaultOkHttpCallback.
     */
    public void post(String url, Map<String, Object> params, Map<String, String> headers,Callback callback) {

        MultipartBuilder multipartBuilder = getMultipartBuilder(params);

        Request.Builder reqBuilder = getRequestBuilder(url,headers);

        send(buildBody(multipartBuilder, params), reqBuilder, POST,callback);

    }

    @Override
    public Response get(String url, Map<String, Object> params, Map<String, String> headers) throws FeederException{

        // GET sends no body, so params are moved into the query string.
        Request.Builder reqBuilder = getRequestBuilder(attachUrlParams(url, params),headers);

        // A null body and GET match no case in send, so the builder keeps its default verb, GET.
        return send(null, reqBuilder, GET);
    }

    public void get(String url, Map<String, Object> params, Map<String, String> headers,Callback callback) {

        Request.Builder reqBuilder = getRequestBuilder(attachUrlParams(url, params),headers);

        send(null, reqBuilder, GET, callback);
    }

    @Override
    public Response put(String url, Map<String, Object> params, Map<String, String> headers) throws FeederException{

        MultipartBuilder multipartBuilder = getMultipartBuilder(params);

        Request.Builder reqBuilder = getRequestBuilder(url,headers);

        return send(buildBody(multipartBuilder, params), reqBuilder, PUT);
    }

    public void put(String url, Map<String, Object> params, Map<String, String> headers,Callback callback) {

        MultipartBuilder multipartBuilder = getMultipartBuilder(params);

        Request.Builder reqBuilder = getRequestBuilder(url,headers);

        send(buildBody(multipartBuilder, params), reqBuilder, PUT, callback);
    }

    @Override
    public Response patch(String url, Map<String, Object> params, Map<String, String> headers) throws FeederException{

        MultipartBuilder multipartBuilder = getMultipartBuilder(params);

        Request.Builder reqBuilder = getRequestBuilder(url,headers);

        return send(buildBody(multipartBuilder, params), reqBuilder, PATCH);
    }

    public void patch(String url, Map<String, Object> params, Map<String, String> headers,Callback callback) {

        MultipartBuilder multipartBuilder = getMultipartBuilder(params);

        Request.Builder reqBuilder = getRequestBuilder(url,headers);

        send(buildBody(multipartBuilder, params), reqBuilder, PATCH, callback);

    }

    /**
     * Blocks the calling thread until the response arrives or the request fails.
     */
    public Response send(RequestBody requestBody, Request.Builder builder, int method) throws FeederException {


        try {
            // The method code picks the verb on the builder. GET, or any code not listed, adds
            // nothing, so the request stays a GET, which is Request.Builder's default.
            switch (method){
                case POST:
                    builder.post(requestBody);
                    break;
                case PUT:
                    builder.put(requestBody);
                    break;
                case PATCH:
                    builder.patch(requestBody);
                    break;
                case DELETE:
                    builder.delete();
                    break;
            }

            Request request = builder.build();
            Call call = mClient.newCall(request);

            Response response = call.execute();
            // On a status outside 2xx the body is closed before the throw, so the caller has
            // nothing to close. On success the caller owns the response and must consume or close
            // its body.
            if (!response.isSuccessful()){
                response.body().close();
                throw new FeederException("Unexpected code " + response);
            }

            return response;

        }catch (IOException ioe){
            // Every IOException, including a timeout, becomes a FeederException with this fixed
            // text.
            throw new FeederException("IOException.");
        }
    }

    /**
     * Chooses the verb the same way, then enqueue runs the call on okhttp's dispatcher and reports
     * to callback. Nothing is thrown here for a bad status.
     */
    public void send(RequestBody requestBody, Request.Builder builder,int method,Callback callback) {

        switch (method){
            case POST:
                builder.post(requestBody);
                break;
            case PUT:
                builder.put(requestBody);
                break;
            case PATCH:
                builder.patch(requestBody);
                break;
            case DELETE:
                builder.delete();
                break;
        }

        Request request = builder.build();
        Call call = mClient.newCall(request);

        call.enqueue(callback);
    }

    @Override
    public void basicAuth(final String username, final String password) {

        // Replaces any earlier authenticator on the shared client. When a response asks for
        // credentials, okhttp calls this and retries the same request with a Basic Authorization
        // header made from the username and password.
        mClient.setAuthenticator(new Authenticator() {
            @Override
            public Request authenticate(Proxy proxy, Response response) throws IOException {

                String credential = Credentials.basic(username, password);

                return response.request().newBuilder().header("Authorization", credential).build();
            }

            @Override
            public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                // Returning null declines proxy authentication, so a proxy challenge ends with
                // that response.
                return null;
            }
        });
    }

    @Override
    public Response delete(String url, Map<String, Object> params, Map<String, String> headers) throws FeederException {
        throw new UnsupportedOperationException("Not implement yet");
    }

    @Override
    public void cancel() {
        throw new UnsupportedOperationException("Not implement yet");
    }

    /**
     * Appends params as key=value, each value URL-encoded. For example, "/a?x=1" with {y:2}
     * becomes "/a?x=1&y=2", "/a" becomes "/a?y=2", and {y:"a & b"} gives "y=a%20%26%20b". A null
     * value is written as "null".
     */
    private String attachUrlParams(String url,Map<String, Object> params){

        StringBuilder stringBuilder = new StringBuilder(url);

        // A null map becomes an empty one, so the URL comes back unchanged.
        params = (params == null) ? new HashMap<String, Object>() : params;

        // If the URL already has a '?', every param is joined with '&'; otherwise only the first
        // gets '?'. Keys are appended without encoding. Params appear in the map's iteration
        // order.
        boolean hasArg = url.contains("?");
        int i = 0;

        Iterator iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)iterator.next();
            String value = Uri.encode(String.valueOf(entry.getValue()));

            if (i == 0 && !hasArg) {
                stringBuilder.append("?").append(entry.getKey()).append("=").append(value);
            }else{
                stringBuilder.append("&").append(entry.getKey()).append("=").append(value);
            }

            ++i;
        }

        return stringBuilder.toString();
    }

    private Request.Builder getRequestBuilder(String url,Map<String, String> headers){

        Request.Builder reqBuilder = new  Request.Builder();
        reqBuilder.url(url);


        if(mHeaders != null){
            // headers() replaces whatever the builder held, so the defaults go in first and the
            // per-call headers are added on top.
            reqBuilder.headers(mHeaders);
        }

        if(headers == null){
            return  reqBuilder;
        }

        Iterator iterator = headers.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry)iterator.next();

            // addHeader appends, so a per-call name that matches a default, such as Content-Type,
            // ends up sent with both values.
            reqBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        return reqBuilder;
    }

    private FormEncodingBuilder getFormEncodingBuilder(Map<String, Object> params){

        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        if(params == null){
            return formBuilder;
        }

        Iterator iterator = params.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)iterator.next();

            try{

                Object value = entry.getValue();
                String key = entry.getKey();

                if (value instanceof ArrayList) {
                    ArrayList<String> arrayList = (ArrayList)value;
                    for (int i = 0; i < arrayList.size(); i++) {
                        formBuilder.add(key+"[]", String.valueOf(arrayList.get(i)));
                    }
                    continue;
                }

                formBuilder.add(key, String.valueOf(value));

            }catch(Exception e){

            }


        }

        return formBuilder;
    }

    /**
     * Turns each param into form-data parts by value type. For example, {avatar: File, tags: [a,
     * b], n: 3} gives a PNG part named avatar with filename avatar.png, two text parts named
     * tags[] holding a and b, and a text part named n holding "3".
     */
    private MultipartBuilder getMultipartBuilder(Map<String, Object> params){

        MultipartBuilder multipartBuilder = new MultipartBuilder();
        // FORM makes the body multipart/form-data.
        multipartBuilder.type(MultipartBuilder.FORM);

        if(params == null){
            // A null map gives a builder with no parts; buildBody never builds it in that case.
            return multipartBuilder;
        }

        Iterator iterator = params.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)iterator.next();

            try{

                Object value = entry.getValue();
                String key = entry.getKey();

                // The checks run in order and each match ends with continue, so a value produces
                // only one kind of part.
                if (value instanceof File) {
                    File file = (File)value;
                    multipartBuilder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"" + key + "\"; filename=\""+key+".png\""),
                            RequestBody.create(MEDIA_TYPE_PNG, file));
                    continue;
                }

                if (value instanceof byte[]) {
                    byte[] data = (byte[]) value;
                    multipartBuilder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"" + key + "\"; filename=\""+key+".png\""),
                            RequestBody.create(MEDIA_TYPE_PNG, data));
                    continue;
                }

                if (value instanceof ArrayList) {
                    ArrayList<String> arrayList = (ArrayList)value;
                    for (int i = 0; i < arrayList.size(); i++) {
                        multipartBuilder.addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"" + key + "[]\""),
                                RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(arrayList.get(i))));
                    }
                    continue;
                }

                // Any other value is sent as String.valueOf(value); a null value becomes the text
                // "null".
                multipartBuilder.addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                        RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(value)));

            }catch(Exception e){

            }
        }

        return multipartBuilder;
    }

    private RequestBody buildBody(MultipartBuilder multipartBuilder, Map<String, Object> params){
        // okhttp refuses to build a multipart body with no parts, so a missing or empty map gives
        // a zero-length body with no media type instead.
        if(params == null || params.isEmpty()){
            return RequestBody.create(null, new byte[0]);
        }
        return multipartBuilder.build();
    }

    /**
     * Null options leave the current timeouts in place. Otherwise all three are replaced, in
     * seconds, for requests created after this call.
     */
    public void setOptions(Options o){
        if(o != null){
            mClient.setConnectTimeout(o.getConnectTimeOut(), TimeUnit.SECONDS);
            mClient.setWriteTimeout(o.getWriteTimeOut(), TimeUnit.SECONDS);
            mClient.setReadTimeout(o.getReadTimeOut(), TimeUnit.SECONDS);
        }
    }

    /**
     * Replaces the default headers for later requests; null removes them.
     */
    public void setHeaders(Headers headers){
        mHeaders = headers;
    }

    /**
     * Holds timeouts in seconds for setOptions. Each field starts at its DEFAULT_ value, so
     * setting only the read timeout still resets connect and write to 15 and 30, whatever the
     * client had before.
     */
    public static class Options {
        private int mConnectTimeOutSec = DEFAULT_CONNECT_TIMEOUT_SECOND;
        private int mWriteTimeOutSec = DEFAULT_WRITE_TIMEOUT_SECOND;
        private int mReadTimeOutSec = DEFAULT_READ_TIMEOUT_SECOND;


        public int getWriteTimeOut() {
            return mWriteTimeOutSec;
        }

        public void setWriteTimeOut(int writeTimeOut) {
            this.mWriteTimeOutSec = writeTimeOut;
        }

        public int getReadTimeOut() {
            return mReadTimeOutSec;
        }

        public void setReadTimeOut(int readTimeOut) {
            this.mReadTimeOutSec = readTimeOut;
        }

        public int getConnectTimeOut() {
            return mConnectTimeOutSec;
        }

        public void setConnectTimeOut(int connectTimeOut) {
            this.mConnectTimeOutSec = connectTimeOut;
        }

    }
}
