/*
 * Runs the current user's profile screen, which shows the user's name in an editable field and a
 * round avatar, saves a renamed user to the backend, lets the user pick a new avatar and recovers
 * from a failed avatar upload. onCreate loads the user record and fails at once if there is none.
 * onCreateView binds the views from that record, and handleMessage reloads it when
 * ON_LOCAL_USER_DATA_UPDATED arrives. A tap on the avatar branches on the upload state held by
 * DataHelper: SUCCESS opens the photo menu and every other state opens the retry dialog. A chosen
 * photo goes through CropImageActivity under request code 5, is decoded off the main thread in
 * onActivityResult, and is then shown and passed to updateCurrentUserAvatar.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.zendenix.jink.widget.RoundedAvatarDrawable;
import com.zendenix.jink.model.Const;
import com.hannesdorfmann.fragmentargs.annotation.Arg;

public class UserProfileFragment extends AbstractJinkFragment {

    private static final String TAG = UserProfileFragment.class.getSimpleName();

    /**
     * Set from the "isGroup" fragment argument by UserProfileFragmentBuilder.injectArguments; when
     * true the back button stays visible and finish shows the group list before popping.
     */
    @Arg
    boolean mIsGroup = false;

    private ImageButton mSettingBtn;

    private ImageView mUserAvatar;

    private EditableText mUsername;

    private RelativeLayout mBackground;

    /**
     * The cached record that the name handler changes and sends to the backend; refreshContent
     * replaces it only when a newer record is non-null.
     */
    private UserTable mCurrentUserTable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentUserTable = getCurrentUserTable();
        // onCreateView and the listeners dereference this record with no checks, so a missing
        // record fails here rather than partway through building the view.
        if (mCurrentUserTable == null)
            throw new NullPointerException("Current UserTable is null.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_current_user_profile, container, false);

        mUserAvatar = (ImageView) view.findViewById(R.id.user_profile_avatar_riv);
        mSettingBtn = (ImageButton) view.findViewById(R.id.user_profile_header_setting_imgbtn);
        mUsername = (EditableText) view.findViewById(R.id.user_profile_username_et);
        mBackground = (RelativeLayout) view.findViewById(R.id.user_profile_root);
        mUsername.setText(mCurrentUserTable.getName());
        setAvatarData(mCurrentUserTable.getAvatar());
        setAvatarOnClickListener();
        mUsername.setOnTextUpdateListener(new EditableText.OnTextUpdateListener() {
            @Override
            public void onTextUpdate(CharSequence text) {
                // The edited name is cut with a limit of 26 before it is stored, so both the
                // cached record and the backend call get the shortened value.
                text = StringUtils.fetchTextLength(text.toString(), 26);
                mCurrentUserTable.setName(text.toString());
                getProgressDialog().show();
                /* Update backend */
                getDataHelper().backendUpdateUserName(mCurrentUserTable.getObjectId(), mCurrentUserTable);
            }
        });
        mBackground.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A tap anywhere on the root layout leaves the profile through popUntilSolo.
                Navigator.fragment().popUntilSolo();
            }
        });

        mSettingBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Any name edit in progress is cancelled before settings opens, as also happens in
                // onDestroyView and before the photo menu.
                mUsername.cancel();
                Navigator.openFragment().setting();
            }
        });

        ImageButton back = (ImageButton) view.findViewById(R.id.user_profile_header_back_imagebtn);
        // The replacement parameters anchor the header text right of the left gap at wrap-content
        // width and full height; they are applied only when the back button is hidden, so group
        // mode keeps the layout from XML.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.user_profile_header_left_gap);
        if (!mIsGroup) {
            view.findViewById(R.id.user_profile_header_text).setLayoutParams(params);
            back.setVisibility(View.GONE);
        }
        back.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The edit is cancelled while mUsername still belongs to a live view, before the parent
        // class tears the view down.
        mUsername.cancel();
        super.onDestroyView();
    }

    /**
     * Called from onCreateView and again by handleMessage after each local user update; each call
     * replaces the previous listener.
     */
    private void setAvatarOnClickListener() {
        mUserAvatar.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View view) {
                // The photo menu is only offered when no avatar upload is pending or failed
                if (getDataHelper().getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_SUCCESS)
                    showChoosePhotoMenuDialog();
                else
                    showAvatarFailDialog();
            }
        });
    }

    /**
     * Every button dismisses the dialog, so a tap never leaves it open.
     */
    private void showAvatarFailDialog() {

        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_fail_avatar);
        View v;

        // Retry acts only in state AVATAR_UPLOAD_STATE_FAIL. It moves to
        // AVATAR_UPLOAD_STATE_PROCESSING before re-uploading the stored new avatar. In any other
        // state the dialog just closes.
        v = dialog.findViewById(R.id.dialog_fail_avatar_retry_btn);
        v.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                final DataHelper helper = getDataHelper();
                // The state is read again at tap time because this dialog also opens in states
                // other than FAIL, such as PROCESSING, where both Retry and Previous only close
                // it.
                final int uploadState = helper.getAvatarUploadState();
                if (uploadState == Const.AVATAR_UPLOAD_STATE_FAIL) {
                    helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_PROCESSING);
                    Bitmap newAvatar = helper.getCurrentUserNewAvatar();
                    updateCurrentUserAvatar(newAvatar);
                }
                dialog.dismiss();
            }
        });

        // Previous restores the old avatar. The state returns to AVATAR_UPLOAD_STATE_SUCCESS, the
        // one that opens the photo menu, only after setCurrentUserAvatar calls back.
        v = dialog.findViewById(R.id.dialog_fail_avatar_previous_btn);
        v.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                final DataHelper helper = getDataHelper();
                final int uploadState = helper.getAvatarUploadState();
                if (uploadState == Const.AVATAR_UPLOAD_STATE_FAIL) {
                    helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_PROCESSING);
                    Bitmap oldAvatar = helper.getCurrentUserOldAvatar();
                    helper.setCurrentUserAvatar(oldAvatar, new GeneralCallback() {
                        @Override
                        public void callback() {
                            // notifyCurrentUserUpdated runs before the state is set back to
                            // SUCCESS, so listeners are told while the state is still PROCESSING.
                            notifyCurrentUserUpdated();
                            helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_SUCCESS);
                        }
                    });
                }
                dialog.dismiss();
            }
        });

        v = dialog.findViewById(R.id.dialog_fail_avatar_cancel_btn);
        // Cancel closes the dialog and leaves the upload state unchanged.
        v.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showChoosePhotoMenuDialog() {
        mUsername.cancel();
        final String[] items = new String[] {
                getString(R.string.user_profile_take_photo),
                getString(R.string.user_profile_choose_photo)
        };
        // The item index follows the items array: 0, take photo, passes true to startCropping and
        // 1, choose photo, passes false. Any other index does nothing, and the null title means
        // the dialog has no title.
        showMenuDialog(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0: {
                        startCropping(true);
                        break;
                    }
                    case 1: {
                        startCropping(false);
                        break;
                    }
                    default:
                        break;
                }
            }
        }, null);
    }

    public void finish() {
        // In group mode the "FRAGMENT_GROUP_LIST" fragment is shown before this one is popped;
        // otherwise the pop is the only step.
        if (mIsGroup)
            Navigator.fragment().show("FRAGMENT_GROUP_LIST");
        Navigator.fragment().pop();
    }

    private void startCropping(boolean isCamera) {
        Intent intent = new Intent(getActivity(), CropImageActivity.class);
        intent.putExtra("scale", true); // Enable scale crop
        // The "from_photo" extra carries isCamera, which is true for the take-photo item.
        intent.putExtra("from_photo", isCamera);
        // Equal aspect values ask for a square crop, and the output size comes from the avatar
        // dimensions, truncated to whole pixels by the int cast.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX",
                (int) getResources().getDimension(R.dimen.user_profile_avatar_width));
        intent.putExtra("outputY",
                (int) getResources().getDimension(R.dimen.user_profile_avatar_height));
        // Request code 5 must match the case in onActivityResult, or the cropped image is never
        // picked up.
        startActivityForResult(intent, 5);
    }

    /**
     * Null bytes fall through to setAvatar(null), which shows the default user image.
     */
    private void setAvatarData(byte[] byteImage) {
        if (byteImage != null) {
            Bitmap bitmap = BitmapUtils.convertByteArrayToBitmap(byteImage);
            setAvatar(bitmap);
        } else {
            setAvatar(null);
        }
    }

    private void setAvatar(Bitmap bitmapAvatar) {
        if (bitmapAvatar != null) {
            mUserAvatar.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // With no bitmap the default image is decoded and drawn, and the transparent
            // background is set only for a real avatar.
            bitmapAvatar = BitmapKit.decodeResource(getResources(), R.drawable.img_default_user);
        }

        // RoundedAvatarDrawable receives the bitmap's height first and then its width.
        mUserAvatar.setImageDrawable(new RoundedAvatarDrawable(bitmapAvatar, bitmapAvatar.getHeight(),
                bitmapAvatar.getWidth()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        printLog("CropImage result code = " + requestCode);
        // Only request code 5 is handled, and only with RESULT_OK and a non-null "image-path"
        // extra; any other result leaves the current avatar unchanged.
        switch (requestCode) {
            case 5: {
                if (resultCode == Activity.RESULT_OK) {
                    String filePath = data.getStringExtra("image-path");
                    if (filePath != null) {
                        new AsyncTask<String, Integer, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(String... strings) {
                                // The file is decoded on a background thread so that a large image
                                // does not block the UI.
                                return BitmapKit.decodeFile(strings[0]);
                            }

                            @Override
                            protected void onPostExecute(Bitmap avatar) {
                                super.onPostExecute(avatar);
                                // onPostExecute runs on the main thread, so the view is updated
                                // there, and the new avatar is shown before it is passed to
                                // updateCurrentUserAvatar.
                                setAvatar(avatar);
                                updateCurrentUserAvatar(avatar);
                            }
                        }.execute(filePath);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only ON_LOCAL_USER_DATA_UPDATED is handled, and the method returns false for every
        // message.
        switch (message.what) {
            case Const.ON_LOCAL_USER_DATA_UPDATED:
                refreshContent();

                /* Set avatar listener again */
                setAvatarOnClickListener();
                break;
            default:
                break;
        }
        return false;
    }

    private void refreshContent() {
        // If no current record is available, the cached record and the views are left as they are.
        UserTable tmp = getCurrentUserTable();
        if (tmp != null) {
            mCurrentUserTable = tmp;
            mUsername.setText(mCurrentUserTable.getName());
            setAvatarData(mCurrentUserTable.getAvatar());
        }
    }

    /**
     * Show menu dialog
     *
     * @param items             array of items
     * @param onClickListener   {@link android.content.DialogInterface.OnClickListener} is used to dialog item
     *                          click listener.
     * @param title             title of dialog.
     */
    private Dialog showMenuDialog(String[] items, DialogInterface.OnClickListener onClickListener, String title) {
        // The builder uses a wrapper themed with AppTheme, and each row uses the profile list-item
        // layout; the returned dialog has already been shown.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.fragment_current_user_profile_dialog_listview_item, items);
        if (title != null) {
            builder.setTitle(title);
        }

        builder.setAdapter(arrayAdapter, onClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
