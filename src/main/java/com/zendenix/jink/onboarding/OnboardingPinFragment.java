/*
 * Second onboarding screen, where the user enters a 4-digit PIN on an in-app keypad, asks for it
 * to be resent, or goes back to the phone screen. It depends on USER_OBJECT_ID, PHONE_NUMBER and
 * NO_COUNTRY_CODE_PHONE_NUMBER, which the phone screen wrote. Verify and resend requests go
 * through DataHelper, and their outcomes return as messages to handleMessage. On a successful
 * verification the token and its update time are saved and the user is copied into a UserTable.
 * The name may then be replaced by a profile or contact name, and name, installation id and app
 * version are sent to the backend before the screen moves to the map.
 */
package com.zendenix.jink.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.backend.JinkClient;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.components.network.OkhttpBase;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.model.gson.GsonUser;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.JinkNumberKeyPadInterface;
import com.zendenix.jink.widget.JinkNumberKeyPadLayout;
import com.zendenix.jink.model.Const;
import com.parse.ParseInstallation;

public class OnboardingPinFragment extends AbstractJinkFragment implements JinkNumberKeyPadInterface {

    /*
     * Views
     */
    private TextView mPinTextView;
    /**
     * Kept as a field so an ON_RESEND_PIN_SUCCESS message can close it; null until the dialog is
     * first opened.
     */
    private Dialog mResendDialog;

    /*
     * Data
     */
    private String mPin = "";
    private Button mResendPINButton;
    private Button mSendButton;
    private ImageButton mBackToPhoneButton;
    /**
     * Filled in onAttach and read for versionCode when the verified user is updated.
     */
    private PackageInfo mPackageInfo;

    public static OnboardingPinFragment newInstance() {
        return new OnboardingPinFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            PackageManager pm = activity.getPackageManager();
            // Flags of 0 request only the basic package info, which includes versionCode.
            mPackageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_pin, container, false);

