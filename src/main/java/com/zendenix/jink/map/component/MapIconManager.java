package com.zendenix.jink.map.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.maps.android.clustering.Cluster;
import com.zendenix.jink.R;
import com.zendenix.jink.utils.AvatarUtils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses what a map marker shows (avatar, state ring, unread badge or group count) and has
 * MapIconGenerator draw it. A null result means the icon could not be drawn.
 */
public class MapIconManager {

    /**
     * Marker size in dp; R.drawable.ic_map_group_avatar, the renderer's size reference, is 48 dp.
     */
    private static final int MARKER_SIZE_DP = 48;
    private static final int RING_WIDTH_DP = 4;

    private final Context mContext;
    private final MapIconGenerator mIconGenerator;

    public MapIconManager(Context context) {
        mContext = context;
        mIconGenerator = new MapIconGenerator(context);
    }

    /**
     * Icon of a single user.
     * @param state not used; callers pass 0
     */
    public Bitmap makeIcon(MapUser user, int state) {
        mIconGenerator.setContentView(createAvatarView(user));
        mIconGenerator.setBackground(mContext.getResources().getDrawable(obtainStateBackground(user)));
        int unreadCount = user.getUnreadMessageCount();
        if (unreadCount > 0) {
            mIconGenerator.setGroupNumberBackground(R.drawable.map_badge_unread);
            mIconGenerator.setGroupNumberText(String.valueOf(unreadCount));
            mIconGenerator.showGroupNumber(true);
        } else {
            mIconGenerator.showGroupNumber(false);
        }
        return mIconGenerator.makeIcon();
    }

    /**
     * Icon of several users sharing one marker: the latest other user's avatar and the count.
     * @param state not used; callers pass 0
     */
    public Bitmap makeIcon(List<MapUser> users, int state) {
        MapUser latestUser = MapUser.checkLatestUser(users);
        if (latestUser == null) {
            latestUser = users.get(0);
        }
        mIconGenerator.setContentView(createAvatarView(latestUser));
        // A group with a running meet is drawn as active whatever its latest user's state.
        int background = MapUser.checkIfHaveEvent(users)
                ? R.drawable.map_img_group_user_list_active : obtainStateBackground(latestUser);
        mIconGenerator.setBackground(mContext.getResources().getDrawable(background));
        mIconGenerator.setGroupNumberBackground(R.drawable.map_icon_group_number_background);
        mIconGenerator.setGroupNumberText(String.valueOf(users.size()));
        mIconGenerator.showGroupNumber(true);
        return mIconGenerator.makeIcon();
    }

    public Bitmap makeIcon(Cluster<MapUser> cluster) {
        return makeIcon(new ArrayList<MapUser>(cluster.getItems()), 0);
    }

    /**
     * Own marker, then the fading stages of getActiveState() 0 to 3.
     */
    private int obtainStateBackground(MapUser user) {
        if (user.isUser()) {
            return R.drawable.map_img_group_current_user_list;
        }
        switch (user.getActiveState()) {
            case 0:
                return R.drawable.map_img_group_user_list_active;
            case 1:
                return R.drawable.map_img_group_user_list_inactive_a;
            case 2:
                return R.drawable.map_img_group_user_list_inactive_b;
            default:
                return R.drawable.map_img_group_user_list_inactive_c;
        }
    }

    private View createAvatarView(MapUser user) {
        float density = mContext.getResources().getDisplayMetrics().density;
        int size = (int) (MARKER_SIZE_DP * density);
        int ring = (int) (RING_WIDTH_DP * density);

        FrameLayout avatarLayout = new FrameLayout(mContext);
        avatarLayout.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        avatarLayout.setPadding(ring, ring, ring, ring);

        ImageView avatarImage = new ImageView(mContext);
        avatarImage.setScaleType(ImageView.ScaleType.FIT_XY);
        avatarLayout.addView(avatarImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Bitmap avatar = user.getAvatar();
        if (avatar == null) {
            // Same fallback as the "out of map" icons: default avatar with the name's initials.
            avatarImage.setImageResource(R.drawable.recent_drawer_contact_default_avatar);
            TextView abbrText = new TextView(mContext);
            abbrText.setTextColor(Color.WHITE);
            abbrText.setGravity(Gravity.CENTER);
            abbrText.setText(AvatarUtils.obtainAvatarAbbrString(user.getName()));
            avatarLayout.addView(abbrText, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            avatarImage.setImageDrawable(new RoundedAvatarDrawable(avatar, avatar.getHeight(),
                    avatar.getWidth()));
        }
        return avatarLayout;
    }
}
