/*
 * Takes a contact's first phone number, strips its symbols and checks its format. It then opens
 * the settings screen if the number is the current user's own, redirects to the chatroom for that
 * number otherwise, and shows the incorrect-number dialog when the format check returns null. init
 * must run before the check because it sets mPhone, the state the two methods share.
 */
package com.zendenix.jink.map.component;

import android.content.Context;

import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InviteHandler {
    /**
     * Weak, so this handler does not keep the context from being garbage collected.
     */
    public WeakReference<Context> mContextRef = null;

    private String mPhone = null;

    public InviteHandler(Context context) {
        mContextRef = new WeakReference<Context>(context);
    }

    public void redirectToChatroom(ContactInfo contactInfo) {
        // Sets mPhone from the contact; the format check below reads it.
        init(contactInfo);

        String newPhone = StringUtils.addAndCheckPhoneNumberFormat(mPhone);
        if (newPhone != null) {
            if (newPhone.equals(Utils.getDataHelper().getCurrentUserPhone())) {
                Navigator.openFragment().setting();
            }
            else {
                Utils.getDataHelper().redirectToChatroom(newPhone);
            }
        }
        else {
            Utils.getDefaultDialog().showPhoneNumberIncorrectDialog();
        }
    }

    private void init(ContactInfo contactInfo){
        // The contact's own list is changed in place: each entry is replaced by its
        // symbol-stripped form.
        ArrayList<String> phoneNumberList = contactInfo.phoneNumbers;

        if(phoneNumberList != null){
            for (int pos = 0; pos < phoneNumberList.size(); pos++) {
                String phoneNumber = StringUtils.removePhoneSymbol(phoneNumberList.get(pos));
                phoneNumberList.set(pos, phoneNumber);
            }

            if (phoneNumberList.size() > 0) {
                // Only the first number is used; a contact with three numbers is checked against
                // its cleaned first one alone.
                mPhone = phoneNumberList.get(0);
            }
            else {
                mPhone = "";
            }
        }
        else{
            mPhone = "";
            // With no number list the dialog is shown here, and the empty mPhone still goes
            // through the format check afterwards.
            Utils.getDefaultDialog().showPhoneNumberIncorrectDialog();
        }
    }
}
