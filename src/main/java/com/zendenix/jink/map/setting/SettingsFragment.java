/*
 * Settings screen for the signed-in user. It shows and edits the name and avatar, and wires up the
 * keep-awake checkbox, the information pages, feedback, sign-out, the social links and the app
 * version label. An avatar change goes from a tap and an upload-state check to the take-or-choose
 * menu and the permission checks in startCropping. It then runs CropImageActivity with request
 * code 5 and ends in onActivityResult, which decodes the cropped file off the main thread before
 * showing and uploading it. Later updates to the user arrive as ON_SELF_INFO_UPDATED and rebind
 * the name and avatar.
 */
package com.zendenix.jink.map.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.cropimage.CropImageActivity;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapKit;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.EditableText;
import com.zendenix.jink.widget.GeneralCallback;
import com.zendenix.jink.widget.RoundedAvatarDrawable;
import com.zendenix.jink.model.Const;

import java.util.HashMap;

public class SettingsFragment extends AbstractJinkFragment {

    /**
     * Page indexes handed to the web view navigation: the privacy policy link passes 0 and the FAQ
     * link passes 1.
     */
    private static final int mPrivacyPolicy = 0;
    private static final int mFaq = 1;

    private ImageView mAvatarImage;
    private EditableText mNameText;
    View view;
    /**
     * Set by the photo menu (true for take photo, false for choose) and read by startCropping,
     * which is public and so uses the same choice if called again later.
     */
    private boolean isFromPhoto = false;
    /**
     * Cached user row. The name listener edits it in place before sending it, and refreshContent
     * replaces it.
     */
    private UserTable mCurrentUserTable;

