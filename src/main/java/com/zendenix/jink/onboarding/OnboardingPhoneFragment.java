/*
 * Onboarding screen where the user enters a phone number on an in-app keypad, picks a country
 * code, and then registers the number with the backend. The country code comes from stored data,
 * from a "code,name" string passed to setCountryCode, or from the first SuggestCountry guess.
 * Keypad digits build up in mPhone and are copied into the text view, whose watcher enables the
 * next button. sendPhoneNumber checks the number with libphonenumber and sends it in E.164 form.
 * The backend's reply reaches handleMessage, which saves the user id, the phone and this form's
 * fields and then opens the PIN screen.
 */
package com.zendenix.jink.onboarding;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zendenix.jink.R;
import com.zendenix.jink.components.AnalyticsEvent;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.SuggestCountry;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.model.gson.GsonUser;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.JinkNumberKeyPadInterface;
import com.zendenix.jink.widget.JinkNumberKeyPadLayout;
import com.zendenix.jink.model.Const;
import com.zendenix.jink.BuildConfig;
import com.hannesdorfmann.fragmentargs.annotation.Arg;

/**
 * Implementing the keypad callbacks lets the custom keypad edit mPhone directly.
 */
public class OnboardingPhoneFragment extends AbstractJinkFragment implements JinkNumberKeyPadInterface {

    /*
     * Views
     */
    private Button mCountryButton;
    private Button mSendButton;
    private TextView mPhoneText;

    /*
     * Data
     */
    private String mCountryCode = "";
    /**
     * Short country name set from the suggestion or from setCountryCode; it stays null when the
     * code was read from storage, and it is stored as currentUserCountryName when the number is
     * sent.
     */
    private String mCountryName;
    /**
     * Bare digits as typed, without the country code; they are persisted only after the backend
     * confirms registration, so this form can be refilled later.
     */
    private String mPhoneNoCountryCode = "";

