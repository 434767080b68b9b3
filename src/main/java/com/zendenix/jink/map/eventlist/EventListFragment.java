/*
 * Shows the user's meets as a list of cards, with the user's own card included, and handles every
 * action those cards report. Each load runs off the main thread in LoadDataAsyncTask, and its
 * result is handed to EventListAdapter. The adapter's cards call back into this fragment through
 * EventListViewInterface. A load starts on attach and again when handleMessage receives a
 * user-data update, an invite-reply success or a meet-state change, and each new load cancels the
 * one before it. Meets reported through onPendingToDelete are only recorded, and they are deleted
 * through DataHelper when the view is destroyed.
 */
package com.zendenix.jink.map.eventlist;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.widget.GeneralCallback;
import com.zendenix.jink.model.Const;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EventListFragment extends AbstractJinkFragment
        implements EventListViewInterface, LoadDataAsyncTask.Callback {

    private ListView mEventListView;
    private View view;
    private LoadDataAsyncTask mLoadDataAsyncTask;
    private EventListAdapter mEventListAdapter;

    /**
     * Meets waiting to be deleted, keyed by object id, so reporting the same meet twice replaces
     * the entry instead of queuing a second delete.
     */
    private HashMap<String,MeetTable> mDelPendingList;

    public static EventListFragment newInstance() {

        return new EventListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter and the pending map are created here, before onCreateView, so that init can
        // attach the adapter and a load finishing early still has an adapter to fill.
        mEventListAdapter = new EventListAdapter(activity);
        mDelPendingList = new HashMap<>();

        reloadData(true);
    }

    /**
     * Cancelling the running task means an older, slower load cannot deliver its result after a
     * newer one, because a cancelled AsyncTask skips onPostExecute.
     */
    private void reloadData(boolean shouldDismissDialog) {
        if (mLoadDataAsyncTask != null) {
            mLoadDataAsyncTask.cancel(true);
            mLoadDataAsyncTask = null;
        }
        LoadDataAsyncTask task = new LoadDataAsyncTask(shouldDismissDialog, this);
        task.execute();
        mLoadDataAsyncTask = task;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_event_list, container, false);
        init();
        return view;
    }

    private void init() {
        // Relies on the view field that onCreateView assigns just before calling init.
        mEventListView = ((ListView) view.findViewById(R.id.event_list_listview));

        View headerView = View.inflate(getActivity(), R.layout.event_list_view_header, null);
        mEventListView.addHeaderView(headerView);
        View footerView = View.inflate(getActivity(), R.layout.event_list_view_foot, null);
        mEventListView.addFooterView(footerView);

        // Card clicks reach this fragment through the adapter, so this must be set before the list
        // can show any cards.
        mEventListAdapter.setCallback(this);
        mEventListView.setAdapter(mEventListAdapter);
        // The animation wrapper delegates to the same adapter and replaces it as the list's
        // adapter, and the zero delays make cards swing in together rather than one after another.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(mEventListAdapter);
        animationAdapter.setAbsListView(mEventListView);
        animationAdapter.setInitialDelayMillis(0);
        animationAdapter.setAnimationDelayMillis(0);
        mEventListView.setAdapter(animationAdapter);


        // Brings the recent drawer back before popping, because onResume hid it while this list
        // was on screen.
        headerView.findViewById(R.id.event_list_map_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ((MainActivity) getActivity()).notifyMapShowRecentDrawer();
                Navigator.fragment().pop();
            }
        });

        headerView.findViewById(R.id.event_list_add_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Navigator.openFragment().openContact(0);
            }
        });

        headerView.findViewById(R.id.event_list_delete_all_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // With no live events, the user gets a notice that there is nothing to delete
                // instead of the delete-all confirmation.
                if (mEventListAdapter.getLiveEventCount() > 0) {
                    getDefaultDialog().showDelAllEventDialog();
                } else {
                    getDefaultDialog().showDeleteAllNoEventDialog();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the map's recent drawer while this list is visible, and onDestroyView shows it
        // again; checkActivity guards the cast to MainActivity.
        if (checkActivity()) {
            ((MainActivity) getActivity()).notifyMapHideRecentDrawer();
        }
    }

    @Override
    public void onDetach() {
        // Cancelling here keeps a load that finishes after detach from calling
        // onPostExecuteLoadData on a detached fragment.
        if (mLoadDataAsyncTask != null) {
            mLoadDataAsyncTask.cancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {

        if (checkActivity()) {
            ((MainActivity) getActivity()).notifyMapShowRecentDrawer();
        }

        // 實際進行刪除
        Iterator<MeetTable> iterator = mDelPendingList.values().iterator();
        // Removing through the iterator is the permitted way to drop entries while walking the
        // map's values view, and it leaves the map empty, so a later onDestroyView deletes nothing
        // twice.
        while (iterator.hasNext()) {
            MeetTable next = iterator.next();
            getDataHelper().delMeetByObjectId(next.getObjectId());
            iterator.remove();
        }
        super.onDestroyView();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A user-data update or a successful invite reply reloads and dismisses the progress
        // dialog, including the one onReplyClick shows, while a meet-state change lets the Boolean
        // in msg.obj decide whether to dismiss it.
        switch (msg.what) {
            case Const.ON_LOCAL_USER_DATA_UPDATED:
            case Const.ON_REPLY_INVITE_SUCCESS:
                reloadData(true);
                break;
            case Const.ACTION_NOTIFY_MEET_STATE_CHANGED:
                reloadData((Boolean) msg.obj);
                break;
            default:break;
        }
        return false;
    }

    @Override
    public void onDeleteClick(View v, MeetTable event) {

        // 顯示刪除對話框
        getDefaultDialog().showDelEventDialog(event.getObjectId());
    }

    @Override
    public void onPhoneClick(View v, UserTable user) {
        try {
            // ACTION_DIAL only fills in the dialer with the number; the user still places the
            // call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.getPhone()));
            startActivity(callIntent);
        } catch (ActivityNotFoundException activityException) {
            activityException.printStackTrace();
            Crashlytics.log("Intent.ACTION_DIAL is ActivityNotFoundException");
        }
    }

    @Override
    public void onMapClick(View view, UserTable user) {
        if (user.getLocation() != null) {

            // The location is read as "lat,lng", so "25.03,121.56" becomes
            // geo:25.03,121.56?q=25.03,121.56(name), which asks a map app to drop a labelled pin
            // there.
            String[] pureLatLng = user.getLocation().split(",");
            String lng = pureLatLng[1];
            String lat = pureLatLng[0];

            try {
                Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("geo:" + lat + "," + lng + "?q="
                                + (lat) + "," + (lng) + "(" + user.getName() + ")"));
                startActivity(geoIntent);
            } catch (ActivityNotFoundException activityException) {
                Crashlytics.log("Intent.ACTION_VIEW is ActivityNotFoundException");
                activityException.printStackTrace();
            }
        }
    }

    @Override
    public void onPendingToDelete(MeetTable event) {
        // Only records the meet; the delete itself waits until onDestroyView.
        mDelPendingList.put(event.getObjectId(), event);
    }

    @Override
    public void onReplyClick(View view, MeetTable event, boolean accept) {
        // This dialog stays up until ON_REPLY_INVITE_SUCCESS reaches handleMessage, whose
        // reloadData(true) dismisses it in onPostExecuteLoadData.
        getProgressDialog().show();
        if (accept) {
            getDataHelper().backendReplyInvite(event.getObjectId(), true);
        }else {
            getDataHelper().backendReplyInvite(event.getObjectId(), false);
        }
    }

    @Override
    public void onSettingClick(View v) {
        Navigator.openFragment().setting();
    }

    /**
     * Only a failed avatar upload reacts to a tap on the user's own avatar.
     */
    @Override
    public void onAvatarClick(View v) {
        // AVATAR_UPLOAD_STATE_FAIL: avatar upload failed
        if (getDataHelper().getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_FAIL) {
            showAvatarFailDialog();
        }
    }

    /**
     * Offers three choices: retry the new avatar, go back to the old one, or cancel and leave the
     * state at FAIL.
     */
    private void showAvatarFailDialog() {
        final Dialog dialog = new Dialog(getActivity(),
                R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_fail_avatar);

        dialog.findViewById(R.id.dialog_fail_avatar_retry_btn).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                DataHelper helper = getDataHelper();
                // The state is checked again because it can change while the dialog is open, and
                // only a FAIL state moves to PROCESSING before the upload is retried.
                if (helper.getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_FAIL) {
                    helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_PROCESSING);
                    Bitmap newAvatar = helper.getCurrentUserNewAvatar();
                    updateCurrentUserAvatar(newAvatar);
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.dialog_fail_avatar_previous_btn).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                final DataHelper helper = getDataHelper();
                if (helper.getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_FAIL) {
                    helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_PROCESSING);
                    final Bitmap oldAvatar = helper.getCurrentUserOldAvatar();
                    // The state becomes SUCCESS only when the callback runs, after listeners have
                    // been told the user changed, so it stays PROCESSING until the old avatar is
                    // stored.
                    helper.setCurrentUserAvatar(oldAvatar, new GeneralCallback() {
                        @Override
                        public void callback() {
                            notifyCurrentUserUpdated();
                            helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_SUCCESS);
                        }
                    });
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.dialog_fail_avatar_cancel_btn).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    @Override
    public void onPostExecuteLoadData(List<CardData> data, boolean shouldDismissDialog) {
        // Clearing first makes each load replace the list instead of adding to it.
        mEventListAdapter.clear();
        mEventListAdapter.addAll(data);
        mEventListAdapter.notifyDataSetChanged();

        // When the flag is false, any progress dialog that is showing stays open.
        if (shouldDismissDialog) {
            getProgressDialog().dismiss();
        }
    }
}
