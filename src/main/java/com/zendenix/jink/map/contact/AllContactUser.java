package com.zendenix.jink.map.contact;

import com.zendenix.jink.model.dao.UserTable;

/**
 * One row of the contact picker: an app user (id set) or a plain address-book contact (id null).
 * The formatted phone is the selection key; the display phone is the number as shown.
 */
public class AllContactUser {
  private String id;
  private String name;
  private String phone;
  private String displayPhone;
  private byte[] avatar;
  private String avatarURL;

  public AllContactUser() {
  }

  public void convertUserTable(UserTable user) {
    id = user.getObjectId();
    phone = user.getPhone();
    displayPhone = user.getPhone();
    // UserTable.getName falls back to the phone when the user has no name.
    name = user.getName();
    avatar = user.getAvatar();
    avatarURL = user.getAvatarUrl();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    // An address-book contact may have no name; the list shows and filters by its number then.
    return name != null ? name : displayPhone;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getDisplayPhone() {
    return displayPhone;
  }

  public void setDisplayPhone(String displayPhone) {
    this.displayPhone = displayPhone;
  }

  public byte[] getAvatar() {
    return avatar;
  }

  public void setAvatar(byte[] avatar) {
    this.avatar = avatar;
  }

  public String getAvatarURL() {
    return avatarURL;
  }

  public void setAvatarURL(String avatarURL) {
    this.avatarURL = avatarURL;
  }
}
