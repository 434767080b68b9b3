/*
 * Decides which invite events appear in the list and drives a GlobalEventViewListener to show
 * them. A set of event object ids mirrors what has been added, so each event is added at most
 * once, and the list is hidden when the set becomes empty. restoreGlobalEvents reloads stored
 * meets through addGlobalEvent, so restored meets pass the same duplicate and user checks.
 */
package com.zendenix.jink.map.globalevent;

import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.eventlist.CardData;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;

import java.util.Collection;
import java.util.HashSet;

public class GlobalEventPresenterImpl implements GlobalEventPresenter {

    @SuppressWarnings("unused")
    private static final String TAG = GlobalEventPresenterImpl.class.getSimpleName();

    private GlobalEventViewListener mGlobalEventView = null;
    private HashSet<String> mEventIdList = null;

    public GlobalEventPresenterImpl(GlobalEventViewListener globalEventView) {
        mGlobalEventView = globalEventView;
        mEventIdList = new HashSet<>();
    }

    public void restoreGlobalEvents() {
        DataHelper helper = Utils.getDataHelper();
        Collection<MeetTable> existGlobalEvent = helper.getAllMeets();

        // A meet is kept only if it is PENDING, its stateCount is not 1 and its participator is
        // the current user. A meet dismissed with not now was saved with stateCount 1, so it is
        // skipped here.
        for (MeetTable event : existGlobalEvent) {
            // restore invite from show later
            if (event.getState() == MeetState.PENDING
                && event.getStateCount() != 1
                && event.getParticipator().equals(helper.getCurrentUserId())) {

                addGlobalEvent(event);
            }
        }
    }

    public void addGlobalEvent(MeetTable event) {

        if (checkAddEventValidation(event.getObjectId())) {
            DataHelper helper = Utils.getDataHelper();
            UserTable user = helper.getUserByMeetId(event.getObjectId());
            // When no user is found for the meet, nothing is added and the id is not recorded, so
            // a later call can still add it.
            if (user != null) {
                mEventIdList.add(event.getObjectId());
                mGlobalEventView.onAddItem(new CardData(user, event));
                mGlobalEventView.onShowList();
            }
        }
    }

    private boolean checkAddEventValidation(String eventId) {
        return mEventIdList.contains(eventId) == false;
    }

    public void removeGlobalEvent(MeetTable event) {

        UserTable user = Utils.getDataHelper().getUserById(event.getOtherUserObjectId(Utils.getDataHelper().getCurrentUserId()));
        // The adapter removes by event id only, so the user placed in this CardData does not
        // affect which row is removed.
        mGlobalEventView.onRemoveItem(new CardData(user, event));
        mEventIdList.remove(event.getObjectId());

        // The list is hidden whenever the set ends up empty, even if this event was never in it.
        if (mEventIdList.size() == 0) {
            mGlobalEventView.onHideList();
        }
    }

    public void clearEvents() {
        mEventIdList.clear();
    }

}
