package com.zendenix.jink.map.event.runnable;

import android.os.Handler;

import com.zendenix.jink.components.threading.AbstractJinkRunnable;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.event.CreateEventUser;
import com.zendenix.jink.model.ContactGroup;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.ArrayList;

/**
 * Since there are two data sources (Contact and User) for create event activity, this class helps to combine data
 * from two sources into same formatting for later selection.
 *
 */
public class LoadEventContactRunnable extends AbstractJinkRunnable {

    private ArrayList<CreateEventUser> mAllUserList;
    private ArrayList<ContactGroup> mContactGroupList;
    private String mRecentUserIdList;

    public LoadEventContactRunnable(Handler returnHandler, ArrayList<ContactGroup> contactGroupArrayList, String recentUserIdList) {
        super(returnHandler);
        mAllUserList = new ArrayList<CreateEventUser>();
        mContactGroupList = contactGroupArrayList;
        mRecentUserIdList = recentUserIdList;
    }

    /**
     * Recent users are added before contacts so that isPhoneExists can skip a contact whose number
     * already belongs to a recent user. Recent users themselves are never checked, so swapping
     * these calls would let duplicates through.
     */
    public void run() {    // Run in non-UI thread.
        // User list.
        convertRecentStringToUser();

        // Simple contact list.
        convertContactDataToUser();

        returnDataByHandler(Const.ON_CREATE_EVENT_CONTACT_LOADED, mAllUserList);
    }

    private void convertRecentStringToUser() {
        if (mRecentUserIdList != null && mRecentUserIdList.length() > 0) {
            // Ids are comma separated. Ids with no stored user are skipped, and a repeated id is
            // added once per occurrence because nothing here removes duplicates.
            String[] userArray = mRecentUserIdList.split(",");

            DataHelper helper = Utils.getDataHelper();
            for (int i = 0; i < userArray.length; i++) {
                String id = userArray[i];
                UserTable user = helper.getUserById(id);
                // The user whose object id is MR_JINK_OBJECTID is never added to the list.
                if (user != null && ! user.getObjectId().equals(Const.MR_JINK_OBJECTID)) {
                    CreateEventUser createEventUser = new CreateEventUser();
                    createEventUser.setName(user.getName());
                    createEventUser.setPhone(user.getPhone());
                    createEventUser.setAvatar(user.getAvatar());
                    createEventUser.setAvatarURL(user.getAvatarUrl());
                    mAllUserList.add(createEventUser);
                }
            }
        }
    }

    private void convertContactDataToUser() {
        if (mContactGroupList != null && mContactGroupList.size() > 0) {
            // Process the simple way about contact.
            for (ContactGroup contactGroup : mContactGroupList) {
                // Only the first phone number of each contact is used, and contacts with no number
                // are left out.
                for (ContactInfo contactInfo : contactGroup.contactInfoList) {
                    // Assuming only has one phone number.
                    if (contactInfo.phoneNumbers.size() > 0) {
                        String phoneNumber = contactInfo.phoneNumbers.get(0);

                        // The duplicate check uses the formatted number, but the entry keeps the
                        // number as stored in the contact.
                        if ( ! isPhoneExists(StringUtils.createPhoneNumberFormat(phoneNumber))) {
                            CreateEventUser user = new CreateEventUser();
                            // Assume that each user has one phone number anyway.
                            user.setName(contactInfo.name);
                            user.setPhone(contactInfo.phoneNumbers.get(0));
                            mAllUserList.add(user);
                        }
                    }
                }
            }
        }
    }

    /**
     * Formatted number match against every entry added so far, recent users and earlier contacts
     * alike.
     */
    private boolean isPhoneExists(String phoneNumberFormat) {
        boolean exists = false;
        for (CreateEventUser createEventUser: mAllUserList) {
            if (StringUtils.createPhoneNumberFormat(createEventUser.getPhone()).equals(phoneNumberFormat)) {
                exists = true;
                break;
            }
        }

        return exists;
    }


}
