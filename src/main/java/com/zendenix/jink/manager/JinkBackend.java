/*
 * Wraps the app's backend calls and answers them asynchronously through an Android Handler. Each
 * public method builds a Params map, sends it through JinkClient (most of them after auth with the
 * token from the TokenConnector), and posts a Message to the activity handler given at
 * construction. The receiver reads msg.what, a code from Const or ErrorConstants, and must know
 * which object type each code carries in msg.obj. Failures are handled either by per-call
 * overrides or by BackendResultListener's default handling, which is given this backend as its
 * HttpError. Shared state is small: mSendingRequests blocks duplicate finish requests per meet id,
 * and mMeetId holds the meet id that error messages carry.
 */
package com.zendenix.jink.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.zendenix.jink.components.backend.APIName;
import com.zendenix.jink.components.backend.BackendResultListener;
import com.zendenix.jink.components.backend.JinkClient;
import com.zendenix.jink.components.backend.JinkClientException;
import com.zendenix.jink.components.backend.JinkResponse;
import com.zendenix.jink.components.backend.PushNotificationResultListener;
import com.zendenix.jink.components.backend.UserAvatarResultListener;
import com.zendenix.jink.components.backend.UserResultCallback;
import com.zendenix.jink.components.backend.UserResultListener;
import com.zendenix.jink.components.network.HttpError;
import com.zendenix.jink.components.network.OkhttpBase.Params;
import com.zendenix.jink.components.network.OnResultListener;
import com.zendenix.jink.components.network.Result;
import com.zendenix.jink.map.event.CreateEventPlace;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.model.gson.GsonChatRoom;
import com.zendenix.jink.model.gson.GsonError;
import com.zendenix.jink.model.gson.GsonMeet;
import com.zendenix.jink.model.gson.GsonUser;
import com.zendenix.jink.utils.LocaleSupport;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;
import com.zendenix.jink.model.ErrorConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpError so that listeners constructed with this instance can route request,
 * response and timeout failures back to the three overrides near the end, which post generic or
 * timeout error codes.
 */
public class JinkBackend implements HttpError {
    public static final String DEVICE_OS = "android";
    /**
     * Queried each time an authenticated request is built, so a connector swapped in later affects
     * every request sent after the swap.
     */
    private TokenConnector mTokenConn;
    private JinkClient mJinkClient;
    /**
     * Meet ids whose finish request is still in flight; finishMeet adds an id and every callback
     * path of that request removes it again.
     */
    private Set<String> mSendingRequests = new HashSet<>();
    /**
     * Starts as null and is written only when a non-silent finishMeet or a replyInvite gets an
     * unsuccessful response. sendBackendError attaches whatever value it holds at that moment,
     * whichever API failed.
     */
    private String mMeetId = null;
    /**
     * Every result and error leaves this class as a Message sent to this handler, so results are
     * delivered on the handler's thread rather than on the thread that ran the network callback.
     */
    private Handler mActivityHandler;
    private Context mContext;

