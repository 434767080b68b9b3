/*
 * Reads the device contacts into alphabetical groups and answers single-name lookups.
 * getAllContact builds the groups on a worker thread. That thread creates 27 titled groups (A to Z
 * and "#"), sorts each phone number of each contact into a group by the name's first letter, and
 * drops empty groups. The result is posted to the caller's Handler as an
 * ON_ADDRESS_CONTACTS_LOADED message. getProfileName and searchNameByPhone query the contacts
 * provider on the calling thread. They return null when the READ_CONTACTS permission is missing,
 * on a SecurityException, or when nothing matches.
 */
package com.zendenix.jink.components;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.zendenix.jink.model.ContactGroup;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.ArrayList;

public class AddressBook {
    private Context mContext;
    private Handler mActivityHandler;
    /**
     * Replaced with a new list at the start of each background load. Once loading ends it holds
     * only the non-empty letter groups.
     */
    private ArrayList<ContactGroup> mContactGroup = new ArrayList<>();
    /**
     * Volatile because the worker thread writes it while other threads read it through
     * getAllContacts.
     */
    private volatile boolean isLoadingContact = false;

    // Constructor
    public AddressBook(Context context, Handler handler) {
        mContext = context;
        mActivityHandler = handler;
    }

    //---------------------
    // Loading all contacts
    //---------------------
    public boolean getAllContact(boolean isForce) {
        // A cached non-empty list is re-sent to the handler at once unless isForce is set. In that
        // case the method returns false. Otherwise it returns true and the result arrives later by
        // message.
        if (mContactGroup.size() > 0 && !isForce) {
            returnContactList();
            return false;   // does not load contact
        }

        isLoadingContact = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The steps must run in this order. Groups must exist before readContact indexes
                // into them, and empty groups can only be removed after all contacts are placed.
                mContactGroup = new ArrayList<>();
                createContactGroup();
                readContact();
                removeNoElementGroup();
                returnContactList();

                isLoadingContact = false;
            }
        }).start();

        return true;    // load contact in background thread
    }

    private void returnContactList() {
        Message message = new Message();
        // message code: all contacts received
        message.what = Const.ON_ADDRESS_CONTACTS_LOADED;
        // The message carries the list object itself, so the receiver sees the same groups this
        // class holds.
        message.obj = mContactGroup;
        mActivityHandler.sendMessage(message);
    }

    public ArrayList<ContactGroup> getAllContacts() {
        // Returns null while a load is running, so callers never see a half-filled group list.
        return isLoadingContact ? null : mContactGroup;
    }

    /**
     * Queries the data rows of the device owner's profile and returns the display name of the
     * first row. It returns null if the cursor is null or empty.
     */
    public String getProfileName() {
        try {
            // check runtime permission (for 6.0 and above only)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || Utils.checkSelfPermission(mContext,
                    "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {

                String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                Uri dataUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                Cursor c = mContext.getContentResolver().query(dataUri, PROJECTION, null, null, null);
                if (c == null) {
                    return null;
                }
                try {
                    // The finally block closes the cursor even when the name is returned from
                    // inside the try.
                    if (c.moveToFirst()) {
                        return c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    }
                } finally {
                    c.close();
                }
            }
            return null;
        } catch (SecurityException ex) {
            return null;
        }
    }

    /**
     * Looks up a contact by phone number through the provider's phone filter URI. It returns the
     * display name of the first matching row, or null when there is no match or no permission.
     */
    public String searchNameByPhone (String phoneNumberDeviceFormat) {
        try {
            // check runtime permission (for 6.0 and above only)
            String contact_name=null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || Utils.checkSelfPermission(mContext,
                    "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {

                String[] PROJECTION = new String[]{
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER};

                // The number is appended as a path segment. The provider does the number matching,
                // so the caller's formatting is passed through unchanged.
                Uri uri_Person = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, phoneNumberDeviceFormat);

                Cursor c = mContext.getContentResolver().query(uri_Person, PROJECTION, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) { // returns false if cursor is empty
                        int iPerson = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        contact_name = c.getString(iPerson);
                    }
                    c.close();
                }
            }
            return contact_name;
        } catch (SecurityException ex) {
            return null;
        }
    }

    /**
     * Appends 27 groups: codes 65 to 90 become the titles "A" to "Z", and 91 becomes "#". The
     * group index of a letter is therefore its code minus 65, for example "M" (77) is at index 12.
     */
    private void createContactGroup() {
        for (int asciiNumber = 65; asciiNumber < 92; asciiNumber++) {
            ContactGroup contactGroup = new ContactGroup();
            if(asciiNumber == 91) {
                contactGroup.title ="#";
            }
            else {
                contactGroup.title =""+(char)asciiNumber;
            }
            mContactGroup.add(contactGroup);
        }
    }

    /**
     * Walks every contact that has a phone number and queries that contact's phone rows. Each
     * number gets its own ContactInfo holding one number, so a contact with two numbers appears
     * twice in its group.
     */
    private void readContact() {
        ContactInfo contactInfo;
        Cursor pCur;
        int firstLetter = -1;

        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        if (cur != null) {

            // if have no symbols or # then add them into our list
            if (mContactGroup.size() < 27) {
                // When the list holds fewer than 27 groups, it is rebuilt to the full alphabet
                // before any index is used.
                mContactGroup.clear();
                createContactGroup();   // these two lines just in case if we have empty a-z list
                if (mContactGroup.size() < 27) {
                    mContactGroup.clear();
                    ContactGroup contactGroupO = new ContactGroup();
                    contactGroupO.title = "#";
                    mContactGroup.add(contactGroupO);
                }
            }


            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {

                    // HAS_PHONE_NUMBER is read as a string and parsed. Contacts with 0 are skipped
                    // without a phone query.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.Entity.HAS_PHONE_NUMBER))) > 0) {
                        String id = cur.getString(
                                cur.getColumnIndex(ContactsContract.Contacts._ID));
                        // Selects this contact's phone rows by CONTACT_ID, passed as a bound
                        // argument.
                        pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            contactInfo = new ContactInfo();
                            contactInfo.phoneNumbers = new ArrayList<>();
                            // The name comes from the outer contact row, so every number of one
                            // contact carries the same name.
                            contactInfo.name = cur.getString(cur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                            String phoneNumber = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));

                            if (phoneNumber != null) {
                                // Strips hyphens and whitespace, so "555-12 34" becomes "5551234".
                                phoneNumber = phoneNumber.replaceAll("(-|\\s)", "");
                                contactInfo.phoneNumbers.add(phoneNumber);

                                firstLetter = -1;
                                // A null or empty name leaves firstLetter at -1, and that number
                                // is not added to any group.
                                if (contactInfo.name != null && !contactInfo.name.isEmpty())
                                    firstLetter = contactInfo.name.toUpperCase().charAt(0);

                                if (firstLetter != -1) {
                                    // Example: "maria" uppercases to 'M' (77), which lies in 65 to
                                    // 90, so it goes to group 77 % 65 = 12, "M". A name starting
                                    // with '1' (49) or any other non A to Z character falls to the
                                    // last group, "#".
                                    if (mContactGroup.size() < 27) {
                                        mContactGroup.get(0).contactInfoList.add(contactInfo);
                                    } else if (firstLetter > 64 && firstLetter < 91) {
                                        mContactGroup.get(firstLetter % 65).contactInfoList.add(contactInfo);
                                    } else {
                                        mContactGroup.get(mContactGroup.size() - 1).contactInfoList.add(contactInfo);
                                    }
                                }
                            }
                        }
                        pCur.close();
                    }

                }
            }
            cur.close();
        }
    }

    private void removeNoElementGroup() {
        // The index advances only when nothing is removed. Removal shifts the next group into the
        // same index, so advancing after a removal would skip it.
        for (int elementNumber = 0; elementNumber < mContactGroup.size(); ) {
            if (mContactGroup.get(elementNumber).contactInfoList.size() == 0) {
                mContactGroup.remove(elementNumber);
                continue;
            }
            elementNumber++;
        }
    }
}
