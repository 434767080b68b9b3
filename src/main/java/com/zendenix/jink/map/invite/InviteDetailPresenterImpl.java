/*
 * Presenter for the invite detail screen. initData reads a contact's name, phone numbers, source
 * tab and avatar from a Bundle, strips symbols from the numbers, fills in a name or avatar from
 * local data depending on the tab, and picks a starting country. initUI then pushes that state to
 * the InviteDetailViewInterface, and the view later calls setPhone, setCountryInfo and
 * recheckPhoneLayoutUI as the user edits. sendJink validates the number with libphonenumber before
 * asking DataHelper to create a meet, and updateCallbackUserInfo stores the resulting meet and its
 * participant. initData must run first because the other methods read the fields it sets.
 */
package com.zendenix.jink.map.invite;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zendenix.jink.R;
import com.zendenix.jink.components.SuggestCountry;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.model.gson.GsonMeet;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class InviteDetailPresenterImpl implements InviteDetailPresenter
{
    // variables
    private int mCurrentFragment;
    /**
     * Currently selected number: it starts as the first stripped list entry, changes through
     * setPhone, and is rewritten to E.164 when isCorrectPhoneNumber passes.
     */
    private String mPhoneNumber;
    private String mUsername;
    private String mCountryName;
    private String mCountryCode;
    /**
     * This becomes the same list instance as mUserContactInfo.phoneNumbers once removeSymbol has
     * run.
     */
    private ArrayList<String> mPhoneList;

    private Bitmap mAvatarBitmap;
    private ContactInfo mUserContactInfo;

    /**
     * Kept as a String because updatePhoneNumberUI compares it with mCountryCode using equals.
     */
    private static final String mUSCountryCode = "1";
    private static final String mUSCountryName = "US";

    /**
     * True while the shown name is only the phone number. It decides which value names a newly
     * created user in updateCallbackUserInfo.
     */
    private boolean isUsingPhoneAsName = false;

    // interface
    private InviteDetailViewInterface mInviteDetailViewInterface;

    public InviteDetailPresenterImpl(InviteDetailViewInterface inviteDetailViewInterface)
    {
        this.mInviteDetailViewInterface = inviteDetailViewInterface;
    }

    @Override
    public void initData(FragmentActivity activity, Bundle bundle)
    {
        // Read bundle data
        mUserContactInfo = new ContactInfo();
        // The contact instance is created just above, before removeSymbol runs, because
        // removeSymbol stores the phone list on it.
        String name = bundle.getString("USER_NAME_BUNDLE_KEY");
        mPhoneList = bundle.getStringArrayList("USER_PHONE_BUNDLE_KEY");
        int currentFragment = bundle.getInt("CURRENT_FRAGMENT_BUNDLE_KEY");
        byte[] avatar = bundle.getByteArray("AVATAR_BUNDLE_KEY");

        // Set currentFragment
        mCurrentFragment = currentFragment;

        // Remove symbol from phone number
        removeSymbol();

        // Set phone & Username
        try
        {
            // The first number is the default selection. An empty list leaves mPhoneNumber as an
            // empty string.
            mPhoneNumber = mPhoneList.get(0);
        }
        catch(NullPointerException | IndexOutOfBoundsException ex)
        {
            mPhoneNumber = "";
        }

        // Without a name, the number doubles as the name. For keypad entries, getContactName may
        // replace it later.
        if(name == null)
        {
            isUsingPhoneAsName = true;
            mUsername = mPhoneNumber;
        }
        else
        {
            mUsername = name;
        }

        mUserContactInfo.name = mUsername;


        // Set AvatarImage
        try
        {
            // If the conversion throws NullPointerException, the bundled default user image is
            // decoded instead.
            mAvatarBitmap = BitmapUtils.convertByteArrayToBitmap(avatar);
        }
        catch(NullPointerException ex)
        {
            mAvatarBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_default_user);
        }

        // 0: opened from recents, 2: opened from keypad
        switch (mCurrentFragment)
        {
            // Recents replace the avatar with a stored one, the keypad looks up a contact name for
            // the typed number, and any other tab keeps the bundle data.
            case InviteBaseFragment.TAB_INDEX_RECENT:
            {
                getRecentAvatar();
                break;
            }
            case InviteBaseFragment.TAB_INDEX_KEYPAD:
            {
                getContactName();
                break;
            }
            default:
            {
                break;
            }
        }

        // Set CountryCode
        if(isUSPhoneNumber())
        {
            // An 11-digit number starting with 1, such as 15551234567, is taken as US with code
            // "1". Any other number uses the first country SuggestCountry offers, with its
            // abbreviation lowercased.
            mCountryCode = mUSCountryCode;
            mCountryName = mUSCountryName;
        }
        else
        {
            SuggestCountry suggestCountry = new SuggestCountry(activity);
            suggestCountry.fastload();
            mCountryName = ((String) suggestCountry.getAbbrCountryNames().get(0)).toLowerCase();
            mCountryCode = (String) suggestCountry.getCountryCodes().get(0);
        }
    }

    /**
     * Tries the formatted number with a leading zero first, then as it is, and keeps the first
     * name found. Numbers of three characters or fewer after formatting are not looked up, and
     * with no match mUsername and the flag stay unchanged.
     */
    private void getContactName()
    {
        DataHelper dataHelper = Utils.getDataHelper();
        String phoneNo = StringUtils.formatPhoneNo(mPhoneNumber);
        if(phoneNo.length() > 3)
        {
                // Compare with 0
                String phoneWithZero = "0" + phoneNo;
                String name = dataHelper.getUserContactNameByPhone(phoneWithZero);
                String name2 = dataHelper.getUserContactNameByPhone(phoneNo);

                if(name != null)
                {
                    isUsingPhoneAsName = false;
                    mUsername = name;
                }
                else if(name2 != null)
                {
                    isUsingPhoneAsName = false;
                    mUsername = name2;
                }
        }
    }

    @Override
    public void initUI()
    {
        // Check which fragment send this information
        if(mCurrentFragment == InviteBaseFragment.TAB_INDEX_KEYPAD)
        {
            // Keypad and recent entries always carry one number, so only the contact book branch
            // decides the layout from the list size.
            mInviteDetailViewInterface.initKeypadUI();
            mInviteDetailViewInterface.isOneNumber(true);
        }

        else if(mCurrentFragment == InviteBaseFragment.TAB_INDEX_RECENT)
        {
            mInviteDetailViewInterface.initRecentUI();
            mInviteDetailViewInterface.isOneNumber(true);
        }

        else
        {
            mInviteDetailViewInterface.initContactbookUI();
            // Check next depend on number of phone number
            checkOneNumberUI();
        }

        updateCountryCodeUI();
        updatePhoneNumberUI();
        mInviteDetailViewInterface.updateCountryCodeText();
        mInviteDetailViewInterface.updateCountryFlag();
        mInviteDetailViewInterface.updateNameText();
        mInviteDetailViewInterface.updateAvatarView();
    }

    /**
     * Exactly one number gives the single-number layout; zero or several give the list layout.
     */
    public void checkOneNumberUI()
    {
        if(getUserContactInfo().phoneNumbers.size() == 1)    mInviteDetailViewInterface.isOneNumber(true);
        else                                                mInviteDetailViewInterface.isOneNumber(false);
    }

    /**
     * Reads mPhoneNumber, so it must run again after setPhone changes the number.
     */
    private void updateCountryCodeUI()
    {
        // if the text startWith + do not add country code
        if(isStartWithPlusSign())   mInviteDetailViewInterface.hasPlusSign(true);
        else                        mInviteDetailViewInterface.hasPlusSign(false);
    }

    public void updatePhoneNumberUI()
    {
        // For an 11-digit US number while the selected code is "1", the leading 1 is dropped so it
        // is not shown twice: 15551234567 is displayed as 5551234567 next to the code. Any other
        // combination shows the number in full.
        if(isUSPhoneNumber() && mCountryCode.equals(mUSCountryCode))                                                                mInviteDetailViewInterface.updatePhoneText(getSubstringPhone(1, mPhoneNumber));
        else                                                                                                                        mInviteDetailViewInterface.updatePhoneText(mPhoneNumber);
        mInviteDetailViewInterface.updateCountryFlag();
        mInviteDetailViewInterface.updateCountryCodeText();
    }

    private void removeSymbol()
    {
        // The list is changed in place, and the same instance becomes
        // mUserContactInfo.phoneNumbers. The adapter therefore sees the stripped numbers.
        for(int pos = 0; pos < mPhoneList.size(); pos ++)
        {
            String phone = StringUtils.removePhoneSymbol(mPhoneList.get(pos));
            mPhoneList.set(pos, phone);
        }

        mUserContactInfo.phoneNumbers = mPhoneList;
    }

    @Override
    public void recheckPhoneLayoutUI()
    {
        // Call this after setPhone or a country change; both helpers read the current mPhoneNumber
        // and country fields.
        updatePhoneNumberUI();
        updateCountryCodeUI();
    }

    @Override
    public void showFirstJinkDialog(FragmentActivity activity)
    {
        // With a null activity nothing happens, and the FIRST_JINK_SUCCESS flag is not written.
        if(activity != null)
        {
            // The flag is written as soon as the dialog is built, not when the user taps OK.
            Utils.getDataHelper().writeData("FIRST_JINK_SUCCESS", true);

            // Create Custom dialog
            final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
            // Back presses and outside taps cannot close the dialog; only the OK button dismisses
            // it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_first_jink_success);

            View okBtn = dialog.findViewById(R.id.dialog_first_jink_success_ok_button);
            okBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }


    //////////////////////////////////////////////////// Country Code
    public boolean isStartWithPlusSign()
    {
        // A null or empty number counts as having no plus sign.
        if(mPhoneNumber != null && mPhoneNumber.length() > 0)
        {
            if(mPhoneNumber.charAt(0) == '+')   return true;
            else                                return false;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int getCountryCode()
    {
        // With no code set yet this returns 999. A non-numeric code makes parseInt throw
        // NumberFormatException.
        if(mCountryCode == null)    return 999;
        else                        return Integer.parseInt(mCountryCode);
    }

    public boolean isUSPhoneNumber()
    {
        if(mPhoneNumber != null && mPhoneNumber.length() >= 1)
        {
            char[] phoneCharList = mPhoneNumber.toCharArray();
            // Only the shape "length 11, leading 1" is tested. "+15551234567" has 12 characters
            // and a leading plus, so it is not treated as US here.
            if(phoneCharList[0] == '1' && mPhoneNumber.length() == 11)      return true;
            else                                                            return false;
        }
        else
        {
            return false;
        }
    }


    /////////////////////////////////////////////////// Phone Number
    @Override
    public String getPhone()
    {
        return mPhoneNumber;
    }

    public String getSubstringPhone(int beginChar, String str)
    {
        // Returns the suffix from beginChar when 0 <= beginChar <= length, so beginChar equal to
        // the length gives an empty string. Any other index returns str unchanged.
        if(beginChar >= 0 && beginChar <= str.length())     return str.substring(beginChar, str.length());
        else                                                return str;
    }

    /////////////////////////////////////////////////// Avatar
    public void getRecentAvatar()
    {
        // The avatar chosen in initData stays unless a stored user with this number has non-empty
        // avatar bytes.
        UserTable user = Utils.getDataHelper().getUserByPhone(mPhoneNumber);
        if(user != null)
        {
            byte[] avatarByte = user.getAvatar();
            if(avatarByte != null && avatarByte.length != 0)    mAvatarBitmap = BitmapUtils.convertByteArrayToBitmap(avatarByte);
        }
    }

    @Override
    public Bitmap getAvatar()
    {
        return mAvatarBitmap;
    }

    @Override
    public ContactInfo getUserContactInfo()
    {
        return mUserContactInfo;
    }

    @Override
    public String getName()
    {
        return mUsername;
    }

    @Override
    public void setPhone(String phone)
    {
        // Only stores the number; the view updates when recheckPhoneLayoutUI is called.
        this.mPhoneNumber = phone;
    }

    @Override
    public void setCountryInfo(String countryName)
    {
        // Expects "code,name": "1,US" sets the code to "1" and the name to "us". Input without a
        // comma makes split[1] throw ArrayIndexOutOfBoundsException.
        String[] split = countryName.split(",");
        mCountryName = split[1].toLowerCase();
        mCountryCode = split[0];

        // Only the code text and the flag refresh here; the phone text waits for
        // recheckPhoneLayoutUI.
        mInviteDetailViewInterface.updateCountryCodeText();
        mInviteDetailViewInterface.updateCountryFlag();
    }

    @Override
    public String getCountryName()
    {
        return mCountryName.toLowerCase();
    }

    public boolean isUsingPhoneAsName()
    {
        return isUsingPhoneAsName;
    }


    //////////////////////////////// Handle Invite Event
    @Override
    public boolean isCorrectPhoneNumber(String countryCode)
    {
        // if the phone number string starts with +
        // no need to check
        if(isStartWithPlusSign())
        {
            return true;
        }
        // Else
        // Use phone number util to make sure
        else
        {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber;
            // Plus signs are removed from the view's code text before parseInt; non-numeric text
            // throws NumberFormatException, which is not caught here. A code libphonenumber does
            // not know gives its unknown region, and parse then fails unless the number carries
            // its own code.
            String isoCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replace("+","")));

            try
            {
                phoneNumber = phoneUtil.parse(mPhoneNumber, isoCode);
                if(!phoneUtil.isPossibleNumber(phoneNumber))
                {
                    return false;
                }
                else
                {
                    // A passing number is rewritten in E.164: code "+1" with 5551234567 leaves
                    // mPhoneNumber as +15551234567, which sendJink and updateCallbackUserInfo then
                    // use.
                    mPhoneNumber = phoneUtil.format(phoneNumber,PhoneNumberUtil.PhoneNumberFormat.E164);
                    return true;
                }
            }
            catch(NumberParseException ex)
            {
                return false;
            }
        }
    }

    @Override
    public void sendJink()
    {
        DataHelper dataHelper = Utils.getDataHelper();

        // The country code is read from the view's text, not from mCountryCode.
        if(isCorrectPhoneNumber(mInviteDetailViewInterface.getCountryCodeText()))
        {
            // check have confirm name before send jink
            boolean isNameConfirmed = dataHelper.readBoolean("CONFIRM_NAME");
            // Without a confirmed name, the confirm dialog is shown and nothing is sent.
            if(!isNameConfirmed)
            {
                Utils.getDefaultDialog().showConfirmNameDialog();
            }
            else
            {
                HashMap<String, Object> params = new HashMap<>();
                params.put("userId", dataHelper.readString("USER_OBJECT_ID"));

                Location location = dataHelper.getLocation();
                params.put("lat", location.getLatitude());
                params.put("lng", location.getLongitude());
                params.put("accuracy", location.getAccuracy());

                // formatPhoneNo runs on the number that isCorrectPhoneNumber may have just
                // rewritten.
                String phoneNo = StringUtils.formatPhoneNo(mPhoneNumber);
                params.put("phone", phoneNo);

                // The progress dialog is shown before the backend request starts.
                Utils.getProgressDialog().show();
                dataHelper.backendAddNewMeet(phoneNo);
            }
        }
        else
        {
            Utils.getDefaultDialog().showPhoneNumberIncorrectDialog();
        }
    }

    /**
     * obj must be a GsonMeet. The new event is stored as pending, active and unpaused with a
     * pause count of 0, and Firebase gets the same pause state. Then it listens on the event id.
     */
    @Override
    public void updateCallbackUserInfo(Object obj)
    {
        DataHelper dataHelper = Utils.getDataHelper();
        GsonMeet event = (GsonMeet) obj;

        // Insert Event
        MeetTable eventTable = Utils.convertGsonToDAO(event);
        eventTable.setState(MeetState.PENDING);
        // The same Date stamps createdAt and updatedAt here and is reused for the user below.
        Date date = new Date();
        eventTable.setCreatedAt(date);
        eventTable.setUpdatedAt(date);
        eventTable.setPauseCount(0);
        eventTable.setPaused(false);
        eventTable.setActive(true);
        dataHelper.createOrUpdateMeet(eventTable);
        dataHelper.firebaseMeetResume(eventTable.getObjectId());
        dataHelper.firebaseMeetListen(event.getId());

        // Update or Create User
        UserTable userTable = dataHelper.getUserById(event.getParticipator().getId());
        // An already stored participant keeps its name, phone and creation time; only the meet
        // fields below change for it.
        if(userTable == null)
        {
            // Create User
            userTable = new UserTable();
            if (isUsingPhoneAsName())
            {
                // A name that was only the phone number is replaced by mPhoneNumber, which may now
                // be in E.164 form.
                userTable.setName(mPhoneNumber);
            }
            else
            {
                userTable.setName(mUsername);
            }
            userTable.setObjectId(event.getParticipator().getId());
            userTable.setPhone(mPhoneNumber);
            userTable.setCreatedAt(date);
        }

        // Update userTable
        userTable.setUpdatedAt(date);
        userTable.setMeetId(event.getId());
        userTable.setMeetStartTime(date);
        userTable.setMeetUpdateTime(date);
        userTable.setLocation(null);

        dataHelper.createOrUpdateUser(userTable);
    }
}