    /*
     * Args
     */
    @Arg
    String mPhone = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_phone, container, false);

        // COUNTRY CODE
        mCountryButton = (Button) view.findViewById(R.id.country_code_button);
        // An empty result means no code was saved earlier, which triggers the suggestion at the
        // end of this method.
        mCountryCode = getDataHelper().readString("COUNTRY_CODE", "");
        mCountryButton.setText(mCountryCode);
        mCountryButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Utils.hideSoftKeyboard(mPhoneText);
                Navigator.openFragment().countryCodeChooser();
            }
        });

        // PHONE NUMBER TEXT
        mSendButton = (Button) view.findViewById(R.id.phone_number_next_button);
        mPhoneText = (TextView) view.findViewById(R.id.phone_number_edittext);
        mPhoneText.setText(getDataHelper().readString("NO_COUNTRY_CODE_PHONE_NUMBER", ""));
        mPhoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables the button; length and format are checked only when
                // it is pressed.
                if (s.toString().length() > 0) {
                    mSendButton.setEnabled(true);
                } else {
                    mSendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // NEXT BUTTON
        mSendButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Disabled at once so a quick second press cannot send twice; sendPhoneNumber
                // enables it again once the number has been checked, whether the check passes or
                // fails.
                mSendButton.setEnabled(false);
                Utils.startWatchTime(AnalyticsEvent.SIGNUP_TIME_TO_PRESS_VERIFICATION.toString());
                sendPhoneNumber();
            }

        });

        JinkNumberKeyPadLayout numberKeyPadLayout = (JinkNumberKeyPadLayout) view.findViewById(R.id.phone_number_keypad_layout);
        // Registers this fragment so keypad presses reach onKeyPadPressed, onDeletePressed and
        // onClear.
        numberKeyPadLayout.setNumberKeyPadCallBack(this);

        // Replaces the stored number set above with the argument value, which keeps the text view
        // in step with the keypad buffer mPhone.
        mPhoneText.setText(mPhone);
        if (mCountryCode.equals("")) {
            setSuggestCountryCode();
        }

        return view;
    }

    /*
     * Country Code
     */

    private void setSuggestCountryCode() {
        SuggestCountry suggestCountry = new SuggestCountry(getActivity());
        // Index 0 of both lists is taken as the guess for code and short name, so both lists must
        // be non-empty and in the same order.
        suggestCountry.fastload();
        // A suggested code of 44 becomes "+44", the same form setCountryCode produces and
        // sendPhoneNumber strips.
        mCountryCode = "+" + suggestCountry.getCountryCodes().get(0);
        mCountryButton.setText(mCountryCode);
        mCountryName = suggestCountry.getAbbrCountryNames().get(0);
    }

    /*
     * Validate the phone number and register it with the backend.
     */
    private void sendPhoneNumber() {
        String phoneNumber = StringUtils.formatPhoneNo(mPhoneText.getText());
        // The code is read from the button label, for example "+44", not from mCountryCode; every
        // place in this class that sets one also sets the other.
        String countryCode = mCountryButton.getText().toString();
        
        // Only carries the E.164 number into the backend call.
        final UserTable user = new UserTable();

        // check validation
        final DataHelper helper = getDataHelper();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // The plus is removed and the calling code is mapped to its main region, so digits
            // typed without a prefix parse as a national number; for example "+44" gives 44 and
            // region GB.
            Phonenumber.PhoneNumber phone = phoneNumberUtil.parse(phoneNumber, phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replace("+", ""))));
            // isPossibleNumber checks mainly length for the region, a looser test than
            // isValidNumber, so numbers with unassigned prefixes still pass.
            boolean isValid = phoneNumberUtil.isPossibleNumber(phone);
            
            if(isValid) {
                // E.164 is a plus sign, the country code and the national digits with no spaces or
                // punctuation.
                String formattedPhone = phoneNumberUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
                user.setPhone(formattedPhone);
                // The locally formatted digits are kept so handleMessage can store them once the
                // backend confirms.
                mPhoneNoCountryCode = phoneNumber;
                getProgressDialog().show();
                // The country name is written before the request, so it is stored even if
                // registration never succeeds.
                helper.writeData("currentUserCountryName", mCountryName);
                // The reply this screen handles arrives as ON_BACKEND_SELF_CREATED in
                // handleMessage, while the progress dialog stays visible.
                helper.backendRegisterUser(user.getPhone());
                mSendButton.setEnabled(true);
            } else {
                getDefaultDialog().showPhoneNumberIncorrectDialog();
                mSendButton.setEnabled(true);
                return;
            }
        } catch (NumberParseException e) {
            // Input that cannot be parsed at all gets the same dialog as a number that fails the
            // possibility check.
            getDefaultDialog().showPhoneNumberIncorrectDialog();
            e.printStackTrace();
            mSendButton.setEnabled(true);
            return;
        }
    }

    /**
     * Expects a "code,name" string; for example "44,GB" sets mCountryCode to "+44" and
     * mCountryName to "GB", and input without a comma throws at tokens[1].
     */
    public void setCountryCode(String countryCode) {
        String[] tokens = countryCode.split(",");
        mCountryCode = "+" + tokens[0];
        mCountryButton.setText(mCountryCode);
        mCountryName = tokens[1];
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputes the button state on return, because the text watcher fires only when the text
        // changes.
        if (mPhoneText.getText().length() == 0) {
            mSendButton.setEnabled(false);
        } else {
            mSendButton.setEnabled(true);
        }

        getProgressDialog().dismiss();
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Const.ON_BACKEND_SELF_CREATED:
                // The payload is taken to be the created user; other message codes are ignored,
                // and every path returns false.
                GsonUser gsonUser = (GsonUser) message.obj;
                // Save user information.
                getDataHelper().writeData("USER_OBJECT_ID", gsonUser.getId());
                getDataHelper().writeData("PHONE_NUMBER", gsonUser.getPhone());
                // Saving the code and the bare digits lets onCreateView and the PIN screen's back
                // action restore this form.
                getDataHelper().writeData("COUNTRY_CODE", mCountryCode);
                getDataHelper().writeData("NO_COUNTRY_CODE_PHONE_NUMBER", mPhoneNoCountryCode);
                getDataHelper().writeData("APP_VERSION", BuildConfig.VERSION_CODE);

                getProgressDialog().forceDismiss();
                getDataHelper().writeData("TUTORIAL_DONE", true); //tutorial check.

                Navigator.openFragment().onBoardingPin();
                break;
        }
        return false;
    }

    @Override
    public void onDeletePressed() {
        // Deleting from an empty buffer does nothing.
        if (mPhone.length() > 0) {
            mPhone = mPhone.substring(0, mPhone.length() - 1);
            mPhoneText.setText(mPhone);
        }
    }

    @Override
    public void onClear() {
        mPhone = "";
        mPhoneText.setText("");
    }

    @Override
    public void onKeyPadPressed(String value) {
        // Presses beyond 19 characters are ignored, so a twentieth digit leaves the buffer
        // unchanged.
        if (mPhone.length() < 19) {
            mPhone = mPhone + value;
            // Setting the text fires the watcher, which enables or disables the next button.
            mPhoneText.setText(mPhone);
        }
    }
}
