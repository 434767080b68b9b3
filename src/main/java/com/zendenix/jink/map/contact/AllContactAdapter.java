/*
 * Backs a two-level contact picker that shows groups of contacts as expandable sections and tracks
 * which contacts are picked, keyed by phone number. It keeps the full group list and a display
 * list. DataFilter builds a narrowed copy by name or phone, and publishResults swaps that copy
 * into the display list, rebinds the list view and re-expands every group. The action type decides
 * which membership badges appear and who may be picked: types 3 and 5 read the event data from
 * setEventData and type 4 the member data from setUserData, so the matching setter must run before
 * rows are drawn or selectability is checked. Selection lives in an ordered phone list plus a
 * phone-to-name map used to build the joined name string.
 */
package com.zendenix.jink.map.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.map.component.JinkContactUserImageLoadingListener;
import com.zendenix.jink.utils.AvatarUtils;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AllContactAdapter extends BaseExpandableListAdapter implements Filterable {
  
  /**
   * Full unfiltered groups as passed in; the reference is kept, and every filter pass reads from
   * it.
   */
  private ArrayList<AllContactGroup> mAllUserList = null;
	/**
	 * Groups currently shown; starts as a copy of the full list and is replaced by each published
	 * filter result.
	 */
	private ArrayList<AllContactGroup> mDisplayList = new ArrayList<AllContactGroup>();
	/**
	 * Picked contacts' phones in the order they were added; the phone is the selection key
	 * throughout.
	 */
	private ArrayList<String> mSelectedUserPhoneList = new ArrayList<String>();
	/**
	 * Phone to display name for each picked contact, read by getSelectedUserNameString.
	 */
	private HashMap<String, String> mSelectUserNameMap = new HashMap<String, String>();
  
	private DataFilter mFilter = null;
  private LayoutInflater mInflater = null;
  private Context mContext = null;
  
  /**
   * Parsed from comma-separated id strings by setUserData or setEventData; null until one of them
   * runs.
   */
  private ArrayList<String> mActiveUserIdList = null;
  private ArrayList<String> mPendingUserIdList = null;
  private ArrayList<String> mDeclineUserIdList = null;
  private String mEventHostId = null;
  private ExpandableListView mExpandableListview = null;
  /**
   * Selects the badge and selectability rules: 3 and 5 use event membership, 4 uses member lists,
   * and any other value shows no badge and lets everyone be picked.
   */
  private int mActionType = 0;
  
  private OnFilterCompleteListener mOnFilterCompleteListener = null;
  /**
   * Index in the full list of the first group with a literal title, or -1 if there is none; it
   * only lines up with display positions while the list is unfiltered.
   */
  private int mFirstContactGroupPosition = -1;
  
	public AllContactAdapter(int actionType, Context context, ArrayList<AllContactGroup> allUserList, ExpandableListView listview) {
	  mActionType = actionType;
	  mInflater = LayoutInflater.from(context);
	  mContext = context;
	  mAllUserList = allUserList;
	  mDisplayList.addAll(allUserList);
	  mExpandableListview = listview;
	  mFilter = new DataFilter();
	  // Must run after mAllUserList is set, since it scans that list.
	  calculateFirstNonJinkContactGroup();
	}
	
	/**
	 * Scans from the top and stops at the first group whose title is non-null; groups with a null
	 * title take their label from titleResource instead. Example: groups [Recent(null),
	 * Friends(null), "A", "B"] give 2.
	 */
	private void calculateFirstNonJinkContactGroup() {
	  for (int i = 0; i < mAllUserList.size(); ++i) {
	    AllContactGroup temp = mAllUserList.get(i);
	    if (temp.title != null) {
	      mFirstContactGroupPosition = i;
	      break;
	    }
	  }
	}
	
	public void setOnFilterCompleteListener(OnFilterCompleteListener listener) {
	  mOnFilterCompleteListener = listener;
	}

	/**
	 * Each call replaces both lists; a null or empty string gives an empty list, otherwise the
	 * string is split on commas, so "u1,u2" gives [u1, u2]. The decline list and host id are left
	 * as they were.
	 */
	public void setUserData(String activeUserIds, String pendingUserIds) {
	  mActiveUserIdList = new ArrayList<String>();
	  if (activeUserIds != null && activeUserIds.length() > 0) {
	    mActiveUserIdList.addAll(Arrays.asList(activeUserIds.split(",")));
	  }
	  
	  mPendingUserIdList = new ArrayList<String>();
	  if (pendingUserIds != null && pendingUserIds.length() > 0) {
      mPendingUserIdList.addAll(Arrays.asList(pendingUserIds.split(",")));
    }
	}
	
	/**
	 * Same parsing as setUserData, plus declined ids and the host id; action types 3 and 5 need
	 * this called first because their checks read all four values.
	 */
	public void setEventData(String activeUserIds, String pendingUserIds, String declineUserIds, String hostId) {
	  mActiveUserIdList = new ArrayList<String>();
	  if (activeUserIds != null && activeUserIds.length() > 0) {
      mActiveUserIdList.addAll(Arrays.asList(activeUserIds.split(",")));
    }
	  
	  mPendingUserIdList = new ArrayList<String>();
	  if (pendingUserIds != null && pendingUserIds.length() > 0) {
      mPendingUserIdList.addAll(Arrays.asList(pendingUserIds.split(",")));
    }
	  
	  mDeclineUserIdList = new ArrayList<String>();
	  if (declineUserIds != null && declineUserIds.length() > 0) {
      mDeclineUserIdList.addAll(Arrays.asList(declineUserIds.split(",")));
    }
	  
	  mEventHostId = hostId;
	}
	
	/**
	 * Adopts the caller's map as the name map and appends its keys to the phone list, so the
	 * selection order follows the map's key iteration order.
	 */
	public void setSelectedUserList(HashMap<String, String> selectedUserNameList) {
	  mSelectUserNameMap = selectedUserNameList;
	  mSelectedUserPhoneList.addAll(selectedUserNameList.keySet());
	}
	
	public ArrayList<String> getSelectedUserPhoneList() {
	  return mSelectedUserPhoneList;
	}
	
	public HashMap<String, String> getSelectUserNameMap() {
	  return mSelectUserNameMap;
	}
	
	/**
	 * Returns false for anyone who already has a status in the current action: for 3 and 5 that is
	 * active, pending, declined or the host; for 4 it is active or pending. Other action types let
	 * every user be picked.
	 */
	public boolean checkIfUserSelectable(AllContactUser user) {

    // action types 3 and 5 work on event members
    if ((mActionType == 3 || mActionType == 5)
        && (mActiveUserIdList.contains(user.getId()) || mPendingUserIdList.contains(user.getId()) 
        || mDeclineUserIdList.contains(user.getId()) || mEventHostId.equals(user.getId())) ) {
      
      return false;
    }
    
    // action type 4 works on group members
    if (mActionType == 4 
        && (mActiveUserIdList.contains(user.getId()) || mPendingUserIdList.contains(user.getId())) ) {
      return false;
    }
	  return true;
	}
	
	public void addSelectedUser(AllContactUser user) {
	  mSelectedUserPhoneList.add(user.getPhone());
	  mSelectUserNameMap.put(user.getPhone(), user.getName());
	}
	
	/**
	 * Clears both selection structures first, so afterwards exactly one contact is picked.
	 */
	public void addSingleSelectedUser(AllContactUser user) {
	  mSelectedUserPhoneList.clear();
	  mSelectUserNameMap.clear();
	  addSelectedUser(user);
	}
	
	/**
	 * Matches by phone, so two entries sharing a phone count as selected together.
	 */
	public boolean checkIfUserIsSelected(AllContactUser user) {
	  return mSelectedUserPhoneList.contains(user.getPhone());
	}
	
	/**
	 * Removes the phone from both the ordered list and the name map so the two stay in step.
	 */
	public void removeUserFromSelected(AllContactUser user) {
	  mSelectedUserPhoneList.remove(user.getPhone());
	  mSelectUserNameMap.remove(user.getPhone());
	}
	
	/**
	 * Expands by index over the current display list; called after each filter publish so every
	 * section is open once the list is rebound.
	 */
	public void expandAll() {
	  for (int i = 0, count = getGroupCount(); i < count; i++){
	    mExpandableListview.expandGroup(i);
	  }
	}

  @Override
  public int getGroupCount() {
    return mDisplayList.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return mDisplayList.get(groupPosition).contactUserArrayList.size();
  }

  @Override
  public AllContactGroup getGroup(int groupPosition) {
    return mDisplayList.get(groupPosition);
  }

  @Override
  public AllContactUser getChild(int group, int child) {
    return mDisplayList.get(group).contactUserArrayList.get(child);
  }

  /**
   * Every group and child reports id 0, paired with hasStableIds returning false.
   */
  @Override
  public long getGroupId(int groupPosition) {
    return 0;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return 0;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded,
      View convertView, ViewGroup parent) {
    
    ContactGroupViewHolder holder;
    
    // A new header is inflated only when no recycled view is passed in; the holder kept in its tag
    // avoids repeated view lookups.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.recent_drawer_contact_header, null);
      holder = new ContactGroupViewHolder();
      holder.groupTitleText = (TextView) convertView.findViewById(R.id.invite_contact_header_textview);
      holder.groupSubTitleText = (TextView) convertView.findViewById(R.id.invite_contact_subheader_textview);
      convertView.setTag(holder);
    } else {
      holder = (ContactGroupViewHolder) convertView.getTag();
    }
    
    // Hidden by default so a recycled header never keeps a subheader shown for another group.
    holder.groupSubTitleText.setVisibility(View.GONE);
    
    AllContactGroup group = getGroup(groupPosition);
    String title = group.title;
    // A null title marks a resource-titled group; with no resource set, the header falls back to
    // "#".
    if (title == null) {
      if (group.titleResource != 0) {
        title = mContext.getString(group.titleResource);
      } else {
        title = "#";
      }
      holder.groupTitleText.setBackgroundResource(R.color.contact_header_jink_background);
    } else if (mFirstContactGroupPosition == groupPosition && mFilter.mFilteredList.size() == 0) {
      holder.groupSubTitleText.setVisibility(View.VISIBLE);
      holder.groupTitleText.setBackgroundResource(R.color.contact_header_contact_background);
    } else {
      holder.groupTitleText.setBackgroundResource(R.color.contact_header_contact_background);
    }
    holder.groupTitleText.setText(title.trim());
    
    return convertView;
  }
  
  private class ContactGroupViewHolder {
    public TextView groupTitleText;
    public TextView groupSubTitleText;
  }
  
  private class ContactChildViewHolder {
    public ImageView avatarImage;
    public TextView avatarAbbrText;
    public TextView userNameText;
    public ImageView activatedImage;
    public TextView userPhoneText;
    public TextView invitedTextView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition,
      boolean isLastChild, View convertView, ViewGroup parent) {
    
    ContactChildViewHolder holder;
    
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.all_contact_list_item, parent, false);
      holder = new ContactChildViewHolder();
      holder.avatarImage = (ImageView) convertView.findViewById(R.id.all_contact_item_avatar_imageview);
      holder.avatarAbbrText = (TextView) convertView.findViewById(R.id.all_contact_item_abbr_textview);
      holder.activatedImage = (ImageView) convertView.findViewById(R.id.all_contact_item_active_imageview);
      holder.userNameText = (TextView) convertView.findViewById(R.id.all_contact_item_username_textview);
      holder.userPhoneText = (TextView) convertView.findViewById(R.id.all_contact_item_phone_textview);
      holder.invitedTextView = (TextView) convertView.findViewById(R.id.all_contact_item_invited_textview);
      convertView.setTag(holder);
    } else {
      holder = (ContactChildViewHolder) convertView.getTag();
    }
    
    AllContactUser contactInfo = getChild(groupPosition, childPosition);
    
    // A non-null id marks a registered user, who gets a status badge, a stored id tag and avatar
    // handling; otherwise the row is a plain phone contact.
    if (contactInfo.getId() != null) {
      holder.avatarImage.setTag(R.id.recent_drawer_contact_user_id, contactInfo.getId());
      // Checks run in order, so a user on several lists shows only the first match: going, then
      // invited, then not going, then host.
      if (mActionType == 3 || mActionType == 5) {
        if (mActiveUserIdList.contains(contactInfo.getId())) {
          holder.invitedTextView.setVisibility(View.VISIBLE);
          holder.invitedTextView.setBackgroundResource(R.drawable.contact_active_background);
          holder.invitedTextView.setText(mContext.getString(R.string.event_detail_member_going));
        } else if (mPendingUserIdList.contains(contactInfo.getId())) {
          holder.invitedTextView.setVisibility(View.VISIBLE);
          holder.invitedTextView.setBackgroundResource(R.drawable.contact_invited_background);
          holder.invitedTextView.setText(mContext.getString(R.string.event_detail_member_invited));
        } else if (mDeclineUserIdList.contains(contactInfo.getId())) {
          holder.invitedTextView.setVisibility(View.VISIBLE);
          holder.invitedTextView.setBackgroundResource(R.drawable.contact_not_going_background);
          holder.invitedTextView.setText(mContext.getString(R.string.event_detail_member_not_going));
        } else if (mEventHostId.equals(contactInfo.getId())) {
          holder.invitedTextView.setVisibility(View.VISIBLE);
          holder.invitedTextView.setBackgroundResource(R.drawable.contact_host_background);
          holder.invitedTextView.setText(mContext.getString(R.string.contact_event_host));
        } else {
          holder.invitedTextView.setVisibility(View.GONE);
        }
      } else if (mActionType == 4) {
        if (mActiveUserIdList.contains(contactInfo.getId())) {
          holder.invitedTextView.setVisibility(View.VISIBLE);
          holder.invitedTextView.setBackgroundResource(R.drawable.contact_active_background);
          holder.invitedTextView.setText(mContext.getString(R.string.contact_in_group));
        } else if (mPendingUserIdList.contains(contactInfo.getId())) {
          holder.invitedTextView.setVisibility(View.VISIBLE);
          holder.invitedTextView.setBackgroundResource(R.drawable.contact_pending_background);
          holder.invitedTextView.setText(mContext.getString(R.string.contact_invited));
        } else {
          holder.invitedTextView.setVisibility(View.GONE);
        }
      } else {
        holder.invitedTextView.setVisibility(View.GONE);
      }
      // Reset before the selection check below because the view may be recycled from a picked row.
      holder.activatedImage.setVisibility(View.INVISIBLE);
      byte[] userAvatar = contactInfo.getAvatar();
      // Uses the stored avatar bytes when they decode to a bitmap; empty bytes or a failed decode
      // fall back to the default avatar with initials and a URL load.
      if (userAvatar != null && userAvatar.length != 0) {
        Bitmap bitmapAvatar = BitmapUtils.convertByteArrayToBitmap(userAvatar);
        if (bitmapAvatar != null) {
          holder.avatarImage.setImageDrawable(new RoundedAvatarDrawable(bitmapAvatar, bitmapAvatar.getHeight(), bitmapAvatar.getWidth()));
          holder.avatarAbbrText.setVisibility(View.GONE);
        } else {
          setNoExistingAvatarView(holder.avatarImage, holder.avatarAbbrText, contactInfo);
        }
      } else {
        setNoExistingAvatarView(holder.avatarImage, holder.avatarAbbrText, contactInfo);
      }
    } else {
      holder.invitedTextView.setVisibility(View.GONE);
      holder.activatedImage.setVisibility(View.INVISIBLE);
      holder.avatarImage.setImageResource(R.drawable.recent_drawer_contact_default_avatar);
      // Cleared so a recycled view does not carry the previous row's user id.
      holder.avatarImage.setTag(R.id.recent_drawer_contact_user_id, null);
      setAvatarAbbrText(holder.avatarAbbrText, contactInfo.getName());
    }
    
    holder.userNameText.setText(contactInfo.getName());
    holder.userPhoneText.setText(contactInfo.getDisplayPhone());
    
    // Selection is looked up by phone, not id, so plain contacts without an id can be picked too.
    if (mSelectedUserPhoneList.contains(contactInfo.getPhone())) {
      holder.activatedImage.setVisibility(View.VISIBLE);
    }
    
    return convertView;
  }
  
  /**
   * Shows the default image and initials at once, then, if the contact has an avatar URL, starts
   * an asynchronous load whose listener receives the contact and both views.
   */
  private void setNoExistingAvatarView(ImageView avatarImage, TextView avatarAbbrText, AllContactUser contactInfo) {
    avatarImage.setImageResource(R.drawable.recent_drawer_contact_default_avatar);
    avatarAbbrText.setVisibility(View.VISIBLE);
    setAvatarAbbrText(avatarAbbrText, contactInfo.getName());
    if (contactInfo.getAvatarURL() != null) {
      Utils.printLog("Image", "loading image for " + contactInfo.getName() +  " with url = " + contactInfo.getAvatarURL());
      ImageLoader.getInstance().loadImage(contactInfo.getAvatarURL(),
          new JinkContactUserImageLoadingListener(contactInfo, avatarImage, avatarAbbrText));
    }
  }
  
  private void setAvatarAbbrText(TextView abbrText, String name) {
    abbrText.setVisibility(View.VISIBLE);
    abbrText.setText(AvatarUtils.obtainAvatarAbbrString(name));
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }
  
  /**
   * The constructor already creates the filter; this only builds one if the field is null.
   */
  public Filter getFilter() {
    if (mFilter == null) {
      mFilter = new DataFilter();
    } 
    return mFilter;
  }
  
  /**
   * Runs the search on the Filter's worker thread and applies the result on the UI thread.
   */
  private class DataFilter extends Filter {
    
    /**
     * Last published filtered list; empty when no filter is active, which getGroupView uses to
     * decide whether to show the subheader.
     */
    ArrayList<AllContactGroup> mFilteredList = new ArrayList<AllContactGroup>();

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();
      if (constraint != null && constraint.length() != 0) {
        // Each pass builds a new list. publishResults stores it as mFilteredList on the UI thread,
        // so this thread never changes a list that is being read.
        ArrayList<AllContactGroup> filteredList = new ArrayList<AllContactGroup>();
        // The query is lowercased and compared against lowercased names, while phones are compared
        // as stored. Example: "AN" matches a contact named "Dana", and "555" matches any phone
        // containing 555.
        String current = constraint.toString().toLowerCase();
        for (AllContactGroup contactGroup : mAllUserList) {
          // Copies each group's labels into a fresh group that holds only the matching contacts,
          // so the source groups are never changed; groups left empty are dropped.
          AllContactGroup newList = new AllContactGroup();
          newList.title = contactGroup.title;
          newList.titleResource = contactGroup.titleResource;
          for (AllContactUser info : contactGroup.contactUserArrayList) {
            String name = info.getName().toLowerCase();
            String phone = info.getPhone();
            if (name.contains(current) || phone.contains(current)) {
              newList.contactUserArrayList.add(info);
            }
          }
          if (newList.contactUserArrayList.size() != 0) {
            filteredList.add(newList);
          }
        }
        results.count = filteredList.size();
        results.values = filteredList;
      } else {
        // An empty or null query returns the full list itself, which publishResults recognises by
        // identity.
        results.count = mAllUserList.size();
        results.values = mAllUserList;
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // The count passed on is the number of groups, not contacts: two matches in one group report
      // 1.
      if (mOnFilterCompleteListener != null) {
        mOnFilterCompleteListener.onFilterComplete(results.count);
      }
      if (results.values != null) {
        // Identity with the full list means no filter, which is stored as an empty list; otherwise
        // the filtered groups are kept.
        mFilteredList = results.values == mAllUserList
            ? new ArrayList<AllContactGroup>() : (ArrayList<AllContactGroup>) results.values;
        // A fresh copy of the outer list, so later changes to mDisplayList never touch the full
        // list.
        mDisplayList = new ArrayList<AllContactGroup>();
        mDisplayList.addAll((ArrayList<AllContactGroup>) results.values);
        // Rebinding the adapter refreshes the rows, after which every group is expanded again.
        mExpandableListview.setAdapter(AllContactAdapter.this);
        mExpandableListview.postInvalidate();
        expandAll();
      }
    }
  }
  
  public interface OnFilterCompleteListener {
    
    void onFilterComplete(int resultCount);
    
  }
  
  /**
   * Joins the names of picked contacts in selection order with ", ": phones "p1" and "p2" with
   * names "Ann" and "Bob" give "Ann, Bob". An empty name map gives "".
   */
  public String getSelectedUserNameString() {
    if (mSelectUserNameMap.size() == 0) {
      return "";
    }
    
    ArrayList<String> nameList = new ArrayList<String>();
    for (String phone : mSelectedUserPhoneList) {
      nameList.add(mSelectUserNameMap.get(phone));
    }
    
    String usernames = nameList.get(0);
    if (nameList.size() > 1) {
      for (int i = 1; i < nameList.size(); ++i) {
        usernames += ", " + nameList.get(i);
      }
    }
    return usernames;
  }
}
