/*
 * Shows the current user's profile with an editable name, the phone number and a round avatar, and
 * lets the user replace the avatar. onCreate loads the current user record and throws if it is
 * missing, and onCreateView fills the views from that record. A tap on the avatar opens a
 * take-or-choose photo menu, which starts CropImageActivity with request code 5. If the data
 * helper's upload state is not success, the tap instead opens a dialog to retry the new avatar,
 * restore the old one, or cancel. The cropped file is decoded off the main thread, shown, and
 * passed on as the new avatar. ON_LOCAL_USER_DATA_UPDATED messages reload the record and the
 * views.
 */
package com.zendenix.jink.map.userprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.cropimage.CropImageActivity;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapKit;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.EditableText;
import com.zendenix.jink.widget.GeneralCallback;
import com.zendenix.jink.widget.MyScrollView;
import com.zendenix.jink.widget.RoundedAvatarDrawable;
import com.zendenix.jink.model.Const;

public class UserProfileDetailFragment extends AbstractJinkFragment {

    private final static String TAG = UserProfileDetailFragment.class.getSimpleName();

    private ImageView mUserAvatar;
    private EditableText mUsername;
    private TextView mPhone;
    /**
     * Not null after onCreate. Name edits change it in place, and refreshContent replaces it only
     * with a non-null record.
     */
    private UserTable mCurrentUserTable;