    /**
     * Package-private, so instances are created only from within com.zendenix.jink.manager.
     */
    JinkBackend(Context context, Handler activityHandler){
        // The default connector returns null, so authenticated calls carry a null token until
        // setTokenConnector installs a real one.
        mTokenConn = new TokenConnector() {
            @Override
            public String getToken() {
                return null;
            }
        };
        mActivityHandler = activityHandler;
        mContext = context;
        try {
            // The app's own versionName is handed to JinkClient. Looking up the app's own package
            // name is not expected to throw NameNotFoundException.
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            mJinkClient = new JinkClient(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Fallback path: the client is still created, just without a version string, so every
            // later call has a non-null mJinkClient.
            mJinkClient = new JinkClient();
        }
    }

    /**
     * A null argument is ignored and the previous connector, possibly the null-returning default,
     * stays in place.
     */
    public void setTokenConnector(TokenConnector tokenConnector){
        if(tokenConnector != null) {
            mTokenConn = tokenConnector;
        }
    }

    /**
     * Sends an empty parameter set. Success posts ON_UPGRADE_SUCCESS whatever the response
     * contents, because onResult does not check isSuccess.
     */
    public void upgrade(){
        Params params = JinkClient.newParams();
        // The token is read here at call time; the request itself and all four callbacks run
        // later.
        mJinkClient.auth(mTokenConn.getToken())
                .upgradeJink(params, new BackendResultListener(this) {
                    @Override
                    public void onResult(JinkResponse response) {
                        Message msg = mActivityHandler.obtainMessage();
                        msg.what = Const.ON_UPGRADE_SUCCESS;
                        msg.sendToTarget();
                    }

                    @Override
                    public void onFailure(Result result) {
                        // A failed response and a client error both end up as the same
                        // ON_UPGRADE_FAILED code; only a timeout is reported separately.
                        upgradeFail();
                    }

                    @Override
                    public void onError(JinkClientException e) {
                        upgradeFail();
                    }

                    @Override
                    public void onTimeout(JinkClientException e) {
                        Message msg = mActivityHandler.obtainMessage();
                        msg.what = Const.ON_UPGRADE_TIMEOUT;
                        msg.sendToTarget();
                    }

                    private void upgradeFail(){
                        Message msg = mActivityHandler.obtainMessage();
                        msg.what = Const.ON_UPGRADE_FAILED;
                        msg.sendToTarget();
                    }
        });
    }

    /**
     * Location must be non-null because its coordinates and accuracy are read directly.
     * destination is sent as the "phone" field.
     */
    public void addNewMeet(String selfUid, Location location, String destination) {
        Params params = JinkClient.newParams();
        params.put("user_id", selfUid);
        params.put("lat", location.getLatitude());
        params.put("lng", location.getLongitude());
        params.put("accuracy", location.getAccuracy());
        params.put("phone", destination);

        mJinkClient.auth(mTokenConn.getToken())
                .requestPostApiInBackground(APIName.invite, params, new BackendResultListener(this) {
                    @Override
                    public void onResult(JinkResponse response) {
                        // On success the parsed GsonMeet is posted; otherwise the response and the
                        // "invite" API name go to sendBackendError.
                        log("Invite");
                        if (response.isSuccess()) {
                            Message msg = mActivityHandler.obtainMessage();
                            msg.what = Const.ON_BACKEND_MEET_CREATED;
                            msg.obj = response.getData(GsonMeet.class);
                            msg.sendToTarget();
                        } else {
                            sendBackendError(response, APIName.invite.toString());
                        }
                    }
                });
    }

    /**
     * Only the success path posts a message, carrying the meetId string. An unsuccessful response
     * is dropped, while transport failures fall to the listener's default handling.
     */
    public void resumeMeet(String uid, final String meetId) {
        Params params = JinkClient.newParams();
        params.put("id", meetId);
        params.put("user_id", uid);

        mJinkClient.auth(mTokenConn.getToken())
                .requestPostApiInBackground(APIName.resume, params, new BackendResultListener(this) {
                    @Override
                    public void onResult(JinkResponse response) {
                        if (response.isSuccess()) {
                            log("resume success");
                            Message msg = mActivityHandler.obtainMessage();
                            msg.what = Const.ON_BACKEND_MEET_RESUMED;
                            msg.obj = meetId;
                            msg.sendToTarget();
                        }
                    }
                });
    }


    /**
     * Shared by the silent and non-silent public overloads. Because the method is synchronized,
     * the duplicate check and the add happen as one step, so two concurrent calls for the same
     * meetId send only one request.
     */
    private synchronized void finishMeet(String uid, final String meetId, MeetState meetState, final boolean silent) {
        // If a finish for this meetId is already pending, the call returns at once and posts
        // nothing.
        if (checkSendingRequest(meetId)) {
            return;
        }
        // The id stays in the set until one of the four callbacks below removes it, which permits
        // the next finish attempt for that meet.
        mSendingRequests.add(meetId);
        Params params = JinkClient.newParams();
        params.put("id", meetId);
        params.put("user_id", uid);
        // The server receives the MeetState's numeric id, not its name.
        params.put("meet_state", meetState.getId());

        mJinkClient.auth(mTokenConn.getToken())
                .requestPostApiInBackground(APIName.finish_meet, params, new BackendResultListener(this) {
                    @Override
                    public void onResult(JinkResponse response) {
                        log("finishMeet");
                        // Removed before branching so that success and failure both release the
                        // meetId.
                        mSendingRequests.remove(meetId);
                        if (response.isSuccess()) {
                            Message msg = mActivityHandler.obtainMessage();
                            msg.what = Const.ON_BACKEND_MEET_FINISHED;
                            msg.obj = response.getData(GsonMeet.class);
                            msg.sendToTarget();
                        } else {
                            // In silent mode an unsuccessful response is dropped, and mMeetId is
                            // not touched either.
                            if (!silent) {
                                // Stored before sendBackendError so that the error message
                                // includes this meetId.
                                mMeetId = meetId;
                                sendBackendError(response, APIName.finish_meet.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Result result) {
                        mSendingRequests.remove(meetId);
                        // Non-silent failures are passed on to the default handling in
                        // BackendResultListener; silent ones only release the meetId.
                        if(!silent)
                            super.onFailure(result);
                    }

                    @Override
                    public void onError(JinkClientException e) {
                        mSendingRequests.remove(meetId);
                        if(!silent)
                            super.onError(e);
                    }

                    @Override
                    public void onTimeout(JinkClientException e) {
                        mSendingRequests.remove(meetId);
                        if(!silent)
                            super.onTimeout(e);
                    }
                });
    }

    /**
     * Same request as finishMeet, but failures post nothing and mMeetId is left unchanged; a
     * successful finish is still reported.
     */
    public void finishMeetSilent(String uid, final String meetId, MeetState meetState) {
        finishMeet(uid, meetId, meetState, true);
    }

    /**
     * Failures post a backend error tagged with this meetId or fall to the listener's default
     * error handling.
     */
    public void finishMeet(String uid, final String meetId, MeetState meetState) {
        finishMeet(uid, meetId, meetState, false);
    }

    /**
     * Fire-and-forget: the empty onResult ignores every response, so only transport failures that
     * reach the listener's default handling produce a message.
     */
    public synchronized void autoMeet(String uid, final String meetId) {
        Params params = JinkClient.newParams();
        params.put("id", meetId);
        params.put("user_id", uid);

        mJinkClient.auth(mTokenConn.getToken())
                .requestPostApiInBackground(APIName.auto_meet, params, new BackendResultListener(this) {
                    @Override
                    public void onResult(JinkResponse response) {
                    }
                });
    }

    /**
     * The user id is sent as "id". On success ON_SIGNOUT_SUCCESS is posted with no payload.
     */
    public void signOut(String self) {
        Params params = JinkClient.newParams();
        params.put("id", self);

        mJinkClient.auth(mTokenConn.getToken())
                .requestPostApiInBackground(APIName.signout, params, new BackendResultListener(this) {
                    @Override
                    public void onResult(JinkResponse response) {
                        log("SignOut");
                        if (response.isSuccess()) {
                            Message msg = mActivityHandler.obtainMessage();
                            msg.what = Const.ON_SIGNOUT_SUCCESS;
                            msg.sendToTarget();
                        } else {
                            sendBackendError(response, APIName.signout.toString());
                        }
                    }
                });
    }

    /**
     * The boolean is encoded as the integer 1 or 0 in "isAccept".
     */
    public void replyInvite(final String uid, final String meetId, final boolean isAccept) {
        Params params = JinkClient.newParams();
        params.put("user_id", uid);
        params.put("id", meetId);
        if (isAccept)
            params.put("isAccept", 1);
        else
            params.put("isAccept", 0);

        mJinkClient.auth(mTokenConn.getToken())
                .requestPostApiInBackground(APIName.reply_invite, params, new BackendResultListener(this) {
                    @Override
                    public void onResult(JinkResponse response) {
                        log("ReplyInvite");
                        if (response.isSuccess()) {
                            Message msg = mActivityHandler.obtainMessage();
                            msg.what = Const.ON_REPLY_INVITE_SUCCESS;
                            // The payload is a two-element array, [meetId, isAccept], with the
                            // boolean boxed, so the receiver must cast each element.
                            msg.obj = new Object[]{meetId, isAccept};
                            msg.sendToTarget();
                        } else {
                            // Stored so that the error message names the meet whose reply failed.
                            mMeetId = meetId;
                            sendBackendError(response, APIName.reply_invite.toString());
                        }
                    }
                });

    }

    /**
     * Sent without auth, because it runs before a token exists. The outcome is always
     * ON_MIGRATE_SELF_SUCCESS or ON_MIGRATE_SELF_FAILURE, so the caller always gets one of the two
     * codes.
     */
    public void migrateUser(String selfPhone) {
        Params params = JinkClient.newParams();
        params.put("phone", selfPhone);
        mJinkClient.requestPostApiInBackground(APIName.get_user_by_phone, params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                log("migrateUser");
                if (response.isSuccess()) {
                    Message msg = mActivityHandler.obtainMessage();
                    msg.what = Const.ON_MIGRATE_SELF_SUCCESS;
                    msg.obj = response.getData(GsonUser.class);
                    msg.sendToTarget();
                } else {
                    // A response that arrived but was unsuccessful counts as unrecoverable;
                    // transport failures below are marked retryable instead.
                    handleMigrateUserFail(Const.MIGRATE_UNRECOVERABLE_ERROR);
                }
            }

            @Override
            public void onFailure(Result result) {
                // Failed responses and client errors share one retryable code; only a timeout gets
                // its own.
                handleMigrateUserFail(Const.MIGRATE_RETRABLE_ERROR);
            }

            @Override
            public void onError(JinkClientException e) {
                handleMigrateUserFail(Const.MIGRATE_RETRABLE_ERROR);
            }

            @Override
            public void onTimeout(JinkClientException e) {
                handleMigrateUserFail(Const.MIGRATE_RETRABLE_TIMEOUT);
            }

            // msg.obj carries a boxed Integer error code, not a string.
            private void handleMigrateUserFail(int errorMessageId){
                Message msg = mActivityHandler.obtainMessage();
                msg.what = Const.ON_MIGRATE_SELF_FAILURE;
                msg.obj = errorMessageId;
                msg.sendToTarget();
            }
        });
    }

    /**
     * jinkMessage lets the caller choose the what code of the success message, so one request can
     * serve several screens.
     */
    public void getUserByPhone(final String selfUid, String phone, final int jinkMessage) {
        Params params = JinkClient.newParams();
        params.put("phone", phone);
        params.put("os", DEVICE_OS);
        // selfUid is appended as a path segment, e.g. a uid "u1" gives the get_user_by_phone URL
        // followed by "/u1".
        String url = APIName.get_user_by_phone.getUrl() + "/" + selfUid;
        mJinkClient.auth(mTokenConn.getToken())
                .requestPostInBackground(url, params, new BackendResultListener(this) {
                    @Override
                    public void onResult(JinkResponse response) {
                        log("GetUserByPhone");
                        // Both a null response and an unsuccessful one are turned into
                        // JinkClientExceptions and passed to this listener's own onError, which is
                        // not overridden here and so uses BackendResultListener's handling.
                        if (response == null) {
                            onError(new JinkClientException("GsonUser is null."));
                            return;
                        }
                        if (response.isSuccess()) {
                            GsonUser user = response.getData(GsonUser.class);
                            UserTable userTable = new UserTable();
                            // The server user is copied into a fresh UserTable through
                            // copyDataWithoutAvatar, and that table, not the Gson object, is
                            // posted.
                            userTable.copyDataWithoutAvatar(user);
                            Message msg = mActivityHandler.obtainMessage();
                            msg.what = jinkMessage;
                            msg.obj = userTable;
                            msg.sendToTarget();
                        } else
                            onError((new JinkClientException("JinkResponse status is fail.")));
                    }
                });
    }

    /**
     * Sent without auth, using the device's default locale and the "android" OS tag. On success
     * the new GsonUser is posted as ON_BACKEND_SELF_CREATED.
     */
    public void registerUser(String selfPhone) {
        Params params = JinkClient.newParams();
        params.put("phone", selfPhone);
        params.put("locale", LocaleSupport.getDefault());
        params.put("os", JinkBackend.DEVICE_OS);

        mJinkClient.requestPostApiInBackground(APIName.signup, params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                log("RegisterUser");
                if (response.isSuccess()) {
                    Message msg = mActivityHandler.obtainMessage();
                    msg.what = Const.ON_BACKEND_SELF_CREATED;
                    msg.obj = response.getData(GsonUser.class);
                    msg.sendToTarget();
                } else
                    sendBackendError(response, APIName.signup.toString());
            }
        });
    }

