/*
 * Handles Universal Image Loader callbacks for one contact's avatar. On completion it draws the
 * bitmap as a rounded avatar and hides the abbreviation text. It does this only while the image
 * view's tag still holds this contact's id, and it queues a StoreBitmapRunnable for the bitmap
 * either way. On cancellation it falls back to avatar bytes stored in the user record with the
 * same id. Start and failure are only logged and leave the view as it was.
 */
package com.zendenix.jink.map.component;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.contact.AllContactUser;
import com.zendenix.jink.map.contact.StoreBitmapRunnable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class JinkContactUserImageLoadingListener implements ImageLoadingListener {

    private AllContactUser mContactInfo = null;
    private TextView mAvatarAbbrTextView = null;
    /**
     * Taken from the contact at construction; compared with the view's tag to tell whether the
     * view still belongs to this contact.
     */
    private String mObjectId;
    private ImageView mAvatarImageView = null;

    public JinkContactUserImageLoadingListener(AllContactUser contactInfo, ImageView avatarImageView, TextView avatarAbbrTextView) {
        mContactInfo = contactInfo;
        mObjectId = contactInfo.getId();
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
            // The view may have been rebound to another contact during the load, so the tag
            // decides whether this bitmap may be shown; a tag that is not a String would fail this
            // cast.
            String currentUserId = (String) mAvatarImageView.getTag(R.id.recent_drawer_contact_user_id);

            if (currentUserId != null && currentUserId.equals(mObjectId)) {
                // Load into image view on the main thread, this listener is already on the UI thread
                RoundedAvatarDrawable roundedAvatarDrawable = new RoundedAvatarDrawable(loadedImage, loadedImage.getHeight(), loadedImage.getWidth());
                mAvatarImageView.setImageDrawable(roundedAvatarDrawable);
                mAvatarAbbrTextView.setVisibility(View.GONE);
            }

            // Queued outside the tag check, so the bitmap reaches StoreBitmapRunnable even when
            // the view has moved on to someone else.
            ThreadUtils.addRunnable(new StoreBitmapRunnable(mContactInfo, loadedImage));
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        Utils.printLog("Image", "onLoadingCancelled for " + mObjectId);

        // since this is cancelled, we will load up local images instead
        DataHelper dataHelper = Utils.getDataHelper();
        // The contact id is used as the user id for the stored-record lookup.
        UserTable senderTable = dataHelper.getUserById(mObjectId);
        // A missing record, a null avatar or a zero-length array leaves the view unchanged.
        if (senderTable != null && senderTable.getAvatar() != null && senderTable.getAvatar().length > 0) {
            Bitmap bitmap = BitmapUtils.convertByteArrayToBitmap(senderTable.getAvatar());
            // Read as Object and compared with equals, so a tag of another type simply fails the
            // match.
            Object currentUserId = mAvatarImageView.getTag(R.id.recent_drawer_contact_user_id);
            if (bitmap != null && currentUserId != null && currentUserId.equals(mObjectId)) {
                RoundedAvatarDrawable roundedAvatarDrawable = new RoundedAvatarDrawable(bitmap, bitmap.getHeight(), bitmap.getWidth());
                mAvatarImageView.setImageDrawable(roundedAvatarDrawable);
                mAvatarAbbrTextView.setVisibility(View.GONE);
            }
        }
    }
}
