/*
 * Handles Universal Image Loader callbacks for one stored user's avatar, keyed by the user's
 * object id. A completed bitmap is drawn as a rounded avatar, with the abbreviation text hidden,
 * only while the image view's tag still equals that id. The bitmap is passed to a
 * StoreBitmapRunnable for the user record whether or not it was drawn. A cancelled load falls back
 * to the avatar bytes of the record looked up again by id, and start and failure only log.
 */
package com.zendenix.jink.map.component;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.contact.StoreBitmapRunnable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class JinkUserImageLoadingListener implements ImageLoadingListener {

    private UserTable mUserTable = null;
    private TextView mAvatarAbbrTextView = null;
    /**
     * Taken from userTable.getObjectId() once, at construction, and matched against the view's tag
     * in both drawing paths.
     */
    private String mObjectId;
    private ImageView mAvatarImageView = null;

    public JinkUserImageLoadingListener(UserTable userTable, ImageView avatarImageView, TextView avatarAbbrTextView) {
        mUserTable = userTable;
        mObjectId = userTable.getObjectId();
        mAvatarImageView = avatarImageView;
        mAvatarAbbrTextView = avatarAbbrTextView;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        Utils.printLog("Image", "onLoadingStarted for " + mObjectId);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Utils.printLog("Image", "onLoadingFailed for " + mObjectId);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        Utils.printLog("Image", "finishing loading image for " + mObjectId);

        if (loadedImage != null) {
            // A recycled or rebound view carries a different id tag, and the bitmap is then not
            // drawn; the cast requires the tag to be a String or null.
            String currentUserId = (String) mAvatarImageView.getTag(R.id.recent_drawer_contact_user_id);

            if (currentUserId != null && currentUserId.equals(mObjectId)) {
                // Load into image view on the main thread, this listener is already on the UI thread
                RoundedAvatarDrawable roundedAvatarDrawable = new RoundedAvatarDrawable(loadedImage, loadedImage.getHeight(), loadedImage.getWidth());
                mAvatarImageView.setImageDrawable(roundedAvatarDrawable);
                mAvatarAbbrTextView.setVisibility(View.GONE);
            }

            // Queued outside the tag check, so the bitmap is passed on for this user even when the
            // view no longer shows them.
            ThreadUtils.addRunnable(new StoreBitmapRunnable(mUserTable, loadedImage));
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        Utils.printLog("Image", "onLoadingCancelled for " + mObjectId);

        // since this is cancelled, we will load up local images instead
        DataHelper dataHelper = Utils.getDataHelper();
        // Looks the record up again by id rather than reusing mUserTable.
        UserTable senderTable = dataHelper.getUserById(mObjectId);
        // Only a non-null, non-empty avatar array is decoded; otherwise the view keeps whatever it
        // showed.
        if (senderTable != null && senderTable.getAvatar() != null && senderTable.getAvatar().length > 0) {
            Bitmap bitmap = BitmapUtils.convertByteArrayToBitmap(senderTable.getAvatar());
            Object currentUserId = mAvatarImageView.getTag(R.id.recent_drawer_contact_user_id);
            // A null bitmap or a changed tag leaves the view untouched.
            if (bitmap != null && currentUserId != null && currentUserId.equals(mObjectId)) {
                RoundedAvatarDrawable roundedAvatarDrawable = new RoundedAvatarDrawable(bitmap, bitmap.getHeight(), bitmap.getWidth());
                mAvatarImageView.setImageDrawable(roundedAvatarDrawable);
                mAvatarAbbrTextView.setVisibility(View.GONE);
            }
        }
    }
}
