/*
 * Turns a network result into a stored user record for subclasses. onResultInBackground parses the
 * response body into a GsonUser, and onResult(GsonUser) copies it into a new UserTable that is
 * handed to the abstract onResult(UserTable). Every failure path ends in the single no-arg onError
 * hook: a null user, a client error, a failure, a timeout, or an incomplete copy. The listener
 * methods are final, so subclasses react only through those two hooks.
 */
package com.zendenix.jink.components.backend;

import com.zendenix.jink.components.network.Result;
import com.zendenix.jink.components.network.SimpleResultListener;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.model.gson.GsonUser;
import com.squareup.okhttp.Response;

abstract public class UserResultCallback extends SimpleResultListener<GsonUser> {

    /**
     * Only the boolean constructor can clear this, so the no-arg and data constructors always take
     * the callback-based copy in onResult.
     */
    private boolean mNeedAvatar = true;
    /**
     * Kept for subclasses; nothing in this class reads it.
     */
    protected Object mData;

    public UserResultCallback() {
    }

    /**
     *
     * @param needAvatar if set to false, it's up to the child class to handle downloading avatar or not.
     */
    public UserResultCallback(boolean needAvatar) {
        mNeedAvatar = needAvatar;
    }

    public UserResultCallback(Object data) {
        mData = data;
    }

    @Override
    public GsonUser onResultInBackground(Result result) throws Exception {
        GsonUser gsonUser = null;
        // Any exception while reading or parsing the body is swallowed and null is returned, which
        // onResult(GsonUser) then turns into an error.
        try {
            Response response = (Response) result.getResult();
            JinkResponse jinkResponse = new JinkResponse(response.body().string());
            gsonUser = jinkResponse.getData(GsonUser.class);
        } catch (Exception e) {
            // do nothing
        }

        return gsonUser;
    }

    @Override
    public final void onResult(GsonUser user) {
        if (user == null) {
            onError(new JinkClientException("GsonUser is null."));
        } else {
            final UserTable userTable = new UserTable();
            // The callback-based copy delivers the table only through done; an incomplete copy
            // reports onError and never calls onResult(UserTable).
            if (mNeedAvatar) {
                userTable.copyData(user, new UserTable.SetDataCallback() {
                    @Override
                    public void done(UserTable returnedUserTable) {
                        UserResultCallback.this.onResult(returnedUserTable);
                    }

                    @Override
                    public void incomplete(UserTable userTable) {
                        UserResultCallback.this.onError();
                    }
                });
            } else {
                // Synchronous copy, so the subclass gets the table immediately on this call.
                userTable.copyData(user);
                onResult(userTable);
            }
        }
    }

    @Override
    public final void onError(JinkClientException e) {
        onError();
    }

    @Override
    public final void onFailure(Result result) {
        onError();
    }

    @Override
    public final void onTimeout(JinkClientException e) {
        onError();
    }

    /**
     * No-op by default; override it to react to any failure.
     */
    protected void onError() {
    }

    public abstract void onResult(UserTable userTable);
}
