/*
 * Files a support ticket from inside the app and reports the outcome to an activity through a
 * Handler. The constructor builds a feeder with JSON headers and basic auth and precomputes the
 * app version, OS version, device name and subject. send then assembles the ticket JSON through
 * getJSONString and customField and hands it to the feeder together with a callback. Success is
 * posted as Const.ON_ZENDESK_SEND_SUCCESS. Exceptions while preparing the request, and the
 * onRequestError and onResponseError callbacks, post ErrorConstants.ZENDESK_ERROR, while onTimeout
 * posts ErrorConstants.TIMEOUT_ERROR.
 */
package com.zendenix.jink.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zendenix.jink.components.backend.JinkClientException;
import com.zendenix.jink.components.network.Feeder;
import com.zendenix.jink.components.network.HttpError;
import com.zendenix.jink.components.network.OkhttpBase;
import com.zendenix.jink.components.network.OkhttpFeeder;
import com.zendenix.jink.components.network.Result;
import com.zendenix.jink.components.network.SimpleResultListener;
import com.zendenix.jink.utils.LocaleSupport;
import com.zendenix.jink.model.Const;
import com.zendenix.jink.model.ErrorConstants;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zendesk extends OkhttpBase implements HttpError {

    /**
     * Created in the constructor as an OkhttpFeeder, which send relies on when it casts it back.
     */
    private final Feeder mFeeder;
    private final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    /**
     * Receives every result message, since each outcome path calls sendMessage on it.
     */
    private Handler mActivityHandler;
    private Context mContext;

    private final String APP_VERSION;
    private final String PLATFORM = "android";
    /**
     * SDK level followed by the release string in parentheses: SDK level 23 with release string R
     * gives "23 (R)".
     */
    private final String OS_VERSION = Integer.toString(android.os.Build.VERSION.SDK_INT)
            + " (" + Build.VERSION.RELEASE + ")";
    private final String DEVICE_NAME = Build.MANUFACTURER + " " + Build.MODEL;

    private final String SUBJECT;

    // Zendesk custom ticket field ids
    private final long FIELD_OS_VERSION = 22211079;
    private final long FIELD_APP_VERSION = 22259465;
    private final long FIELD_SYS_LOCALE = 22212879;
    private final long FIELD_APP_LOCALE = 22259775;
    private final long FIELD_DEVICE_NAME = 22259765;
    private final long FIELD_COUNTRY = 22259785;
    private final long FIELD_USER_ID = 22211949;
    private final long FIELD_PLATFORM = 22259455;

    public Zendesk(Context context, Handler activityHandler) {

        mContext = context;
        mActivityHandler = activityHandler;

        mFeeder = new OkhttpFeeder(Headers.of("Content-Type", "application/json",
                "Accept", "*/*"));
        // Every request sent through this feeder carries these basic-auth credentials.
        mFeeder.basicAuth("support@example.com", "ZENDESK_PASSWORD_PLACEHOLDER");


        // Get version number
        String appVersionName = "unspecified";
        // If the package lookup fails, the version stays "unspecified", so APP_VERSION becomes
        // "vunspecified".
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Worked example: versionName "1.4" gives APP_VERSION "v1.4" and SUBJECT "android - v1.4".
        // A null versionName would give "vnull" by string concatenation.
        APP_VERSION = "v" + appVersionName;
        SUBJECT = PLATFORM + " - " + APP_VERSION;
    }

    /**
     * Builds the ticket JSON and hands it to the feeder with a callback. The outcome is reported
     * only through Handler messages, never as a return value.
     */
    public void send(final String userId, final String userEmail, final String userName, final String message) {

        OkhttpFeeder feeder = (OkhttpFeeder)mFeeder;
        // Only success is signalled here. The response body that onResultInBackground reads is
        // discarded.
        Callback callback = getDefaultOkHttpCallback(new ZendeskResultListener() {
            @Override
            public void onResult(String result) {

                Message handlerMessage = new Message();
                handlerMessage.what = Const.ON_ZENDESK_SEND_SUCCESS;
                mActivityHandler.sendMessage(handlerMessage);
            }
        });

        // A JSON build failure and any other exception thrown while preparing or handing off the
        // request are reported the same way, as ZENDESK_ERROR.
        try {
            String jsonString = getJSONString(userId, userEmail, userName, message);

            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, jsonString);
            Request.Builder requestBuilder = new Request.Builder();
            // The target URL is read from the system property jink.zendesk.tickets, falling back
            // to the built-in tickets endpoint when that property is unset.
            requestBuilder.url(System.getProperty("jink.zendesk.tickets",
                    "https://YOUR_SUBDOMAIN.zendesk.com/api/v2/tickets.json"));

            feeder.send(requestBody, requestBuilder, Feeder.POST, callback);
        } catch (JSONException e) {
            e.printStackTrace();

            sendZendeskError();
        } catch (Exception e) {
            e.printStackTrace();

            sendZendeskError();
        }

    }

    /**
     * Produces
     * {"ticket":{"subject","comment":{"body"},"requester":{"name","email"},"custom_fields":[...]}}
     * with eight custom fields, each an id/value pair. Android's org.json put drops a key whose
     * value is null, so a null name, email, message or field value leaves that key out.
     */
    private String getJSONString(final String userId, final String userEmail, final String userName, final String message) throws JSONException {

        JSONObject jsonComment = new JSONObject();
        jsonComment.put("body", message);

        JSONObject jsonRequester = new JSONObject();
        jsonRequester.put("name", userName);
        jsonRequester.put("email", userEmail);

        JSONArray jsonCustomFields = new JSONArray();
        jsonCustomFields.put(customField(FIELD_OS_VERSION, OS_VERSION));
        jsonCustomFields.put(customField(FIELD_APP_VERSION, APP_VERSION));
        // System locale and country come from the default Locale at call time, so they reflect the
        // locale when the ticket is sent, not when this object was built.
        jsonCustomFields.put(customField(FIELD_SYS_LOCALE, Locale.getDefault().toString()));
        jsonCustomFields.put(customField(FIELD_APP_LOCALE, LocaleSupport.getDefault()));
        jsonCustomFields.put(customField(FIELD_DEVICE_NAME, DEVICE_NAME));
        jsonCustomFields.put(customField(FIELD_COUNTRY, Locale.getDefault().getCountry()));
        jsonCustomFields.put(customField(FIELD_USER_ID, userId));
        jsonCustomFields.put(customField(FIELD_PLATFORM, PLATFORM));

        JSONObject jsonTicket = new JSONObject();
        jsonTicket.put("subject", SUBJECT);
        jsonTicket.put("comment", jsonComment);
        jsonTicket.put("requester", jsonRequester);
        jsonTicket.put("custom_fields", jsonCustomFields);

        JSONObject json = new JSONObject();
        json.put("ticket", jsonTicket);

        return json.toString();
    }

    private JSONObject customField(long id, String value) throws JSONException {

        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("value", value);

        return json;
    }

    /**
     * Callback for HTTP request network error
     */
    @Override
    public void onRequestError(JinkClientException e) {

        sendZendeskError();
    }

    /**
     * Callback for HTTP response error
     */
    @Override
    public void onResponseError(Result result) {

        sendZendeskError();
    }

    /**
     * Callback for timeout
     */
    @Override
    public void onTimeout(JinkClientException e) {

        // Timeouts are reported as TIMEOUT_ERROR rather than the ZENDESK_ERROR used by the other
        // failure paths.
        sendTimeoutError();
    }

    /**
     * Posts ZENDESK_ERROR to the activity Handler. It is shared by both exception paths in send
     * and by onRequestError and onResponseError.
     */
    private void sendZendeskError() {

        Message handlerMessage = new Message();
        handlerMessage.what = ErrorConstants.ZENDESK_ERROR;
        mActivityHandler.sendMessage(handlerMessage);
        log("SendZendeskError done");
    }

    private void sendTimeoutError() {

        Message handlerMessage = new Message();
        handlerMessage.what = ErrorConstants.TIMEOUT_ERROR;
        mActivityHandler.sendMessage(handlerMessage);
        log("SendTimeoutError done");
    }

    /**
     * Base OkHttp callback implementation for POST request
     */
    private abstract class ZendeskResultListener extends SimpleResultListener<String> {

        /**
         * Passes the enclosing Zendesk, which implements HttpError, to SimpleResultListener.
         */
        public ZendeskResultListener() {
            super(Zendesk.this);
        }

        @Override
        public String onResultInBackground(Result data) throws Exception {

            // Returns the response body as text, or the literal string "null" when the body cannot
            // be read.
            String result = "null";
            try {
                Response response = (Response) data.getResult();

                result = response.body().string();
            } catch (Exception e) {
            }

            return result;
        }
    }


    private void log(String str) {
    }

}
