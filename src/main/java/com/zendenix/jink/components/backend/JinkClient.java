/*
 * Talks to the app's backend: it keeps an auth token and an app version code and adds them to each
 * request's parameters before handing it to a shared BackendFeeder. Public methods either take an
 * APIName or build a URL from HOST, an APIType name and path pieces, then go through a small set
 * of private helpers that choose POST, GET or PUT. Only requestPostApi blocks and returns a
 * result; the rest are asynchronous and report through an OnResultListener, with URL and setup
 * failures delivered to its onError as JinkClientException.
 */
package com.zendenix.jink.components.backend;

import com.zendenix.jink.components.network.Feeder;
import com.zendenix.jink.components.network.FeederException;
import com.zendenix.jink.components.network.OkhttpBase;
import com.zendenix.jink.components.network.OkhttpFeeder;
import com.zendenix.jink.components.network.OnResultListener;
import com.zendenix.jink.components.network.Result;
import com.zendenix.jink.utils.Utils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class JinkClient extends OkhttpBase {

    /**
     * Read from the jink.backend.host system property when the class loads, falling back to the
     * default; changing the property later does not change this value.
     */
    public static final String HOST = System.getProperty("jink.backend.host", "https://v1.api-host.example");

    private static final String TOKEN = "token";
    private static final String VERSION = "version";

    /**
     * Package-private so BackendFeeder can send it as the apiKey parameter.
     */
    final static String API_KEY = "YOUR_API_KEY";

    /**
     * volatile so a token set by auth or cleared by unauth on one thread is seen by requests built
     * on other threads.
     */
    private volatile String mToken = null;
    private final Feeder mFeeder = new BackendFeeder();
    /**
     * Sent as the version parameter; stays null when the no-argument constructor is used.
     */
    private String mVersionCode;

    public JinkClient() {
    }

    public JinkClient(String versionCode) {
        mVersionCode = versionCode;
    }

    /**
     * A null token is ignored, leaving any earlier token in place; use unauth to clear it. Returns
     * this for chaining.
     */
    public JinkClient auth(String token) {
        if (token != null) mToken = token;
        return this;
    }

    public JinkClient unauth() {
        mToken = null;
        return this;
    }

    /**
     * Blocks until the feeder returns the response. The caller's params map is edited in place:
     * any token key is removed first, so a caller-supplied token is not sent when the client has
     * none, then the client token and version are added. With null params nothing is added and
     * BackendFeeder sends only its apiKey and os.
     */
    public Result<?> requestPostApi(APIName api, Map<String, Object> params)
            throws JinkClientException {

        OkhttpFeeder feeder = (OkhttpFeeder) mFeeder;
        try {
            URL apiUrl = new URL(api.getUrl());

            // send token, if available
            if (params != null) {
                params.remove(TOKEN);
                if (mToken != null) params.put(TOKEN, mToken);
                params.put(VERSION, mVersionCode);
            }
            // should be sync connection
            Response resp = feeder.post(apiUrl.toString(), params, null);

            // Wraps the raw OkHttp response; the body is left for the caller to read.
            return new Result<Response>(resp);
        } catch (MalformedURLException me) {
            me.printStackTrace();
            throw new JinkClientException(me.getMessage());
        } catch (FeederException e) {
            e.printStackTrace();
            throw new JinkClientException(e.getMessage());
        }
    }

    /**
     * Asynchronous form of requestPostApi with the same token handling; errors raised while
     * building the request go to callback.onError, and nothing is reported when callback is null.
     */
    public void requestPostApiInBackground(APIName api, Map<String, Object> params,
            OnResultListener callback) {

        OkhttpFeeder feeder = (OkhttpFeeder) mFeeder;
        Callback httpCallback = getDefaultOkHttpCallback(callback);
        try {
            URL apiUrl = new URL(api.getUrl());

            // send token, if available
            if (params != null) {
                params.remove(TOKEN);
                if (mToken != null) params.put(TOKEN, mToken);
                params.put(VERSION, mVersionCode);
            }

            feeder.post(apiUrl.toString(), params, null, httpCallback);
        } catch (MalformedURLException me) {
            me.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(me.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(e.getMessage()));
        }
    }

    /**
     * Same as requestPostApiInBackground but for an arbitrary URL string; a malformed url ends in
     * onError rather than a thrown exception.
     */
    public void requestPostInBackground(String url, Map<String, Object> params,
            OnResultListener callback) {

        OkhttpFeeder feeder = (OkhttpFeeder) mFeeder;
        Callback httpCallback = getDefaultOkHttpCallback(callback);
        try {
            URL apiUrl = new URL(url);

            // send token, if available
            if (params != null) {
                params.remove(TOKEN);
                if (mToken != null) params.put(TOKEN, mToken);
                params.put(VERSION, mVersionCode);
            }

            feeder.post(apiUrl.toString(), params, null, httpCallback);
        } catch (MalformedURLException me) {
            me.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(me.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(e.getMessage()));
        }
    }

    /**
     * Example: user id 42 gives HOST + "/users/42/events", fetched with the long-timeout GET that
     * also sends the current user's id.
     */
    public void getUserEventsInBackground(String userId, OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.users.toString() + "/" + userId + "/events";
        requestGetMethodInBackground(api, callback);
    }

    public void getUserAvatarInBackground(String userId, OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.users.toString() + "/" + userId + "/avatar";
        requestGetMethodInBackground(api, callback);
    }

    public void getUserInBackground(String userId, OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.users.toString() + "/" + userId;
        requestGetMethodInBackground(api, callback);
    }

    /**
     * The path ends with the current user's id from the data helper, not a caller-supplied id;
     * params must be non-null because the POST helper writes into it.
     */
    public void upgradeJink(Map<String, Object> params, OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.users.toString() + "/upgrade_jink/"
                + Utils.getDataHelper().getCurrentUserId();
        requestPostMethodInBackground(api, params, callback);
    }

    public void checkContacts(Map<String, Object> params, OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.users.toString() + "/check_contacts";
        requestPostMethodInBackground(api, params, callback);
    }

    /**
     * Unlike the one-argument GET helper, this sends the caller's params and uses the shared
     * feeder's default timeouts.
     */
    public void searchPlace(Map<String, Object> params, OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.places.toString() + "/search";
        requestGetMethodInBackground(api, params, callback);
    }

    public void createEvent(Map<String, Object> params, OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.events.toString();
        requestPostMethodInBackground(api, params, callback);
    }

    public void eventInvite(String eventId, Map<String, Object> params, OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.events.toString() + "/invite/" + eventId;
        requestPostMethodInBackground(api, params, callback);
    }

    public void editEvent(String eventId, Map<String, Object> params, OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.events.toString() + "/" + eventId;
        requestPutMethodInBackground(api, params, callback);
    }

    public void retrieveEvent(Map<String, Object> params, final OnResultListener callback) {

        // The URL keeps its trailing slash: HOST + "/events/retrieve/".
        String api = JinkClient.HOST + "/" + APIType.events.toString() + "/retrieve/";
        requestPostMethodInBackground(api, params, callback);
    }

    public void getEventComments(String eventId, Map<String, Object> params,
            OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.comments.toString() + "/" + eventId;
        requestGetMethodInBackground(api, params, callback);
    }

    public void addEventComment(Map<String, Object> params, OnResultListener callback) {

        String api = JinkClient.HOST + "/" + APIType.comments.toString();
        requestPostMethodInBackground(api, params, callback);
    }

    public void broadcastArrive(String eventId, Params params, BackendResultListener listener) {

        String api = JinkClient.HOST + "/" + APIType.events.toString() + "/broadcast_arrive/" + eventId;
        requestPostMethodInBackground(api, params, listener);
    }

    public void createChatRoom(Map<String, Object> params, OnResultListener callback) {
        String api = JinkClient.HOST + "/" + APIType.chats.toString();
        requestPostMethodInBackground(api, params, callback);
    }

    public void muteChat(Map<String, Object> params, OnResultListener callback) {
        String api = JinkClient.HOST + "/" + APIType.chats.toString() + "/mute";
        requestPostMethodInBackground(api, params, callback);
    }

    public void leaveChat(Map<String, Object> params, OnResultListener callback) {
        String api = JinkClient.HOST + "/" + APIType.chats.toString() + "/leave";
        requestPostMethodInBackground(api, params, callback);
    }

    public void chatInvite(Map<String, Object> params, OnResultListener callback) {
        String api = JinkClient.HOST + "/" + APIType.chats.toString() + "/invite";
        requestPostMethodInBackground(api, params, callback);
    }

    /**
     * Shared POST path for the endpoint methods. Unlike requestPostApi it does not remove an
     * existing token key, so a caller's token stays when the client has none. A null params makes
     * the put throw NullPointerException, which the generic catch turns into onError.
     */
    private void requestPostMethodInBackground(String api, Map<String, Object> params,
            OnResultListener callback) {

        BackendFeeder feeder = (BackendFeeder) mFeeder;
        Callback httpCallback = getDefaultOkHttpCallback(callback);
        try {
            URL apiUrl = new URL(api);

            // send token, if available
            if (mToken != null) params.put(TOKEN, mToken);
            params.put(VERSION, mVersionCode);

            feeder.post(apiUrl.toString(), params, null, httpCallback);
        } catch (MalformedURLException me) {
            me.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(me.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(e.getMessage()));
        }
    }

    /**
     * GET with no caller params: it builds its own map holding id set to the current user id plus
     * token and version.
     */
    private void requestGetMethodInBackground(String api, OnResultListener callback) {

        BackendFeeder feeder = (BackendFeeder) mFeeder;
        Callback httpCallback = getDefaultOkHttpCallback(callback);
        try {
            URL apiUrl = new URL(api);
            Params params = newParams();
            params.put("id", Utils.getDataHelper().getCurrentUserId());

            // send token, if available
            if (mToken != null) params.put(TOKEN, mToken);
            params.put(VERSION, mVersionCode);

            // useLongConnOption returns a new BackendFeeder on each call, so the shared mFeeder's
            // timeouts are never changed.
            feeder.useLongConnOption().get(apiUrl.toString(), params, null, httpCallback);
        } catch (MalformedURLException me) {
            me.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(me.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(e.getMessage()));
        }
    }

    /**
     * Sends the caller's params with token and version added, using mFeeder's own timeouts; null
     * params ends in onError.
     */
    private void requestGetMethodInBackground(String api, Map<String, Object> params,
            OnResultListener callback) {

        BackendFeeder feeder = (BackendFeeder) mFeeder;
        Callback httpCallback = getDefaultOkHttpCallback(callback);
        try {
            URL apiUrl = new URL(api);

            if (mToken != null) params.put(TOKEN, mToken);
            params.put(VERSION, mVersionCode);
            feeder.get(apiUrl.toString(), params, null, httpCallback);
        } catch (MalformedURLException me) {
            me.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(me.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(e.getMessage()));
        }
    }

    /**
     * PUT counterpart of the POST helper, with the same null-params behavior.
     */
    private void requestPutMethodInBackground(String api, Map<String, Object> params,
            OnResultListener callback) {

        BackendFeeder feeder = (BackendFeeder) mFeeder;
        Callback httpCallback = getDefaultOkHttpCallback(callback);
        try {
            URL apiUrl = new URL(api);

            if (mToken != null) params.put(TOKEN, mToken);
            params.put(VERSION, mVersionCode);
            feeder.put(apiUrl.toString(), params, null, httpCallback);
        } catch (MalformedURLException me) {
            me.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(me.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(e.getMessage()));
        }
    }

    /**
     * Sends a PUT to HOST + "/users/" + userId with a fresh map holding only id, the token and the
     * listed keys found in params; other keys in params are dropped.
     */
    public void updateUserInBackground(String userId, Map<String, Object> params,
            OnResultListener callback) {

        BackendFeeder feeder = (BackendFeeder) mFeeder;
        Callback httpCallback = getDefaultOkHttpCallback(callback);

        try {
            URL apiUrl = new URL(JinkClient.HOST + "/" + APIType.users.toString() + "/" + userId);

            boolean avatarUpdate = false;
            // supported fields
            String[] sParamsKeysArr = { "name", "installation", "locale", "os", "avatar", "version" };

            Params p = newParams();
            // Checked after the URL is built, so a null id reaches onError through the generic
            // catch rather than escaping to the caller.
            if (userId == null) throw new JinkClientException("user id cannot be null.");

            // common params
            if (params != null) {
                p.put("id", userId);

                if (mToken != null) p.put(TOKEN, mToken);
                // Written into the caller's map, then copied into p by the loop below because
                // VERSION equals "version"; a null version code is skipped there.
                params.put(VERSION, mVersionCode);

                for (String sParamsKey : sParamsKeysArr) {
                    Object value = params.get(sParamsKey);
                    if (value != null) {
                        p.put(sParamsKey, value);
                        // Any non-null avatar value switches this request to the long-timeout
                        // feeder below.
                        if ("avatar".equals(sParamsKey)) avatarUpdate = true;
                    }
                }
            }

            if (avatarUpdate) {
                feeder.useLongConnOption().put(apiUrl.toString(), p, null, httpCallback);
            } else {
                feeder.put(apiUrl.toString(), p, null, httpCallback);
            }

        } catch (MalformedURLException me) {
            me.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(me.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(new JinkClientException(e.getMessage()));
        }
    }
}
