package com.zendenix.jink.manager;

import com.zendenix.jink.model.dao.UserTable;

/**
 * Receives the user read once from Firebase by DataHelper.firebaseGetOtherUserInfo. It runs on the
 * main thread. mData and mSubData carry whatever the caller needs back in the callback.
 */
public abstract class FirebaseUserDataCallback {

    protected Object mData;
    protected Object mSubData;

    public FirebaseUserDataCallback() {
    }

    public FirebaseUserDataCallback(Object data) {
        mData = data;
    }

    public FirebaseUserDataCallback(Object data, Object subData) {
        mData = data;
        mSubData = subData;
    }

    public abstract void onUserDataObtain(UserTable user);
}
