/*
 * Shows the app's standard alert and confirmation dialogs on behalf of one FragmentActivity, and
 * routes each button press to the activity, the data helper or a Handler. Each show method first
 * checks isDestroyed(), then looks its tag up in the FragmentManager, so a dialog already on
 * screen under that tag is not stacked. Button actions that reach into the activity go through
 * getActivity(), which only works while the host is a MainActivity. The shared JinkProgressDialog
 * is hidden before several alerts and shown again by actions that start backend work. The
 * first-name prompt is a plain Dialog held in a field, so dismiss(String) handles its tag
 * separately from the fragment dialogs.
 */
package com.zendenix.jink.components.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.backend.APIName;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class JinkDefaultDialog {

    /**
     * Callback for the positive button of showAppUpdateAvailableDialog; the caller supplies what
     * the button does.
     */
    public interface OnButtonActionListener {
        void onAction();
    }

    private final String TAG = JinkDefaultDialog.class.getSimpleName();
    private FragmentManager mFragmentManager;
    /**
     * Held weakly so this helper does not keep the activity alive; isDestroyed() treats a cleared
     * reference as ended.
     */
    private WeakReference<FragmentActivity> mActivityRef;
    private JinkProgressDialog mProgressDialog;
    /**
     * Target for the Message objects built in showZendeskErrorDialog and sendMessage.
     */
    private Handler mHandler;

    /**
     * Kept in a field because it is not a fragment and cannot be found by tag; null when no such
     * dialog is open.
     */
    private Dialog mConfirmNameDialog;

    /**
     * The activity must be non-null here, since get() is called at once; the FragmentManager is
     * read once and reused for every later lookup.
     */
    public JinkDefaultDialog(FragmentActivity activity, Handler handler, JinkProgressDialog progressDialog) {
        mActivityRef = new WeakReference<>(activity);
        mFragmentManager = mActivityRef.get().getSupportFragmentManager();
        mProgressDialog = progressDialog;
        mHandler = handler;
    }

    /**
     * Reports whether dialogs must not be shown. Once set to true by an earlier check, later
     * checks never set it back to false. A resumed MainActivity that is neither finishing nor
     * destroyed gives false.
     */
    public boolean isDestroyed() {
        boolean isEnd = false;
        if (mActivityRef.get() == null) {
            isEnd = true;
        } else {
            // For MainActivity the resume flag sets the starting result: a paused MainActivity
            // counts as ended even if it is otherwise alive.
            if (mActivityRef.get() instanceof MainActivity) {
                isEnd = !((MainActivity) mActivityRef.get()).isActivityResume;
            }

            if (mActivityRef.get().isFinishing()) {
                isEnd = true;
            }

            // Activity.isDestroyed() exists only from API 17, so older devices rely on the
            // finishing check alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (mActivityRef.get().isDestroyed()) {
                    isEnd = true;
                }
            }
        }

        if (isEnd) {
            log("The default dialog is destroyed.");
        }
        return isEnd;
    }

    /**
     * Throws IllegalStateException when the host is not a MainActivity, and also when the
     * reference has been cleared, because instanceof is false for null.
     */
    private MainActivity getActivity() {
        if (mActivityRef.get() instanceof MainActivity) {
            return (MainActivity) mActivityRef.get();
        }
        throw new IllegalStateException("Calling this method under wrong context.");
    }

    public void showSignOutDialog() {
        if (!isDestroyed()) {
            final String tag = "DIALOG_SIGNOUT";
            // A fragment already registered under this tag means the dialog is showing, so nothing
            // new is created.
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_CONFIRM_WITH_ICON);
                dialog.setText(R.string.sign_out_title);
                dialog.setOnPositiveClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Checked again at click time, because the activity may have gone away
                        // while the dialog was open.
                        if (!isDestroyed()) {
                            mProgressDialog.show();
                            Utils.getDataHelper().backendSignOut();
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showMigrateUserNoNetworkDialog() {
        if (!isDestroyed()) {
            // Hides the progress dialog first so the non-cancelable alert is the only thing left
            // on screen.
            mProgressDialog.dismiss();
            final String tag = "DIALOG_NO_NETWORK_MIGRATION";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_ALERT_WITH_ICON);
                dialog.setText(R.string.errors_no_network);
                // Not cancelable, so the only way out is the button, which runs the migration
                // again.
                dialog.setCancelable(false);
                dialog.setOnPositiveClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        dialog.dismiss();
                        getActivity().processMigration();
                    }
                });
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showZendeskErrorDialog() {
        if (!isDestroyed()) {
            final String tag = "DIALOG_ERR_ZENDESK";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_CONFIRM_WITH_ICON);
                dialog.setText(R.string.generic_server_error);
                dialog.setOnPositiveClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        dialog.dismiss();
                        // Uses the handler's message pool; sendToTarget delivers
                        // ACTION_RETRY_ZENDESK_SEND to mHandler.
                        Message message = mHandler.obtainMessage();
                        message.what = Const.ACTION_RETRY_ZENDESK_SEND;
                        message.sendToTarget();
                    }
                });
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showWifiNotificationDialog() {
        if (!isDestroyed()) {
            final String tag = "DIALOG_WIFI_ENABLE_HINT";
            Fragment existingDialog = mFragmentManager.findFragmentByTag(tag);
            if (existingDialog == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_CONFIRM_WITH_ICON);
                dialog.setText(R.string.ask_wifi_for_accurately);
                dialog.setOnPositiveClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (!isDestroyed()) {
                            // Turns Wi-Fi on through the system WifiManager, using the live
                            // activity as the context.
                            WifiManager manager = (WifiManager) mActivityRef.get().getSystemService(Context.WIFI_SERVICE);
                            manager.setWifiEnabled(true);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showTokenErrorDialog() {
        if (!isDestroyed()) {
            // "DIALOG_ALERT" is also used by both showErrorDialog overloads, so while any one of
            // them is open the others are skipped.
            final String tag = "DIALOG_ALERT";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_ALERT_WITH_ICON);
                dialog.setText(R.string.error_token_invalid);
                dialog.setCancelable(false);
                dialog.setOnPositiveClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        dialog.dismiss();
                        getActivity().startSignOut();
                    }
                });
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    /**
     * Shows an error dialog whose positive action depends on the API that failed.
     *
     * @param message text of the dialog
     * @param name    name of the failed API
     */
    public void showErrorDialog(String message, String name) {
        if (!isDestroyed()) {
            final String tag = "DIALOG_ALERT";
            Fragment existDefaultDialog = mFragmentManager.findFragmentByTag(tag);
            if (existDefaultDialog == null) {
                final DefaultDialogFragment defaultDialog = DefaultDialogFragment.newInstance();
                defaultDialog.setText(message);

                // name must not be null, since equals is called on it; it is compared with the
                // string form of each APIName value.
                if (name.equals(APIName.invite.toString())) {
                    defaultDialog.setOnPositiveClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            defaultDialog.dismiss();
                        }
                    });
                } else if (name.equals(APIName.get_user_by_phone.toString())) {
                    defaultDialog.setOnPositiveClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            defaultDialog.dismiss();
                            getActivity().processMigration();
                        }
                    });
                } else if (name.equals(APIName.verify.toString())) {
                    defaultDialog.setOnPositiveClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            defaultDialog.dismiss();
                            sendMessage(Const.ON_VERIFY_PIN_FAILED);
                        }
                    });
                } else if (name.equals(APIName.upgrade_jink.toString())) {
                    // An upgrade_jink error cannot be dismissed with the back button; the user has
                    // to press the button, which starts migration.
                    defaultDialog.setCancelable(false);
                    defaultDialog.setOnPositiveClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            defaultDialog.dismiss();
                            getActivity().processMigration();
                        }
                    });
                }

                // For a name matching none of the four APIName values, no positive listener is set
                // before the dialog is shown.
                defaultDialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showPhoneNumberIncorrectDialog() {
        if (!isDestroyed()) {
            final String tag = "DIALOG_ERR_INCORRECT_PHONE";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment defaultDialog = DefaultDialogFragment.newInstance();
                defaultDialog.setText(R.string.enter_phone_incorrect);
                defaultDialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showNoNetworkErrorDialog() {
        if (!isDestroyed()) {
            // The progress dialog is hidden both before the alert appears and again when its
            // button is pressed.
            mProgressDialog.dismiss();
            final String tag = "DIALOG_NO_NETWORK";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_ALERT_WITH_ICON);
                dialog.setText(R.string.errors_no_network);
                dialog.setCancelable(false);
                dialog.setOnPositiveClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (!isDestroyed()) {
                            mProgressDialog.dismiss();
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showMaintainDialog() {
        if (!isDestroyed()) {
            // forceDismiss only acts while the progress dialog's context is alive and the dialog
            // is showing.
            mProgressDialog.forceDismiss();
            final String tag = "DIALOG_MAINTAINING";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                DefaultDialogFragment dialog = DefaultDialogFragment.newInstance();
                dialog.setText(getString(R.string.errors_server_maintain));
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showAppUpdateAvailableDialog(String message, final OnButtonActionListener intentToPlayStoreAct) {
        if (!isDestroyed()) {
            mProgressDialog.forceDismiss();
            final String tag = "DIALOG_APP_UPDATE_AVAILABLE";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance();
                // A null message falls back to the stored outdated-version text.
                dialog.setText(message == null ? getString(R.string.errors_version_outdated) : message);
                dialog.setPositiveButtonText(getString(R.string.alert_version_outdated_ok));
                // A plain OnClickListener, unlike the other dialogs: it hides the keyboard, runs
                // the optional callback, and only then dismisses.
                dialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.hideSoftKeyboard(v);
                        if (intentToPlayStoreAct != null) {
                            intentToPlayStoreAct.onAction();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showPhoneNumberErrorDialog() {
        if (!isDestroyed()) {
            final String tag = "DIALOG_PHONE_NUMBER_FORMAT_ERROR";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance();
                dialog.setText(R.string.phone_number_format_error);
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showGenericServerErrorDialog() {
        if (!isDestroyed()) {
            final String tag = "DIALOG_ERR_GENERIC_SERVER";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance();
                dialog.setText(getString(R.string.generic_server_error));
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showErrorDialog(String message) {
        if (!isDestroyed()) {
            final String tag = "DIALOG_ALERT";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance();
                dialog.setText(message);
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showDelEventDialog(final String eventId) {
        if (!isDestroyed()) {
            final String tag = "DIALOG_DELETE_EVENT";
            // Unlike the other dialogs, an existing one under this tag is dismissed and shown
            // again with the new listener and eventId, rather than skipped.
            final DefaultDialogFragment dialog = getDefaultDialogFragment(tag, DefaultDialogFragment.THEME_CONFIRM_WITH_ICON);
            dialog.setText(R.string.delete_event_dialog_title);
            dialog.setOnPositiveClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (!isDestroyed()) {
                        getActivity().delEvent(eventId);
                        dialog.dismiss();
                    }
                }
            });
            dialog.show(mFragmentManager, tag);
        }
    }

    /**
     * Deletes every meet that is running or pending, the ones the event list counts as live.
     */
    public void showDelAllEventDialog() {
        if (!isDestroyed()) {
            final String tag = "DIALOG_DELETE_ALL_EVENT";
            final DefaultDialogFragment dialog = getDefaultDialogFragment(tag, DefaultDialogFragment.THEME_CONFIRM_WITH_ICON);
            dialog.setText(R.string.delete_all_event_dialog_title);
            dialog.setOnPositiveClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (!isDestroyed()) {
                        // Iterates over a copy, so the loop does not depend on the collection from
                        // getAllMeets staying unchanged while delEvent runs.
                        for (MeetTable meet : new ArrayList<>(Utils.getDataHelper().getAllMeets())) {
                            // Meets in any other state are left alone; if none match, only the
                            // dialog is dismissed.
                            if (meet.getState().isRunning() || meet.getState().isPending()) {
                                getActivity().delEvent(meet.getObjectId());
                            }
                        }
                        dialog.dismiss();
                    }
                }
            });
            dialog.show(mFragmentManager, tag);
        }
    }

    public void showDeleteAllNoEventDialog() {
        if (!isDestroyed()) {
            final String tag = "DIALOG_DELETE_ALL_NO_EVENT";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_ALERT_WITHOUT_ICON);
                dialog.setText(R.string.delete_all_no_event_dialog_title);
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    public void showSendStatusUpdateEventDialog() {
        if (!isDestroyed()) {
            final String tag = "DIALOG_SEND_STATUS_UPDATE_EVENT";
            if (mFragmentManager.findFragmentByTag(tag) == null) {
                final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_ALERT_WITHOUT_ICON);
                dialog.setText(R.string.send_status_update_event_dialog_title);
                dialog.show(mFragmentManager, tag);
            }
        }
    }

    /**
     * Asks for the name to send with the first jink. The result comes back to the activity as
     * ON_FIRST_JINK_UPDATE_NAME_SUCCESS, which dismisses this dialog by its tag.
     */
    public void showConfirmNameDialog() {
        if (!isDestroyed()) {
            // Any confirm-name dialog already open is closed first, so the field only ever refers
            // to the newest one.
            dismiss("DIALOG_FIRST_CONFIRM_NAME");
            final UserTable userTable = Utils.getDataHelper().getCurrentUserTable();
            // Needs a live activity; getCurrentUserTable must return a user, since its name fills
            // the text box right away.
            mConfirmNameDialog = new Dialog(mActivityRef.get(), R.style.CustomDialogTheme);
            mConfirmNameDialog.setContentView(R.layout.dialog_confirm_name);
            final EditText nameEditText =
                    (EditText) mConfirmNameDialog.findViewById(R.id.dialog_confirm_name_edittext);
            nameEditText.setText(userTable.getName());
            mConfirmNameDialog.findViewById(R.id.dialog_confirm_name_ok_button)
                    .setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (!isDestroyed()) {
                        // The entered text goes through fetchTextLength with 26 and is written
                        // into the user record before the backend update. The dialog stays open
                        // and the progress dialog is shown.
                        userTable.setName(StringUtils.fetchTextLength(nameEditText.getText().toString(), 26));
                        mProgressDialog.show();
                        Utils.getDataHelper().backendUpdateUserName(userTable.getObjectId(), userTable, Const.ON_FIRST_JINK_UPDATE_NAME_SUCCESS);
                    }
                }
            });
            mConfirmNameDialog.show();
        }
    }

    public void dismiss(String tag) {
        // The confirm-name tag is handled by hand because that dialog never goes through the
        // FragmentManager; the field is cleared so the next show builds a new one.
        if ("DIALOG_FIRST_CONFIRM_NAME".equals(tag)) {
            if (mConfirmNameDialog != null && mConfirmNameDialog.isShowing()) {
                mConfirmNameDialog.dismiss();
                mConfirmNameDialog = null;
            }
        } else {
            Fragment existDialog = mFragmentManager.findFragmentByTag(tag);
            // Only DefaultDialogFragment instances are dismissed; any other fragment found under
            // the tag is left untouched.
            if (existDialog != null && existDialog instanceof DefaultDialogFragment) {
                ((DefaultDialogFragment) existDialog).dismiss();
            }
        }
    }

    /**
     * Returns a fragment for tag. If one is already registered it is dismissed and returned for
     * reuse; otherwise a new one is built with the given theme.
     */
    private DefaultDialogFragment getDefaultDialogFragment(String tag, int purpose) {
        Fragment existDialog = mFragmentManager.findFragmentByTag(tag);
        DefaultDialogFragment dialog;
        if (existDialog == null) {
            dialog = DefaultDialogFragment.newInstance(purpose);
        } else {
            dialog = (DefaultDialogFragment) existDialog;
            dialog.dismiss();
        }
        return dialog;
    }

    /**
     * Resolves a string resource through the live activity, so it needs the reference not to have
     * been cleared.
     */
    private String getString(int stringId) {
        return mActivityRef.get().getString(stringId);
    }

    /**
     * obtainMessage(mesgType) sets what to mesgType and makes mHandler the target.
     */
    private void sendMessage(int mesgType) {
        Message message = mHandler.obtainMessage(mesgType);
        message.sendToTarget();
    }

    private void log(String message) {
    }
}
