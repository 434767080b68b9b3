/*
 * Base class for the app's fragments that passes messages and screen actions through a hosting
 * MainActivity. Once the activity exists, a Handler is created with the fragment as its callback.
 * Between onResume and onPause the fragment registers itself with MainActivity as a message
 * processor, so subclasses get messages in handleMessage only while resumed. Every call into the
 * activity goes through checkActivity and is skipped quietly when the fragment is detached or
 * hosted elsewhere. Data and dialog accessors go straight to Utils.
 */
package com.zendenix.jink.components.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.components.dialog.JinkDefaultDialog;
import com.zendenix.jink.components.dialog.JinkProgressDialog;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;
import com.hannesdorfmann.fragmentargs.FragmentArgs;

public abstract class AbstractJinkFragment extends Fragment implements Handler.Callback {

    protected Handler mHandler;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here, after the activity exists, on the main thread's looper; messages posted to
        // it are delivered to this fragment's handleMessage.
        mHandler = new Handler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FragmentArgs fills the annotated argument fields from the fragment's arguments, so
        // subclasses must call super.onCreate before reading them.
        FragmentArgs.inject(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause, so the activity holds this fragment as a
        // processor only while it is resumed.
        setMessageProcessor(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        removeMessageProcessor(this);
    }

    /**
     * The handler parameter lets a subclass register a different callback than itself; it must
     * remove the same object later.
     */
    protected void setMessageProcessor(Handler.Callback handler) {
        if (checkActivity()) {
            ((MainActivity)getActivity()).addMessageProcessor(handler);
        }
    }

    protected void removeMessageProcessor(Handler.Callback handler) {
        if (checkActivity()) {
            ((MainActivity)getActivity()).removeMessageProcessor(handler);
        }
    }

    public void printLog(String message) {
        Utils.printLog(getClass().getName(), message);
    }

    public void displayToast(String message) {
        if (checkActivity()) {
            ((MainActivity) getActivity()).displayToast(message);
        }
    }

    public DataHelper getDataHelper() {
        return Utils.getDataHelper();
    }

    public JinkProgressDialog getProgressDialog() {
        return Utils.getProgressDialog();
    }

    public JinkDefaultDialog getDefaultDialog() {
        return Utils.getDefaultDialog();
    }

    public UserTable getCurrentUserTable() {
        return getDataHelper().getCurrentUserTable();
    }

    public Bitmap getUserAvatarBitmap() {
        return getDataHelper().getCurrentUserAvatar();
    }

    public void updateCurrentUserAvatar(Bitmap avatar) {
        if (checkActivity()) {
            ((MainActivity) getActivity()).updateCurrentUserAvatar(avatar);
        }
    }
    public void moveToMapFromPin() {
        if (checkActivity()) {
            ((MainActivity) getActivity()).moveToMapFromPin();
        }
    }
    public void moveToMapFromInvite() {
        if (checkActivity()) {
            ((MainActivity) getActivity()).moveToMapFromInvite();
        }
    }
    public void onCountrySelected(String bundleValue) {
        if (checkActivity()) {
            ((MainActivity) getActivity()).onCountrySelected(bundleValue);
        }
    }
    public void updateUserBadge(String userId, String chatRoomId) {
        if (checkActivity()) {
            ((MainActivity) getActivity()).updateUserBadge(userId, chatRoomId);
        }
    }
    public void tutorialDone() {
        if (checkActivity()) {
            ((MainActivity) getActivity()).tutorialDone();
        }
    }
    public void notifyCurrentUserUpdated() {
        if (checkActivity()) {
            ((MainActivity) getActivity()).notifyCurrentUserUpdated();
        }
    }

    /**
     * True only when attached to a MainActivity; instanceof is also false for a null activity.
     */
    public boolean checkActivity() {
        return getActivity() != null
                && getActivity() instanceof MainActivity;
    }
}
