/*
 * Caches the subviews of one recent drawer row so the adapter can bind avatar, abbreviation, name,
 * badge, mask and background without searching the layout again. Each field is looked up once when
 * the holder is created.
 */
package com.zendenix.jink.map.recent;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.R;

/**
 * View Holder for recent drawer list items
 */
public class RecentDrawerViewHolder extends RecyclerView.ViewHolder {

    public final View itemLayout;
    public final ImageView avatarImage;
    public final TextView abbrText;
    public final TextView nameText;
    public final TextView badgeText;
    public final View maskImage;
    public final View backgroundImage;

    /**
     * Views are found by id inside the given item view. The avatar and the three text fields are
     * cast to ImageView and TextView. The layout, mask and background stay plain View references.
     */
    public RecentDrawerViewHolder(View itemView) {
        super(itemView);

        itemLayout = itemView.findViewById(R.id.contact_drawer_item_layout);
        avatarImage = (ImageView) itemView.findViewById(R.id.contact_drawer_user_image);
        abbrText = (TextView) itemView.findViewById(R.id.contact_drawer_user_abbr_textview);
        nameText = (TextView) itemView.findViewById(R.id.contact_drawer_user_name_text);
        badgeText = (TextView) itemView.findViewById(R.id.contact_drawer_user_badge_text);
        maskImage = itemView.findViewById(R.id.contact_drawer_user_mask_view);
        backgroundImage = itemView.findViewById(R.id.contact_drawer_user_background);
    }
}
