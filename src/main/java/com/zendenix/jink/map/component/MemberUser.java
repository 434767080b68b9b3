/*
 * Holds the display data for one member row: a name, an optional avatar bitmap and an extra flag.
 * It is filled either from a UserTable row or as a summary row that carries a count.
 */
package com.zendenix.jink.map.component;

import android.graphics.Bitmap;

import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapUtils;

public class MemberUser {
    private String name = null;
    private Bitmap avatar = null;
    private boolean isExtra = false;

    public MemberUser(){}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public boolean isExtra() {
        return isExtra;
    }

    public void setIsExtra(boolean isExtra) {
        this.isExtra = isExtra;
    }

    /**
     * When the avatar bytes are null, empty or fail to decode, the avatar is left unchanged, which
     * is null on a new object.
     */
    public void setupUser(UserTable item){
        setName(item.getName());
        byte[] userAvatar = item.getAvatar();
        if(userAvatar != null && userAvatar.length != 0){
            Bitmap bitmapAvatar = BitmapUtils.convertByteArrayToBitmap(userAvatar);
            if(bitmapAvatar != null){
                setAvatar(bitmapAvatar);
            }
        }
        setIsExtra(false);
    }

    /**
     * The count is stored as the name text; for example, 5 becomes "5" for the adapter to format.
     */
    public void setupExtraUser(int userSize){
        setIsExtra(true);
        setAvatar(null);
        setName("" + userSize);
    }
}