    public static final SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_settings, container,
                false);

        mCurrentUserTable = getCurrentUserTable();

        mAvatarImage = (ImageView) view.findViewById(R.id.settings_user_photo_imageview);
        setAvatarOnClickListener();
        mNameText = (EditableText) view.findViewById(R.id.settings_user_name_edittext);
        mNameText.setOnTextUpdateListener(new EditableText.OnTextUpdateListener() {
            @Override
            public void onTextUpdate(CharSequence newText) {

                // The edited text goes through StringUtils.fetchTextLength with 26 before it is
                // written to the cached user and sent. The progress dialog is opened before the
                // backend call.
                newText = StringUtils.fetchTextLength(newText.toString(), 26);
                mCurrentUserTable.setName(newText.toString());
                getProgressDialog().show();
                getDataHelper().backendUpdateUserName(mCurrentUserTable.getObjectId(), mCurrentUserTable);
            }
        });

        ((TextView) view.findViewById(R.id.settings_user_phone_textview)).setText(mCurrentUserTable.getPhone());
        // The first name shown comes from the stored "USER_NICKNAME" string, while refreshContent
        // later uses the name from the user row.
        setupAvatar(getDataHelper().readString("USER_NICKNAME"), null);

        // The checkbox starts from the stored "KEEPING_AWAKE" flag. Its listener is attached only
        // after setChecked, so setting this initial state does not call keepingAwake.
        if (getDataHelper().readBoolean("KEEPING_AWAKE")) {
            ((CheckBox) view.findViewById(R.id.settings_prevent_auto_lock_checkbox)).setChecked(true);
        } else {
            ((CheckBox) view.findViewById(R.id.settings_prevent_auto_lock_checkbox)).setChecked(false);
        }
        ((CheckBox) view.findViewById(R.id.settings_prevent_auto_lock_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HashMap<String, Object> properties = new HashMap<>();
                properties.put("on", isChecked ? "TRUE" : "FALSE");

                // Casts the host to MainActivity, so this screen depends on that activity to apply
                // the keep-awake setting.
                if (isChecked) {
                    ((MainActivity) getActivity()).keepingAwake(true);
                } else {
                    ((MainActivity) getActivity()).keepingAwake(false);
                }

            }
        });

        view.findViewById(R.id.settings_app_logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                Navigator.openFragment().log();
                return false;
            }
        });

        view.findViewById(R.id.settings_logout_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDefaultDialog().showSignOutDialog();
            }
        });

        view.findViewById(R.id.settings_privacy_policy_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openFragment().webview(mPrivacyPolicy);
            }
        });

        view.findViewById(R.id.settings_faq_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openFragment().webview(mFaq);
            }
        });

        view.findViewById(R.id.settings_feedback_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openFragment().feedback();
            }
        });

        view.findViewById(R.id.settings_facebook_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the social app's own URI first. If starting it throws, for example because
                // no installed app handles the scheme, the web page opens instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
                }
            }
        });

        view.findViewById(R.id.settings_twitter_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same app-first, web-fallback pattern as the link above.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=exampleapp")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/exampleapp")));
                }
            }
        });

        // If the package lookup fails, the stack trace is printed and the version label keeps its
        // layout text.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            ((TextView) view.findViewById(R.id.settings_copyright_version_textview)).setText(getString(R.string.settings_copyright_version) + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    private void setAvatarOnClickListener() {
        mAvatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new photo is offered only in upload state AVATAR_UPLOAD_STATE_SUCCESS. Any
                // other state opens the fail dialog.
                if (getDataHelper().getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_SUCCESS) {
                    showChoosePhotoMenuDialog();
                } else {
                    showAvatarFailDialog();
                }
            }
        });
    }

    /**
     * Offers to retry the failed avatar upload or to go back to the previous avatar.
     */
    private void showAvatarFailDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_fail_avatar);

        dialog.findViewById(R.id.dialog_fail_avatar_retry_btn).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // try to upload new avatar again
                final DataHelper helper = getDataHelper();
                // Both buttons act only in state AVATAR_UPLOAD_STATE_FAIL. They move it to
                // AVATAR_UPLOAD_STATE_PROCESSING first, so the branch is not re-entered while the
                // upload runs. The dialog closes either way.
                if (helper.getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_FAIL) {
                    helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_PROCESSING);

                    // Re-sends the bitmap that the data helper returns as the current user's new
                    // avatar.
                    Bitmap bitmap = helper.getCurrentUserNewAvatar();
                    updateCurrentUserAvatar(bitmap);
                }


                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.dialog_fail_avatar_previous_btn).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // use existing avatar
                final DataHelper helper = getDataHelper();
                if (helper.getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_FAIL) {
                    helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_PROCESSING);

                    final Bitmap bitmap = helper.getCurrentUserOldAvatar();
                    helper.setCurrentUserAvatar(bitmap, new GeneralCallback() {
                        @Override
                        public void callback() {
                            notifyCurrentUserUpdated();
                            // The state returns to AVATAR_UPLOAD_STATE_SUCCESS only after the old
                            // avatar is applied. Until then, taps on the avatar keep opening the
                            // fail dialog.
                            helper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_SUCCESS);
                        }
                    });
                }


                dialog.dismiss();
            }
        });

        dialog.show();


    }

    private void showChoosePhotoMenuDialog() {
        mNameText.cancel();
        String[] items = {getString(R.string.user_profile_take_photo),
                getString(R.string.user_profile_choose_photo)};
        showMenuDialog(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Menu rows are in item order: index 0 is take photo and 1 is choose photo. Any
                // other index keeps the previous isFromPhoto and still starts cropping.
                switch (which) {
                    case 0:
                        isFromPhoto = true;
                        break;
                    case 1:
                        isFromPhoto = false;
                        break;
                    default:
                        break;
                }
                startCropping();
            }
        }, null);
    }

    /**
     * Start CropImageActivity
     */
    public void startCropping() {
        // The camera permission is checked only for take photo. On API 23 and up, a missing
        // permission triggers a request and returns without starting the crop; below 23 the SDK
        // test skips the check. Both requests use Const.CAMERA_REQUEST and go through the
        // activity, so the permission result is delivered to the activity rather than to this
        // fragment.
        if (isFromPhoto) {
            if (Utils.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, Const.CAMERA_REQUEST);
                return;
            }
        }
        // The storage permission is needed for both choices. When it is granted, or below API 23,
        // CropImageActivity starts.
        if (Utils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.CAMERA_REQUEST);
        } else {
            Intent intent = new Intent(getActivity(), CropImageActivity.class);
            intent.putExtra("scale", true);
            intent.putExtra("from_photo", isFromPhoto);

            // Passes a 1:1 aspect and an output size taken from the avatar width and height
            // dimensions; request code 5 is the one onActivityResult handles.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", (int) getResources().getDimension(R.dimen.user_profile_avatar_width));
            intent.putExtra("outputY", (int) getResources().getDimension(R.dimen.user_profile_avatar_height));

            startActivityForResult(intent, 5);
        }
    }

    private void setupAvatar(String name, Bitmap bitmapAvatar) {

        // A null bitmap falls back to the stored avatar, and if that is also null, to the default
        // image. When a decoded bitmap is passed in, the stored one is not read.
        if (bitmapAvatar == null) {
            // load avatar from local repository
            bitmapAvatar = getUserAvatarBitmap();
        }

        // bind avatar and user name
        if (bitmapAvatar != null) {
            mAvatarImage.setImageDrawable(new RoundedAvatarDrawable(bitmapAvatar, bitmapAvatar.getHeight(), bitmapAvatar.getWidth()));
        } else {
            mAvatarImage.setImageResource(R.drawable.img_settings_default_photo);
        }
        mNameText.setText(name);

    }

    /**
     * Builds a list dialog whose rows come from items in order, so the listener's which is an
     * index into items. A null title shows none, and the dialog is already shown when returned.
     */
    private Dialog showMenuDialog(String[] items, DialogInterface.OnClickListener listener, String title) {
        Dialog dialog;

        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.fragment_current_user_profile_dialog_listview_item, items);

        if (title != null) {
            builder.setTitle(title);
        }

        builder.setAdapter(arrayAdapter, listener);

        dialog = builder.create();
        dialog.show();

        return dialog;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Const.ON_SELF_INFO_UPDATED:
                refreshContent();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Reloads the user row and rebinds the avatar from storage and the name from the row. If no
     * row is returned, the screen keeps its current content.
     */
    private void refreshContent() {
        mCurrentUserTable = getCurrentUserTable();
        if (mCurrentUserTable != null) {
            setupAvatar(mCurrentUserTable.getName(), null);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        printLog("CropImage result code = " + requestCode);

        switch (requestCode) {
            // Request code 5 matches the crop started in startCropping. A cancelled crop, or a
            // result without an "image-path" extra, leaves the avatar unchanged.
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    final String path = data.getStringExtra("image-path");
                    if (path == null) {
                        break;
                    }
                    // Decoding runs in doInBackground, off the main thread. onPostExecute runs on
                    // the main thread, where the view is updated and the upload is started. If
                    // decoding returns null, setupAvatar shows the stored or default avatar
                    // instead.
                    AsyncTask<String, Integer, Bitmap> decodeTask = new AsyncTask<String, Integer, Bitmap>() {

                        @Override
                        protected Bitmap doInBackground(String... params) {
                            return BitmapKit.decodeFile(params[0]);
                        }

                        @Override
                        protected void onPostExecute(Bitmap decodedBitmap) {
                            super.onPostExecute(decodedBitmap);
                            setupAvatar(mCurrentUserTable.getName(), decodedBitmap);
                            updateCurrentUserAvatar(decodedBitmap);
                        }

                    };
                    decodeTask.execute(path);
                }

                break;
            default:
                break;
        }

    }
}
