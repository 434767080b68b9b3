package com.zendenix.jink.map.event;

/**
 * A person that can be invited to a new event, from the stored users or the address book.
 */
public class CreateEventUser {
    private String name;
    private String phone;
    private byte[] avatar;
    private String avatarURL;

    public CreateEventUser() {
    }

    public String getName() {
        return name;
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
