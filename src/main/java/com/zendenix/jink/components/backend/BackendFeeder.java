/*
 * Wraps the OkHttp-based feeder so that each of the eight POST, GET, PUT and PATCH overrides, sync
 * or async, first merges the API key and an android os marker into its parameters before
 * delegating to the parent. The constructor can swap in a socket factory and hostname verifier
 * that accept any certificate and host, guarded by a build check. useOption and useLongConnOption
 * return fresh feeders with their own timeout settings rather than changing this one.
 */
package com.zendenix.jink.components.backend;

import com.zendenix.jink.components.network.FeederException;
import com.zendenix.jink.components.network.OkhttpBase;
import com.zendenix.jink.components.network.OkhttpFeeder;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Response;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class BackendFeeder extends OkhttpFeeder {

    public BackendFeeder() {
        super();

        // self-signed certificates are only accepted outside the master build
        if (!"MASTER".equalsIgnoreCase("MASTER")) {
            mClient.setSslSocketFactory(getSelfSslSocketFactory());
            mClient.setHostnameVerifier(getHostnameVerifier());
        }
    }

    /**
     * Returns a verifier that answers true for any hostname and session.
     */
    private HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
    }

    /**
     * Builds a socket factory from an SSL context whose only trust manager performs no checks on
     * client or server chains; any exception is printed and null is returned instead of being
     * thrown.
     */
    private SSLSocketFactory getSelfSslSocketFactory() {
        SSLContext sc;
        SSLSocketFactory socketFactory = null;
        try {

            TrustManager[] trustCerts = new TrustManager[] { new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
                }

                @Override
                public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
                }
            } };

            try {
                sc = SSLContext.getInstance("SSL");
                sc.init(null, trustCerts, new SecureRandom());
                socketFactory = sc.getSocketFactory();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return socketFactory;
    }

    @Override
    public Response post(String url, Map<String, Object> params, Map<String, String> headers)
            throws FeederException {

        // params is replaced by the map addAPIKey returns, which is a new Params when the caller
        // passed null, so a null map still carries the key.
        params = addAPIKey(params);
        return super.post(url, params, headers);
    }

    @Override
    public void post(String url, Map<String, Object> params, Map<String, String> headers,
            Callback callback) {

        params = addAPIKey(params);
        super.post(url, params, headers, callback);
    }

    @Override
    public Response get(String url, Map<String, Object> params, Map<String, String> headers)
            throws FeederException {

        params = addAPIKey(params);
        return super.get(url, params, headers);
    }

    @Override
    public void get(String url, Map<String, Object> params, Map<String, String> headers,
            Callback callback) {

        params = addAPIKey(params);
        super.get(url, params, headers, callback);
    }

    @Override
    public Response put(String url, Map<String, Object> params, Map<String, String> headers)
            throws FeederException {

        params = addAPIKey(params);
        return super.put(url, params, headers);
    }

    @Override
    public void put(String url, Map<String, Object> params, Map<String, String> headers,
            Callback callback) {

        params = addAPIKey(params);
        super.put(url, params, headers, callback);
    }

    @Override
    public Response patch(String url, Map<String, Object> params, Map<String, String> headers)
            throws FeederException {

        params = addAPIKey(params);
        return super.patch(url, params, headers);
    }

    @Override
    public void patch(String url, Map<String, Object> params, Map<String, String> headers,
            Callback callback) {

        params = addAPIKey(params);
        super.patch(url, params, headers, callback);
    }

    /**
     * Writes apiKey and os into the given map, overwriting any caller values under those keys; the
     * caller's map itself is changed, and a null map is replaced by a new Params first.
     */
    private Map<String, Object> addAPIKey(Map<String, Object> params) {
        if (params == null) params = new OkhttpBase.Params();

        params.put("apiKey", JinkClient.API_KEY);
        params.put("os", "android");
        return params;
    }

    /**
     * Returns a separate feeder with the given options; this instance keeps its settings, and each
     * call allocates a new client.
     */
    public BackendFeeder useOption(Options setting) {
        BackendFeeder httpClient = new BackendFeeder();
        httpClient.setOptions(setting);
        return httpClient;
    }

    /**
     * Takes the parent's LONG_* constants for connect, write and read timeouts, so the long
     * timeouts apply only to the returned feeder.
     */
    public BackendFeeder useLongConnOption() {
        Options opt = new Options();
        opt.setConnectTimeOut(OkhttpFeeder.LONG_CONNECT_TIMEOUT_SECOND);
        opt.setWriteTimeOut(OkhttpFeeder.LONG_WRITE_TIMEOUT_SECOND);
        opt.setReadTimeOut(OkhttpFeeder.LONG_READ_TIMEOUT_SECOND);
        return useOption(opt);
    }
}
