/*
 * Base for the per-card-type row builders that EventListAdapter uses. It reaches context, inflater
 * and row data through the adapter, and it keeps the callback that subclasses forward clicks to.
 * It also decodes an avatar, falling back to a bundled default. AvatarAsyncTask does that decoding
 * off the main thread and applies the result only when the ViewHolder still shows the row the task
 * was started for.
 */
package com.zendenix.jink.map.eventlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zendenix.jink.R;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapKit;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;

abstract class ViewDelegator {
    private EventListAdapter mAdapter;
    /**
     * Null until setCallback, so subclasses check it before each call.
     */
    protected EventListViewInterface mCallback;

    ViewDelegator(EventListAdapter adapter) {
        mAdapter = adapter;
    }

    public Context getContext() {
        return mAdapter.getContext();
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(mAdapter.getContext());
    }

    public EventListAdapter getAdapter() {
        return mAdapter;
    }

    public void setCallback(EventListViewInterface callback) {
        this.mCallback = callback;
    }

    /**
     * 取得頭像Bitmap
     */
    protected Bitmap getAvatarBitmap(UserTable userTable) {
        Bitmap bm;
        // Any exception while reading or converting the stored bytes falls back to the default
        // user image instead of reaching the caller.
        try {
            byte[] byteArray = userTable.getAvatar();
            bm = BitmapUtils.convertByteArrayToBitmap(byteArray);
        } catch (Exception ignore) {
            bm = BitmapKit.decodeResource(getContext().getResources(), R.drawable.img_default_user);
        }
        return bm;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    class AvatarAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        private int mCurrentPos;
        private ViewHolder mHolder;

        AvatarAsyncTask(int currentPos, ViewHolder holder) {
            mCurrentPos = currentPos;
            mHolder = holder;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The row is looked up by position when the task runs, not when it was created.
            return getAvatarBitmap(mAdapter.get(mCurrentPos).getUserTable());
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            super.onPostExecute(b);
            // If a task started for position 3 finds the holder now marked 10, its view has been
            // recycled, and the bitmap is discarded instead of overwriting the newer row.
            if (mHolder.position == mCurrentPos) {
                RoundedAvatarDrawable roundedBitmap = new RoundedAvatarDrawable(b, b.getHeight(), b.getWidth());
                mHolder.avatar.setImageDrawable(roundedBitmap);
            }
        }
    }

    static class ViewHolder {
        /**
         * Written by getView at bind time and read by AvatarAsyncTask to spot recycled views.
         */
        int position;
        ImageView avatar;
    }
}
