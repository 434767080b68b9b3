package com.zendenix.jink.utils;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;

/**
 * Helpers for the default avatar: the letter drawn over it, and the badge beside an avatar.
 */
public class AvatarUtils {

    /**
     * The first letter or digit of the name (or phone number), upper-cased; "" when there is none.
     */
    public static String obtainAvatarAbbrString(String name) {
        if (name != null) {
            for (int i = 0; i < name.length(); i = name.offsetByCodePoints(i, 1)) {
                int codePoint = name.codePointAt(i);
                if (Character.isLetterOrDigit(codePoint)) {
                    return new String(Character.toChars(codePoint)).toUpperCase();
                }
            }
        }
        return "";
    }

    /**
     * Badge of a user: unread messages of the user's chat room and the state of the user's meet.
     * The user has an invite when the meet is pending and the user is its host.
     */
    public static void setupBadgeTextView(Resources resources, TextView badgeText, UserTable user) {
        DataHelper dataHelper = Utils.getDataHelper();
        int unreadCount = dataHelper.getUnreadMessageCount(user.getChatRoomId());
        MeetTable meet = dataHelper.getMeetById(user.getMeetId());
        boolean isMeetRunning = meet != null && meet.getState().isRunning();
        boolean hasInvite = meet != null && meet.getState().isPending() && meet.isHostObjectId(user.getObjectId());
        setupBadgeTextView(resources, badgeText, unreadCount, isMeetRunning, hasInvite);
    }

    /**
     * Badge of a chat room: its unread messages; a 1:1 room also shows the other user's meet state.
     */
    public static void setupBadgeTextView(Resources resources, TextView badgeText, ChatRoomTable chatRoom) {
        DataHelper dataHelper = Utils.getDataHelper();
        int unreadCount = dataHelper.getUnreadMessageCount(chatRoom.getId());
        boolean isMeetRunning = false;
        boolean hasInvite = false;
        if (chatRoom.getOtherUserId() != null) {
            UserTable user = dataHelper.getUserById(chatRoom.getOtherUserId());
            if (user != null) {
                MeetTable meet = dataHelper.getMeetById(user.getMeetId());
                isMeetRunning = meet != null && meet.getState().isRunning();
                hasInvite = meet != null && meet.getState().isPending() && meet.isHostObjectId(user.getObjectId());
            }
        }
        setupBadgeTextView(resources, badgeText, unreadCount, isMeetRunning, hasInvite);
    }

    /**
     * The badge shows the unread count, or an empty dot for an invite alone, and is hidden when
     * there is neither. Its colour tells a running meet (green), an invite (orange) and plain
     * unread messages apart.
     */
    public static void setupBadgeTextView(Resources resources, TextView badgeText, int unreadCount,
                                          boolean isMeetRunning, boolean hasInvite) {
        if (unreadCount <= 0 && !hasInvite) {
            badgeText.setVisibility(View.GONE);
            return;
        }
        int background;
        if (isMeetRunning) {
            background = R.drawable.avatar_badge_meet;
        } else if (hasInvite) {
            background = R.drawable.avatar_badge_invite;
        } else {
            background = R.drawable.map_badge_unread;
        }
        badgeText.setVisibility(View.VISIBLE);
        badgeText.setBackgroundDrawable(resources.getDrawable(background));
        badgeText.setTextColor(resources.getColor(R.color.white));
        badgeText.setText(unreadCount > 0 ? String.format("%d", unreadCount) : "");
    }
}