    private ImageView mBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentUserTable = getCurrentUserTable();
        if (mCurrentUserTable == null) {
            // onCreateView reads this record without checks, so a missing record stops here
            // instead.
            throw new NullPointerException("Current UserTable is null.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_current_user_profile_detail, container, false);
        mUserAvatar = (ImageView) view.findViewById(R.id.user_profile_avatar_riv);
        mBack = (ImageView) view.findViewById(R.id.user_profile_back_setting_iv);
        mUsername = (EditableText) view.findViewById(R.id.user_profile_username_et);
        mPhone = (TextView) view.findViewById(R.id.user_profile_phone_tv);
        mUsername.setText(mCurrentUserTable.getName());
        mPhone.setText(mCurrentUserTable.getPhone());
        // Stored avatar bytes may be null, in which case the default image is shown.
        setAvatarData(mCurrentUserTable.getAvatar());
        setAvatarOnClickListener();
        mUsername.setOnTextUpdateListener(new EditableText.OnTextUpdateListener() {
            @Override
            public void onTextUpdate(CharSequence newText) {
                // The name is cut by StringUtils.fetchTextLength with 26 before it is stored locally and
                // sent to the backend. The progress dialog shown here is not dismissed in this
                // class.
                newText = StringUtils.fetchTextLength(newText.toString(), 26);
                mCurrentUserTable.setName(newText.toString());
                getProgressDialog().show();
                getDataHelper().backendUpdateUserName(mCurrentUserTable.getObjectId(), mCurrentUserTable);
            }
        });

        mBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mUsername.cancel();
                Navigator.fragment().pop();
            }
        });


        final MyScrollView scrollView = (MyScrollView) view.findViewById(R.id.user_profile_scrollview);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the finger lifts, the scroller task starts, and the stop listener below
                // then smooth-scrolls back to the top. The page therefore always settles at its
                // top. Returning false lets the scroll view handle the touch itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.startScrollerTask();
                }
                return false;
            }
        });
        scrollView.setOnScrollStoppedListener(new MyScrollView.OnScrollStoppedListener() {
            @Override
            public void onScrollStopped() {
                scrollView.smoothScrollTo(0, 0);
            }
        });
        return view;
    }

    /**
     * Asks the crop activity for a 1:1 crop scaled to the avatar's width and height dimensions.
     * fromPhoto picks camera (true) or gallery (false). Request code 5 must match the case in
     * onActivityResult.
     */
    private void startCropping(boolean fromPhoto) {
        Intent i = new Intent(getActivity(), CropImageActivity.class);
        i.putExtra("scale", true);
        i.putExtra("from_photo", fromPhoto);
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("outputX", (int) getResources().getDimension(R.dimen.user_profile_avatar_width));
        i.putExtra("outputY", (int) getResources().getDimension(R.dimen.user_profile_avatar_height));

        startActivityForResult(i, 5);
    }

    /**
     * Null bytes go to setAvatar as null, which falls back to the default image.
     */
    private void setAvatarData(byte[] avatar) {
        if (avatar != null) { setAvatar(BitmapUtils.convertByteArrayToBitmap(avatar)); }
        else { setAvatar(null); }
    }

    /**
     * A real bitmap clears the view's background to transparent. Null is replaced by the decoded
     * default drawable. Either way the bitmap is wrapped in a RoundedAvatarDrawable, given height
     * first and then width.
     */
    private void setAvatar(Bitmap bitmapAvatar) {
        if (bitmapAvatar != null) { mUserAvatar.setBackgroundColor(Color.TRANSPARENT); }
        else { bitmapAvatar = BitmapKit.decodeResource(getResources(), R.drawable.img_default_user); }
        mUserAvatar.setImageDrawable(new RoundedAvatarDrawable(bitmapAvatar, bitmapAvatar.getHeight(), bitmapAvatar.getWidth()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        printLog("CropImage result code = " + requestCode);
        switch (requestCode) {
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    // The crop activity returns the file path under "image-path". A null path, or
                    // a result other than RESULT_OK, changes nothing.
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        // The file is decoded in doInBackground. onPostExecute runs on the main
                        // thread, shows the bitmap, and then passes it to updateCurrentUserAvatar.
                        new AsyncTask<String, Integer, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(String... path) {
                                return BitmapKit.decodeFile(path[0]);
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                super.onPostExecute(bitmap);
                                setAvatar(bitmap);
                                updateCurrentUserAvatar(bitmap);
                            }
                        }.execute(path);
                    }
                }
                break;
        }
    }

    @Override
    public boolean handleMessage(final Message message) {
        switch (message.what) {

            // Reloads name and avatar from the stored record and binds the avatar click listener
            // again.
            case Const.ON_LOCAL_USER_DATA_UPDATED:
                refreshContent();
                setAvatarOnClickListener();
                break;

            default:
                break;
        }
        return false;
    }

    private void refreshContent() {
        UserTable userTable = getCurrentUserTable();
        if (userTable != null) {
            mCurrentUserTable = userTable;
            mUsername.setText(mCurrentUserTable.getName());
            setAvatarData(mCurrentUserTable.getAvatar());
        }
    }

    /**
     * A null title gives a dialog without a title. The dialog is already shown when returned.
     */
    private Dialog showMenuDialog(String[] menuString, DialogInterface.OnClickListener listenerController, String title) {
        // Wraps the activity in AppTheme so the dialog uses that theme. The listener receives the
        // index of the tapped row.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.fragment_current_user_profile_dialog_listview_item, menuString);
        if (title != null) { builder.setTitle(title); }
        builder.setAdapter(arrayAdapter, listenerController);
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }


    /**
     * Binding again replaces the previous listener. The upload state is read at tap time, not when
     * the listener is bound.
     */
    private void setAvatarOnClickListener() {
        mUserAvatar.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (getDataHelper().getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_SUCCESS) {
                    showChoosePhotoMenuDialog();
                } else {
                    showAvatarFailDialog();
                }
            }
        });
    }

    /**
     * The retry and previous buttons act only while the upload state is FAIL, and each sets
     * PROCESSING before starting work. Retry re-sends the stored new avatar. Previous restores the
     * stored old avatar and, once that completes, notifies listeners and sets SUCCESS. All three
     * buttons dismiss the dialog.
     */
    private void showAvatarFailDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_fail_avatar);
        dialog.findViewById(R.id.dialog_fail_avatar_retry_btn).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                DataHelper helper = getDataHelper();
                if (helper.getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_FAIL) {
                    helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_PROCESSING);
                    Bitmap bitmap = helper.getCurrentUserNewAvatar();
                    updateCurrentUserAvatar(bitmap);
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_fail_avatar_previous_btn).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                final DataHelper helper = getDataHelper();
                if (helper.getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_FAIL) {
                    helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_PROCESSING);
                    final Bitmap bitmap = helper.getCurrentUserOldAvatar();
                    helper.setCurrentUserAvatar(bitmap, new GeneralCallback() {
                        @Override
                        public void callback() {
                            notifyCurrentUserUpdated();
                            helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_SUCCESS);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_fail_avatar_cancel_btn).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showChoosePhotoMenuDialog() {
        // Cancels the name edit before the menu opens. Index 0 (take photo) and index 1 (choose
        // photo) follow the order of the items array.
        mUsername.cancel();
        String[] items = {
                getString(R.string.user_profile_take_photo),
                getString(R.string.user_profile_choose_photo),
        };
        showMenuDialog(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:// capture from camera
                        startCropping(true);
                        break;
                    case 1:// capture from gallery
                        startCropping(false);
                        break;
                    default:
                        break;
                }
            }
        }, null);
    }

    /**
     * Pops this fragment. Unlike the back button, it does not cancel the name edit first.
     */
    public void finish() {
        Navigator.fragment().pop();
    }
}
