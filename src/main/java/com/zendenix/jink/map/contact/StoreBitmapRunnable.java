/*
 * Turns a bitmap into a byte array and saves it as the avatar of a user row in the local database.
 * One of the two constructors picks the source: a contact, which also gets the bytes set on it, or
 * a stored user. `run` looks up the stored row by id and updates it if found.
 */
package com.zendenix.jink.map.contact;

import android.graphics.Bitmap;

import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.Utils;

/**
 * <code>StoreBitmapRunnable</code> is used to store bitmap
 * (a wrapper class)
 */
public class StoreBitmapRunnable implements Runnable{

    public AllContactUser  mContactUser   = null;
    public UserTable       mUser          = null;
    public Bitmap mBitmap          = null;

    public StoreBitmapRunnable(final AllContactUser contactUser, final Bitmap bitmap){
        mContactUser = contactUser;
        mBitmap      = bitmap;
    }

    public StoreBitmapRunnable(final UserTable user, final Bitmap bitmap){
        mUser   = user;
        mBitmap = bitmap;
    }

    @Override
    public void run() {

        String userId;

        // The bitmap is converted only once, so the contact and the database row get the same byte
        // array.
        byte[] data = BitmapUtils.convertBitmapToByteArray(mBitmap);

        // The constructor used decides where the id comes from: the contact's `getId()` or the
        // user's `getObjectId()`.
        if (mContactUser!= null){
            mContactUser.setAvatar(data);
            userId = mContactUser.getId();
        }
        else{
            userId = mUser.getObjectId();
        }

        //set back to database (query first)
        DataHelper dataHelper = Utils.getDataHelper();

        // If no stored row has this id, nothing is written and `mUser` keeps its earlier value.
        UserTable user = dataHelper.getUserById(userId);
        if (user != null) {

            user.setAvatar(data);

            // `mUser` is then replaced with the saved row, so code that reads it after `run` sees
            // the updated avatar.
            dataHelper.createOrUpdateUser(user);

            //set back
            mUser = user;
        }
    }

}