        mBackToPhoneButton = (ImageButton) view.findViewById(R.id.pin_back_to_phone);
        mBackToPhoneButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onBackPressed();
            }
        });

        TextView phoneNumberTitleTextView = (TextView) view.findViewById(R.id.pin_title_textview);
        // Shows the number in the backend form that the phone screen saved from the registration
        // reply.
        phoneNumberTitleTextView.setText(getDataHelper().readString("PHONE_NUMBER", ""));

        mPinTextView = (TextView) view.findViewById(R.id.pin_textview);
        mPinTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Next is enabled only at exactly four characters, which the keypad cap also makes
                // the maximum.
                if (s.length() == 4) {
                    mSendButton.setEnabled(true);
                } else {
                    mSendButton.setEnabled(false);
                }
            }
        });

        mResendPINButton = (Button) view.findViewById(R.id.pin_resend_button);
        mResendPINButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openResendDialog();
            }
        });

        mSendButton = (Button) view.findViewById(R.id.pin_next_button);
        // Starts disabled because the watcher runs only when the text changes later.
        mSendButton.setEnabled(false);
        mSendButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                verifyPIN();
            }
        });

        JinkNumberKeyPadLayout numberKeyPadLayout = (JinkNumberKeyPadLayout) view.findViewById(R.id.pin_keypad_layout);
        // Registers this fragment so keypad presses reach onKeyPadPressed, onDeletePressed and
        // onClear.
        numberKeyPadLayout.setNumberKeyPadCallBack(this);

        return view;
    }

    @Override
    public void onDeletePressed() {
        if (mPin.length() > 0) {
            mPin = mPin.substring(0, mPin.length() - 1);
            mPinTextView.setText(mPin);
        }
    }

    @Override
    public void onClear() {
        mPin = "";
        mPinTextView.setText("");
    }

    @Override
    public void onKeyPadPressed(String value) {
        // Presses beyond four digits are ignored; for example a fifth press leaves "1234"
        // unchanged.
        if (mPin.length() < 4) {
            mPin = mPin + value;
            mPinTextView.setText(mPin);
        }
    }

    /**
     * Reads the bare digits before clearing them and passes them to the phone screen as its phone
     * argument; the id and phone keys are wiped, but COUNTRY_CODE is kept, so the country stays
     * selected.
     */
    public void onBackPressed() {
        String phoneNumber = getDataHelper().readString("NO_COUNTRY_CODE_PHONE_NUMBER");
        getDataHelper().clearData("USER_OBJECT_ID");
        getDataHelper().clearData("PHONE_NUMBER");
        getDataHelper().clearData("NO_COUNTRY_CODE_PHONE_NUMBER");
        Navigator.openFragment().onBoardingPhone(phoneNumber);
    }

    /*
      * Open Dialog
      */

    private void openResendDialog() {
        // A new dialog is built on every open, and the field then points to the latest one.
        mResendDialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        mResendDialog.setContentView(R.layout.dialog_resend_pin);

        mResendDialog.findViewById(R.id.resend_pin_text_button).setOnClickListener(new OnSingleClickListener() {
            @Override

            public void onSingleClick(View v) {
                mResendDialog.dismiss();
                // The two dialog choices differ only in the sendPhone flag passed to
                // backendResendPin, false here and true below.
                askForResendPin(false);
            }
        });

        mResendDialog.findViewById(R.id.resend_pin_phone_relative).setOnClickListener(new OnSingleClickListener() {
            @Override

            public void onSingleClick(View v) {
                mResendDialog.dismiss();
                askForResendPin(true);
            }
        });

        mResendDialog.findViewById(R.id.resend_pin_cancel_button).setOnClickListener(new OnSingleClickListener() {
            @Override

            public void onSingleClick(View v) {
                mResendDialog.dismiss();
            }
        });

        mResendDialog.show();
    }

    /*
     * Ask the backend to send the PIN again.
     */
    private void askForResendPin(boolean sendPhone) {
        // The success and failure messages in handleMessage dismiss this progress dialog.
        getProgressDialog().show();
        DataHelper helper = getDataHelper();

        // Resends to the stored backend form of the number, not to the bare digits.
        String phoneNumber = helper.readString("PHONE_NUMBER", "");
        helper.backendResendPin(phoneNumber, sendPhone);
    }

    /*
     * Verify PIN
     */
    private void verifyPIN() {
        getProgressDialog().show();
        // Sends the id saved at registration together with the view's text, which always matches
        // mPin.
        getDataHelper().backendVerifyUser(getDataHelper().readString("USER_OBJECT_ID"), mPinTextView.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        getProgressDialog().forceDismiss();
    }

    public void clearEditText() {
        mPin = "";
        mPinTextView.setText("");
    }

    @Override
    public boolean handleMessage(final Message message) {
        switch (message.what) {
            case Const.ON_VERIFY_PIN_FAILED:
                // A rejected PIN clears the entry so the user starts again, and the watcher then
                // disables next.
                clearEditText();
                getProgressDialog().dismiss();
                break;
            case Const.ON_RESEND_PIN_FAILED:
                getProgressDialog().dismiss();
                break;
            case Const.ON_RESEND_PIN_SUCCESS:
                getProgressDialog().forceDismiss();
                // The null check covers a success message that arrives before the dialog was ever
                // opened.
                if (mResendDialog != null) {
                    mResendDialog.dismiss();
                }
                break;
            case Const.ON_VERIFY_PIN_SUCCESS:
                final DataHelper helper = getDataHelper();
                GsonUser gsonUser = (GsonUser) message.obj;
                helper.writeData("USER_TOKEN", gsonUser.getToken());
                // Stores updated_at as epoch milliseconds; if that text did not parse, GsonUser
                // supplies the current time instead.
                helper.writeData("USER_TOKEN_UPDATED_TIME", gsonUser.getUpdatedAt().getTime());

                UserTable userTable = new UserTable();
                // Everything after the copy runs inside done, which receives the filled table.
                userTable.copyData(gsonUser, new UserTable.SetDataCallback() {
                    @Override
                    public void done(final UserTable userTable) {
                        String phone = helper.readString("NO_COUNTRY_CODE_PHONE_NUMBER");
                        String profileName = getDataHelper().getProfileName();
                        String contactName = getDataHelper().getUserContactNameByPhone(phone);

                        // When the stored name equals the phone, it is replaced by the profile
                        // name or, failing that, by the contact name found for the bare digits,
                        // each shortened through fetchTextLength with 26; if both are null, the
                        // name stays as the phone.
                        if (userTable.getPhone().equals(userTable.getName())) {
                            if (profileName != null) {
                                profileName = StringUtils.fetchTextLength(profileName, 26);
                                userTable.setName(profileName);
                            } else if (contactName != null) {
                                contactName = StringUtils.fetchTextLength(contactName, 26);
                                userTable.setName(contactName);
                            }
                        }

                        // The update carries the name, which may have been replaced, the Parse
                        // installation id and the app's versionCode, and targets the user by its
                        // object id.
                        OkhttpBase.Params params = JinkClient.newParams();
                        params.put("name", userTable.getName());
                        params.put("installation", ParseInstallation.getCurrentInstallation().getInstallationId());
                        params.put("version", mPackageInfo.versionCode);
                        getDataHelper().backendUpdateUserSilent(userTable.getObjectId(), params);
                        // The table is set as the current user before doneVerify records
                        // PIN_VERIFY and leaves the screen.
                        helper.setCurrentUserTable(userTable);
                        doneVerify();
                    }
                });

                break;
        }
        return false;
    }

    private void doneVerify() {
        // The verified flag is saved before navigation starts.
        getDataHelper().writeData("PIN_VERIFY", true);
        Utils.hideSoftKeyboard(mPinTextView);
        displayToast("Verify Success!");
        moveToMapFromPin();
        // The progress dialog is dismissed only after the move to the map has been requested.
        getProgressDialog().dismiss();
    }

}