    /**
     * Also unauthenticated. It sends the user id, the code entered and the locale, and posts the
     * returned GsonUser as ON_VERIFY_PIN_SUCCESS.
     */
    public void verifyUser(String jinkId, String verifyCode) {
        Params params = JinkClient.newParams();
        params.put("id", jinkId);
        params.put("locale", LocaleSupport.getDefault());
        params.put("verifyCode", verifyCode);
        params.put("os", JinkBackend.DEVICE_OS);

        mJinkClient.requestPostApiInBackground(APIName.verify, params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                log("VerifyUser");
                if (response.isSuccess()) {
                    Message msg = mActivityHandler.obtainMessage();
                    msg.what = Const.ON_VERIFY_PIN_SUCCESS;
                    msg.obj = response.getData(GsonUser.class);
                    msg.sendToTarget();
                } else
                    sendBackendError(response, APIName.verify.toString());
            }
        });
    }

    /**
     * Unauthenticated resend request.
     */
    public void resendPin(String phone, boolean isCall) {
        Params params = JinkClient.newParams();
        params.put("phone", phone);
        params.put("locale", LocaleSupport.getDefault());
        // The "type" field is added only for a voice call; when isCall is false it is left out.
        if (isCall)
            params.put("type", "voice");

        mJinkClient.requestPostApiInBackground(APIName.resend, params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                log("Resend");
                if (response.isSuccess()) {
                    Message msg = mActivityHandler.obtainMessage();
                    msg.what = Const.ON_RESEND_PIN_SUCCESS;
                    msg.obj = response.getData(GsonUser.class);
                    msg.sendToTarget();
                } else
                    sendBackendError(response, APIName.resend.toString());
            }
        });
    }

    /**
     * Fetches the user and tags it with meetId before posting, so the receiver knows which meet
     * the refreshed data belongs to.
     */
    public void syncUser(final String jinkId, final String meetId) {
        mJinkClient.auth(mTokenConn.getToken())
                .getUserInBackground(jinkId, new UserResultCallback(true) {
                    @Override
                    public void onResult(UserTable user) {
                        // This runs on the callback's thread before the message is posted; the
                        // same UserTable instance becomes msg.obj.
                        user.setMeetId(meetId);
                        Message msg = mActivityHandler.obtainMessage();
                        msg.what = Const.ON_SYNC_BACKEND_USER_DATA_SUCCESS;
                        msg.obj = user;
                        msg.sendToTarget();
                    }

                    @Override
                    public void onError() {
                        Message msg = mActivityHandler.obtainMessage();
                        msg.what = Const.ON_SYNC_BACKEND_USER_DATA_FAIL;
                        msg.obj = jinkId;
                        msg.sendToTarget();
                    }
                });
    }

    /**
     * Passes the caller's callback straight through with no message posting, so the result stays
     * with the caller.
     */
    public void getUser(final String jinkId, UserResultCallback userResultCallback){
        mJinkClient.auth(mTokenConn.getToken()).getUserInBackground(jinkId, userResultCallback);
    }

    /**
     * The raw avatar bytes are posted under the caller-chosen msgTakeFirstAvatar code. Failures go
     * through UserAvatarResultListener's default handling with this backend as HttpError.
     */
    public void getUserAvatar(final String jinkId, final int msgTakeFirstAvatar) {
        mJinkClient.auth(mTokenConn.getToken())
                .getUserAvatarInBackground(jinkId, new UserAvatarResultListener(this) {
                    @Override
                    public void onResult(byte[] result) {
                        log("GetUserAvatar");
                        Message msg = mActivityHandler.obtainMessage();
                        msg.what = msgTakeFirstAvatar;
                        msg.obj = result;
                        msg.sendToTarget();
                    }
                });
    }

    /**
     * Overload for callers that handle the avatar bytes themselves; nothing is posted to the
     * handler.
     */
    public void getUserAvatar(final String jinkId, OnResultListener onResultListener) {
        mJinkClient.auth(mTokenConn.getToken())
                .getUserAvatarInBackground(jinkId, onResultListener);
    }

    /**
     * Only the avatar is sent. On success the posted UserTable gets server fields through
     * copyDataWithoutAvatar and the uploaded bytes through setAvatar, so it holds the new avatar
     * without a second download.
     */
    public void updateUserAvatar(final String jinkId, final byte[] uploadAvatar) {
        final Params params = JinkClient.newParams();
        params.put("avatar", uploadAvatar);

        mJinkClient.auth(mTokenConn.getToken())
                .updateUserInBackground(jinkId, params, new UserResultListener(this) {
                    // Created once per upload request, so each request's listener has its own map.
                    HashMap<String, Object> properties = new HashMap<>();
                    @Override
                    public void onResult(GsonUser user) {
                        log("UpdateUserAvatar");
                        track(true);
                        UserTable userTable = new UserTable();
                        userTable.copyDataWithoutAvatar(user);
                        // The local bytes are applied after the copy from the server.
                        userTable.setAvatar(uploadAvatar);
                        Message msg = mActivityHandler.obtainMessage();
                        msg.what = Const.ON_UPDATE_AVATAR_SUCCESS;
                        msg.obj = userTable;
                        msg.sendToTarget();
                    }

                    @Override
                    public void onFailure(Result result) {
                        track(false);
                        uploadAvatarFail();
                    }

                    @Override
                    public void onError(JinkClientException e) {
                        track(false);
                        uploadAvatarFail();
                    }

                    @Override
                    public void onTimeout(JinkClientException e) {
                        track(false);
                        uploadAvatarFail();
                    }

                    // Records the outcome under the "success" key of this request's properties
                    // map; every callback calls it exactly once.
                    private void track(boolean success){
                        properties.put("success", success);
                    }

                    // All three failure paths end in the same empty ON_UPDATE_AVATAR_FAILED
                    // message.
                    private void uploadAvatarFail(){
                        mActivityHandler.sendEmptyMessage(Const.ON_UPDATE_AVATAR_FAILED);
                    }
                });
    }

    /**
     * Uses ACTION_UPDATE_USER_DATA as the what code for the result message.
     */
    public void updateUser(final String jinkId, final UserTable userTable) {
        updateUser(jinkId, userTable, Const.ACTION_UPDATE_USER_DATA);
    }

    /**
     * Only the non-null name and avatar of userTable are sent. If both are null, the update goes
     * out with empty params.
     */
    public void updateUser(final String jinkId, final UserTable userTable, final int updateType) {
        final Params params = JinkClient.newParams();
        // A null name is left out of params rather than sent as a null value.
        if (userTable.getName() != null)
            params.put("name", userTable.getName());
        if (userTable.getAvatar() != null)
            params.put("avatar", userTable.getAvatar());

        mJinkClient.auth(mTokenConn.getToken())
                .updateUserInBackground(jinkId, params, new UserResultListener(this) {
                    @Override
                    public void onResult(GsonUser user) {
                        log("UpdateUser");
                        // Fills the caller's own userTable in place and posts that same object.
                        // Whatever avatar it held before is kept, and the caller's reference sees
                        // the update.
                        userTable.copyDataWithoutAvatar(user);
                        Message msg = mActivityHandler.obtainMessage();
                        msg.what = updateType;
                        msg.obj = userTable;
                        msg.sendToTarget();
                    }
                });
    }

    public void updateUserName(final String jinkId, final UserTable userTable) {
        updateUserName(jinkId, userTable, Const.ACTION_UPDATE_USER_DATA);
    }

    /**
     * Like updateUser but sends only the name, so an avatar held in userTable never reaches the
     * server here.
     */
    public void updateUserName(final String jinkId, final UserTable userTable, final int updateType) {
        final Params params = JinkClient.newParams();
        if (userTable.getName() != null)
            params.put("name", userTable.getName());

        mJinkClient.auth(mTokenConn.getToken())
                .updateUserInBackground(jinkId, params, new UserResultListener(this) {
                    @Override
                    public void onResult(GsonUser user) {
                        log("UpdateUserName");
                        userTable.copyDataWithoutAvatar(user);
                        Message msg = mActivityHandler.obtainMessage();
                        msg.what = updateType;
                        msg.obj = userTable;
                        msg.sendToTarget();
                    }
                });
    }

    /**
     * phoneList must be non-null because its size is logged first. The request is sent without
     * auth.
     */
    public void checkContacts(String uid, ArrayList<String> phoneList) {
        log("checking " + phoneList.size() + " numbers");

        Params params = JinkClient.newParams();
        params.put("user_id", uid);
        // The whole list goes under the single key "phone".
        params.put("phone", phoneList);

        // Transport failures are silenced by the empty overrides below. Only a successful response
        // with a non-empty array, or an unsuccessful response, reaches the handler.
        mJinkClient.requestPostApiInBackground(APIName.check_contacts, params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                if (response.isSuccess()) {
                    try {
                        log(response.getData());
                        JSONArray jsonArray = new JSONArray(response.getData());
                        log("user size = " + jsonArray.length());
                        // An empty array posts nothing, so the caller hears nothing when no
                        // contacts matched.
                        if (jsonArray.length() > 0) {
                            Message msg = mActivityHandler.obtainMessage();
                            msg.what = Const.ON_CHECK_CONTACT_COMPLETE;
                            msg.obj = jsonArray;
                            msg.sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    sendBackendError(response, APIName.check_contacts.toString());
                }
            }

            // The empty bodies override BackendResultListener's defaults, so failures, errors and
            // timeouts of this request post no message.
            @Override
            public void onFailure(Result result) {

            }

            @Override
            public void onError(JinkClientException e) {

            }

            @Override
            public void onTimeout(JinkClientException e) {

            }
        });
    }

    /**
     * Uses a plain Map rather than Params and passes a null listener, so nothing is posted
     * whatever the result.
     */
    public void updateUserSilent(final String jinkId, final Map<String, Object> properties) {
        mJinkClient.auth(mTokenConn.getToken())
                .updateUserInBackground(jinkId, properties, null);
    }

    /**
     * coordinate is expected as "lat,lng", e.g. "37.5,127.0", which is sent as the strings "37.5"
     * and "127.0". A value without a comma makes the index 1 lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    public void searchPlaces(String userId, String coordinate, String term){
        Params params = JinkClient.newParams();
        params.put("user_id", userId);
        if(coordinate != null){
            // split keeps the pieces as strings; no numeric parsing or trimming is done, so "37.5,
            // 127.0" sends " 127.0" with its space.
            String[] coordinateArray = coordinate.split(",");
            params.put("lat", coordinateArray[0]);
            params.put("lng", coordinateArray[1]);
        }
        // A null term is sent as an empty string, so "term" is always present.
        if(term != null){
            params.put("term", term);
        }
        else{
            params.put("term", "");
        }
        // Sent without auth. Every outcome, including JSON parse failures, posts
        // ACTION_SEARCH_PLACE_COMPLETE, so the receiver always gets a reply.
        mJinkClient.searchPlace(params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                // An unsuccessful response is reported as an error. Otherwise the body is parsed as
                // a JSON array.
                if(!response.isSuccess()){
                    returnSearchPlaceError();
                    return;
                }
                try{
                    Utils.printLog( "SearchPlace", "onResult");
                    JSONArray placeArray = new JSONArray(response.getData());
                    Message msg = mActivityHandler.obtainMessage();
                    msg.what = Const.ACTION_SEARCH_PLACE_COMPLETE;
                    msg.obj = placeArray;
                    msg.sendToTarget();
                }catch (JSONException e){
                    e.printStackTrace();
                    returnSearchPlaceError();
                }
            }

            @Override
            public void onFailure(Result result) {
                Utils.printLog( "SearchPlace", "onFailure");
                returnSearchPlaceError();
            }

            @Override
            public void onError(JinkClientException e) {
                Utils.printLog( "SearchPlace", "onError");
                returnSearchPlaceError();
            }

            @Override
            public void onTimeout(JinkClientException e) {
                Utils.printLog( "SearchPlace", "onTimeout");
                returnSearchPlaceError();
            }

            // Failure uses the same what code as success, with a null obj; the receiver tells the
            // two apart only by checking obj for null.
            private void returnSearchPlaceError(){
                Message msg = mActivityHandler.obtainMessage();
                msg.what = Const.ACTION_SEARCH_PLACE_COMPLETE;
                msg.obj = null;
                msg.sendToTarget();
            }
        });
    }

    /**
     * location must be non-null, and users goes in as "participators". On success the new event id
     * string from the response JSON is posted.
     */
    public void createEvent(String uid, Location location, CreateEventPlace place,
                            final String title, ArrayList<String> users, long selectedTime){
        Params params = JinkClient.newParams();
        params.put("locale", LocaleSupport.getDefault());
        params.put("os", DEVICE_OS);
        params.put("user_id", uid);
        // Times go from milliseconds to seconds by integer division. For selectedTime
        // 1000000000500 this gives start_at 1000000000 and end_at (1000000000500 + 28800000) /
        // 1000 = 1000028800.
        params.put("start_at", selectedTime/1000);
        // events end eight hours after they start
        params.put("end_at", (selectedTime + 28800000L) / 1000);
        params.put("is_public", true);
        params.put("participators", users);
        params.put("current_lat", location.getLatitude());
        params.put("current_lng", location.getLongitude());
        params.put("title", title);

        // Without a chosen place, the destination defaults to the user's current coordinates and
        // no name or address is sent.
        if(place != null){
            params.put("destination_name", place.getLocationName());
            params.put("destination_address", place.getAddress());
            params.put("destination_lat", place.getCoordinate().latitude);
            params.put("destination_lng", place.getCoordinate().longitude);
        } else{
            params.put("destination_lat", location.getLatitude());
            params.put("destination_lng", location.getLongitude());
        }
        // The error tag is the "events" API name, which createEvent, eventInvite, editEvent,
        // retrieveEvent and addEventComment all share.
        mJinkClient.createEvent(params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                if(response.isSuccess()){
                    try {
                        // The response data must be a JSON object with a string "id"; if parsing
                        // fails, the stack trace is printed and no message is posted.
                        JSONObject jsonResponse = new JSONObject(response.getData());
                        android.os.Message message = mActivityHandler.obtainMessage();
                        message.what = Const.ON_EVENT_CREATE_SUCCESS;
                        message.obj = jsonResponse.getString("id");
                        message.sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else{
                    sendBackendError(response, APIName.events.toString());
                }
            }
        });
    }

    /**
     * On success ON_BACKEND_EVENT_INVITE_SUCCESS is posted with no payload.
     */
    public void eventInvite(String uid, String eventId, ArrayList<String> users, Location location) {
        Params params = JinkClient.newParams();
        params.put("participators", users);
        params.put("current_lat", location.getLatitude());
        params.put("current_lng", location.getLongitude());
        params.put("user_id", uid);

        mJinkClient.eventInvite(eventId, params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                if (response.isSuccess()) {
                    // A free-standing Message sent through sendMessage reaches the same handler as
                    // obtainMessage plus sendToTarget.
                    android.os.Message message = new android.os.Message();
                    message.what = Const.ON_BACKEND_EVENT_INVITE_SUCCESS;
                    mActivityHandler.sendMessage(message);
                } else{
                    sendBackendError(response, APIName.events.toString());
                }
            }
        });
    }

    /**
     * Builds the same fields as createEvent, including the eight-hour end time and the fallback to
     * the current location, but sends them to editEvent for the given eventId.
     */
    public void editEvent(String eventId, String uid, Location location, CreateEventPlace place,
                          final String title, ArrayList<String> users, long selectedTime){
        Params params = JinkClient.newParams();
        params.put("locale", LocaleSupport.getDefault());
        params.put("os", DEVICE_OS);
        params.put("user_id", uid);
        params.put("start_at", selectedTime/1000);
        // events end eight hours after they start
        params.put("end_at", (selectedTime + 28800000L) / 1000);
        params.put("is_public", true);
        params.put("participators", users);
        params.put("current_lat", location.getLatitude());
        params.put("current_lng", location.getLongitude());
        params.put("title", title);

        if(place != null){
            params.put("destination_name", place.getLocationName());
            params.put("destination_address", place.getAddress());
            params.put("destination_lat", place.getCoordinate().latitude);
            params.put("destination_lng", place.getCoordinate().longitude);
        } else{
            params.put("destination_lat", location.getLatitude());
            params.put("destination_lng", location.getLongitude());
        }
        // On success the id from the response is posted as ON_EVENT_EDIT_SUCCESS; a JSON parse
        // failure posts nothing.
        mJinkClient.editEvent(eventId, params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                if(response.isSuccess()){
                    try {
                        JSONObject jsonResponse = new JSONObject(response.getData());
                        android.os.Message message = mActivityHandler.obtainMessage();
                        message.what = Const.ON_EVENT_EDIT_SUCCESS;
                        message.obj = jsonResponse.getString("id");
                        message.sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else{
                    sendBackendError(response, APIName.events.toString());
                }
            }
        });
    }

    /**
     * The raw response data string is posted as-is, unparsed, so the receiver does the JSON
     * parsing.
     */
    public void retrieveEvent(String uid){
        Params params = JinkClient.newParams();
        params.put("user_id", uid);
        mJinkClient.retrieveEvent(params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                if(response.isSuccess()){
                    android.os.Message message = new android.os.Message();
                    message.what = Const.ON_BACKEND_RETRIEVE_EVENT_SUCCESS;
                    message.obj = response.getData();
                    mActivityHandler.sendMessage(message);
                } else{
                    sendBackendError(response, APIName.events.toString());
                }
            }
        });
    }

    /**
     * The message argument is sent as "content". The raw response data string is posted on
     * success.
     */
    public void addEventComment(String uid, String eventId, String message){
        Params params = JinkClient.newParams();
        params.put("user_id", uid);
        params.put("content", message);
        params.put("event_id", eventId);
        mJinkClient.addEventComment(params, new BackendResultListener(this) {
            @Override
            public void onResult(JinkResponse response) {
                if(response.isSuccess()){
                    android.os.Message message = new android.os.Message();
                    message.what = Const.ON_EVENT_ADD_COMMENT_COMPLETE;
                    message.obj = response.getData();
                    mActivityHandler.sendMessage(message);
                } else{
                    sendBackendError(response, APIName.events.toString());
                }
            }
        });
    }

    /**
     * A null listener means no result or error is ever reported for this request.
     */
    public void broadcastArrive(String uid, String eventId, ArrayList<String> friends){
        Params params = JinkClient.newParams();
        params.put("user_id", uid);
        params.put("friends", friends);
        mJinkClient.broadcastArrive(eventId, params, null);
    }

    /**
     * The listener is built without this backend, unlike most calls here. Success is decided by
     * whether getData yields a GsonChatRoom, not by isSuccess.
     */
    public void createChatRoom(String uid, ArrayList<String> friends, String title, int chatType){
        Params params = JinkClient.newParams();
        params.put("user_id", uid);
        params.put("name", title);
        params.put("type", chatType);
        params.put("participators", friends);

        mJinkClient.createChatRoom(params, new BackendResultListener() {
            @Override
            public void onResult(JinkResponse response) {
                // A null chat room, for example from an unsuccessful response, leads to
                // sendGenericError rather than sendBackendError.
                GsonChatRoom chatRoom = response.getData(GsonChatRoom.class);
                if(chatRoom != null){
                    android.os.Message message = new android.os.Message();
                    message.what = Const.ON_BACKEND_CHAT_ROOM_CREATE_SUCCESS;
                    message.obj = chatRoom;
                    mActivityHandler.sendMessage(message);
                } else{
                    sendGenericError();
                }
            }
        });
    }

    /**
     * Successful mute posts the array [chatRoomId, status] through sendMessage, because two values
     * are passed.
     */
    public void muteChats(String uid, final String chatRoomId, final boolean status){
        Params params = JinkClient.newParams();
        params.put("user_id", uid);
        params.put("chatroom_id", chatRoomId);
        params.put("status", status);

        mJinkClient.muteChat(params, new BackendResultListener() {
            @Override
            public void onResult(JinkResponse response) {
                if(response.isSuccess()){
                    sendMessage(Const.ON_CHAT_ROOM_MUTE_COMPLETE, chatRoomId, status);
                } else{
                    sendBackendError(response, APIName.mute_chat.toString());
                }
            }
        });
    }

    /**
     * A single value is passed to sendMessage, so msg.obj is the chatRoomId string itself, not an
     * array.
     */
    public void leaveChat(String uid, final String chatRoomId){
        Params params = JinkClient.newParams();
        params.put("user_id", uid);
        params.put("chatroom_id", chatRoomId);

        mJinkClient.leaveChat(params, new BackendResultListener() {
            @Override
            public void onResult(JinkResponse response) {
                if(response.isSuccess()){
                    sendMessage(Const.ON_CHAT_ROOM_LEAVE_COMPLETE, chatRoomId);
                } else{
                    sendBackendError(response, APIName.leave_chat.toString());
                }
            }
        });
    }

    /**
     * Success posts [chatroomId, userPhoneList]; the list is the caller's own object, not a copy.
     */
    public void chatInvite(String uid, final String chatroomId, final ArrayList<String> userPhoneList){
        Params params = JinkClient.newParams();
        params.put("user_id", uid);
        params.put("chatroom_id", chatroomId);
        params.put("participators", userPhoneList);

        mJinkClient.chatInvite(params, new BackendResultListener() {
            @Override
            public void onResult(JinkResponse response) {
                if(response.isSuccess()){
                    sendMessage(Const.ON_CHAT_ROOM_INVITE_SUCCESS, chatroomId, userPhoneList);
                } else{
                    sendBackendError(response, APIName.chat_invite.toString());
                }
            }
        });
    }

    /**
     * Reports only through the caller's PushNotificationResultListener, except for the two error
     * codes checked below, which go to the handler. location must be non-null.
     */
    public void sendMessageNotification(final String uid, String groupId, MessageType type, Location location, String message, int chatroomType, final PushNotificationResultListener callback){
        Params params = JinkClient.newParams();
        params.put("user_id", uid);
        params.put("chatroom_id", groupId);
        params.put("type", type.getId());
        params.put("room_type", chatroomType);
        params.put("lat", location.getLatitude());
        params.put("lng", location.getLongitude());
        params.put("message", message);
        // The "firebase" flag is always sent as false.
        params.put("firebase", false);

        mJinkClient.auth(mTokenConn.getToken())
                .requestPostApiInBackground(APIName.send_chat_push, params, new BackendResultListener() {
                    @Override
                    public void onResult(JinkResponse response) {
                        if(response.isSuccess()){
                            callback.OnNotificationSuccess();
                        } else{
                            GsonError errorCode = response.getError();
                            // Only codes 2000 and 2050 are reported, as a push_status error. Any
                            // other error code, or none, is reported to the callback as a failure.
                            if(errorCode != null && (errorCode.getCode() == ErrorConstants.MAINTAINING || errorCode.getCode() == ErrorConstants.APP_UPDATE_AVAILABLE)){
                                sendBackendError(response, APIName.push_status.toString());
                            } else {
                                callback.OnNotificationFailed();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Result result) {
                        callback.OnNotificationFailed();
                    }

                    @Override
                    public void onError(JinkClientException e) {
                        callback.OnNotificationFailed();
                    }

                    @Override
                    public void onTimeout(JinkClientException e) {
                        callback.OnNotificationFailed();
                    }
                });
    }

    /**
     * With one argument msg.obj is that argument. With two or more it is the whole array, e.g.
     * sendMessage(X, id, true) gives Object[]{id, true}. With no arguments the varargs array is
     * empty, and that empty array becomes obj.
     */
    private void sendMessage(int what, Object...obj){
        android.os.Message msg = mActivityHandler.obtainMessage(what);
        // obj is null only when a caller passes an explicit null array; then msg.obj stays null.
        if(obj != null){
            if(obj.length == 1){
                msg.obj = obj[0];
            }
            else{
                msg.obj = obj;
            }
        }
        msg.sendToTarget();
    }

    /**
     * Every backend error posts CLOUD_CODE_ERROR with a three-element array [response, api name,
     * mMeetId], so the receiver can tell which API failed and, for meet calls, which meet.
     */
    private void sendBackendError(JinkResponse response, String api) {
        Message msg = mActivityHandler.obtainMessage();
        // mMeetId is read at send time and may have been set by an earlier call for another API,
        // or still be null.
        msg.obj = new Object[]{response, api, mMeetId};
        msg.what = ErrorConstants.CLOUD_CODE_ERROR;
        msg.sendToTarget();

        log("SendBackendError done");
    }

    /**
     * Posts only the GENERIC_ERROR code with no payload.
     */
    private void sendGenericError() {
        android.os.Message msg = new android.os.Message();
        msg.what = ErrorConstants.GENERIC_ERROR;
        mActivityHandler.sendMessage(msg);

        log("SendGenericError done");
    }

    /**
     * Reached only through the HttpError onTimeout override.
     */
    private void sendTimeoutError() {
        android.os.Message msg = new android.os.Message();
        msg.what = ErrorConstants.TIMEOUT_ERROR;
        mActivityHandler.sendMessage(msg);

        log("SendTimeoutError done");
    }

    /**
     * Linear scan with equals over the pending ids; it returns true exactly when the set holds an
     * equal string.
     */
    private boolean checkSendingRequest(String meetUid) {
        for (String meetId : mSendingRequests) {
            if (meetId.equals(meetUid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * HttpError callback for client-side request errors; the exception is not forwarded, only a
     * generic error code.
     */
    @Override
    public void onRequestError(JinkClientException e) {
        sendGenericError();
        log("OnRequestError");
    }

    /**
     * The Result is not forwarded; the receiver sees the same generic error as for a request
     * error.
     */
    @Override
    public void onResponseError(Result result) {
        sendGenericError();
        log("SendGenericError");
    }

    /**
     * Timeouts are posted with their own TIMEOUT_ERROR code, apart from other failures.
     */
    @Override
    public void onTimeout(JinkClientException e) {
        sendTimeoutError();
        log("OnTimeout");
    }

    /**
     * The body is empty, so every log call in this class discards its text and produces no output.
     */
    private void log(String log){
    }

    /**
     * Supplies the auth token string on each authenticated call; an implementation may return a
     * fresh value every time.
     */
    public interface TokenConnector{
        String getToken();
    }
}
