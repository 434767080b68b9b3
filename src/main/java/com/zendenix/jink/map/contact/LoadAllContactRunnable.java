/*
 * Builds the section list for the contact picker and hands it back through the handler with the
 * load-complete code. Sections come in a fixed order: Recent users looked up from a
 * comma-separated id string (added only if any are found), then Friends with activated accounts
 * matched by phone, then one section per device contact group holding contacts without an
 * activated account. Each contact is placed at most once, by its formatted first phone number, and
 * the current user's own phone is skipped.
 */
package com.zendenix.jink.map.contact;

import android.os.Handler;

import com.zendenix.jink.R;
import com.zendenix.jink.components.threading.AbstractJinkRunnable;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.ContactGroup;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.ArrayList;

public class LoadAllContactRunnable extends AbstractJinkRunnable {
  
  /**
   * Both fixed sections have a null title and take their label from a string resource.
   */
  private AllContactGroup mRecentList = new AllContactGroup();
  private AllContactGroup mFriendWithJinkList = new AllContactGroup();
  
  private ArrayList<AllContactGroup> mAllUserList = new ArrayList<AllContactGroup>();
  
  private ArrayList<ContactGroup> mContactGroupList = null;
  private String mRecentUserIdList = null;

  public LoadAllContactRunnable(Handler handler,
      ArrayList<ContactGroup> contactGroupArrayList, String recentUserIdList) {
    super(handler);
    mContactGroupList = contactGroupArrayList;
    mRecentUserIdList = recentUserIdList;
    mRecentList.titleResource = R.string.contact_group_recent_title;
    mFriendWithJinkList.titleResource = R.string.contact_group_friends_title;
  }

  @Override
  public void run() {
    convertRecentStringToUser();
    
    if (mRecentList.contactUserArrayList.size() > 0) {
      mAllUserList.add(mRecentList);
    }
    
    // Added before the contact groups so it stays right after Recent; it is removed again if no
    // friend is found.
    mAllUserList.add(mFriendWithJinkList);
    convertContactDataToUser();
    
    // handler message code for the loaded contact list
    returnDataByHandler(Const.ON_ALL_CONTACT_LOAD_COMPLETE, mAllUserList);
  }
  
  private void convertRecentStringToUser() {
    // A null or empty id string leaves the Recent section empty, so run does not add it.
    if (mRecentUserIdList != null && mRecentUserIdList.length() > 0) {
      String[] userArray = mRecentUserIdList.split(",");
      DataHelper helper = Utils.getDataHelper();
      ArrayList<AllContactUser> recentUserList = new ArrayList<AllContactUser>();
      for (int i = 0; i < userArray.length; ++i) {
        String id = userArray[i];
        
        UserTable user = helper.getUserById(id);
        // Ids with no stored user are skipped, as is the user whose object id equals
        // Const.MR_JINK_OBJECTID; the order follows the id string.
        if (user != null && !user.getObjectId().equals(Const.MR_JINK_OBJECTID)) {
          AllContactUser contactUser = new AllContactUser();
          contactUser.convertUserTable(user);
          recentUserList.add(contactUser);
        }
      }
      mRecentList.contactUserArrayList = recentUserList;
    }
  }
  
  private void convertContactDataToUser() {
    DataHelper helper = Utils.getDataHelper();
    // When the contact group list is null or empty this block is skipped, so the Friends section
    // stays in place with no users.
    if (mContactGroupList != null && mContactGroupList.size() > 0) {
      ArrayList<AllContactUser> friendsWithJinkList = new ArrayList<AllContactUser>();
      String currentUserPhone = Utils.getDataHelper().getCurrentUserPhone();
      for (ContactGroup group : mContactGroupList) {
        AllContactGroup convertedGroup = new AllContactGroup();
        convertedGroup.title = group.title;
        
        ArrayList<AllContactUser> convertedUserList = new ArrayList<AllContactUser>();
        
        for (ContactInfo info : group.contactInfoList) {
          // Contacts without a phone number are skipped, and only the first number is used for
          // matching and display.
          if (info.phoneNumbers.size() > 0) {
            String phoneNumber = info.phoneNumbers.get(0);
            String formattedPhone = StringUtils.createPhoneNumberFormat(phoneNumber);
            // The duplicate check happens before the user lookup, so a phone already seen in an
            // earlier section, in the group being built or in the pending friends list is dropped.
            if (currentUserPhone.equals(formattedPhone) || isPhoneExists(formattedPhone, convertedUserList, friendsWithJinkList) ) {
              continue;
            }
            UserTable user = helper.getUserByPhone(formattedPhone);
            
            // Activated users go to the shared Friends list; anyone else, including stored but
            // inactive users, stays in this contact group under the device name and raw number.
            if (user != null && user.isUserActivated()) {
              AllContactUser friendWithJinkUser = new AllContactUser();
              friendWithJinkUser.convertUserTable(user);
              friendsWithJinkList.add(friendWithJinkUser);
            } else {
              AllContactUser contactUser = new AllContactUser();
              contactUser.setName(info.name);
              contactUser.setDisplayPhone(info.phoneNumbers.get(0));
              contactUser.setPhone(formattedPhone);
              convertedUserList.add(contactUser);
            }
            
          } 
          convertedGroup.contactUserArrayList = convertedUserList;
        }
        if (convertedGroup.contactUserArrayList.size() > 0) {
          mAllUserList.add(convertedGroup);
        }
      }
      
      // If no friend was found, the pre-added Friends section is removed; otherwise its users are
      // filled in only now, which is why isPhoneExists also needs the local list.
      if (friendsWithJinkList.size() == 0) {
        mAllUserList.remove(mFriendWithJinkList);
      } else {
        mFriendWithJinkList.contactUserArrayList = friendsWithJinkList;
      }
    }
  }
  
  /**
   * Checks the sections already in the result, then the group being built, then the friends
   * gathered so far. The last two are not yet reachable through mAllUserList, because the Friends
   * section's list is only set at the end.
   */
  private boolean isPhoneExists(String phoneNumberFormat, ArrayList<AllContactUser> currentUserList, ArrayList<AllContactUser> friendsWithJinkList) {
    for (AllContactGroup allContactGroup : mAllUserList) {
      for (AllContactUser allContactUser : allContactGroup.contactUserArrayList) {
        // Recent users known only from Firebase (a chat partner) have no phone.
        if (phoneNumberFormat.equals(allContactUser.getPhone())) {
          return true;
        }
      }
    }
    
    for (AllContactUser allContactUser : currentUserList) {
      if (allContactUser.getPhone().equals(phoneNumberFormat)) {
        return true;
      }
    }
    
    for (AllContactUser allContactUser : friendsWithJinkList) {
      if (allContactUser.getPhone().equals(phoneNumberFormat)) {
        return true;
      }
    }
    
    return false;
  }
  
}
