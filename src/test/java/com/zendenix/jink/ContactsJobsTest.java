/*
 * Robolectric tests of the contacts features. The Contacts provider, registered under the contacts
 * authority, serves a fake address book, and users are created through JinkTestSupport. The tests
 * check what the app stores and what the contact picker lists. Contacts.ROWS is static and shared
 * by all tests; setUp empties it and registers a fresh provider, and each test adds its rows
 * before launching or signing in. The last two tests check phone normalisation directly, and how
 * the picker handles duplicate numbers and the user's own number.
 */
package com.zendenix.jink;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.contact.AllContactAdapter;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * J33 address-book sync and J34 contact picker, then the contact-matching rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /** The device address book: rows {name, number}; one contact per row. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the provider instance that Robolectric creates sees the rows the test added;
         * an entry's index doubles as its contact _id.
         */
        static final List<String[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contacts list: one row per entry, with _id equal to its index, its name (null
            // and empty names are passed through), and has_phone_number always "1".
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
                for (int i = 0; i < ROWS.size(); i++) c.addRow(new Object[]{i, ROWS.get(i)[0], "1"});
                return c;
            }
            // Every other URI gets an empty one-column cursor; only the phone URI adds a row.
            MatrixCursor c = new MatrixCursor(new String[]{"data1"});
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // args[0] must be a contact _id from the list above, parsed back to a ROWS index;
                // the single row returned holds that entry's number.
                c.addRow(new Object[]{ROWS.get(Integer.parseInt(args[0]))[1]});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Without this, entries from an earlier test would appear in this test's address book.
        Contacts.ROWS.clear();
        // Registered under the authority that the ContactsContract URIs use, so the app's queries
        // reach this provider.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void j33_addressBookSync() throws Exception {
        String friendPhone = JinkTestSupport.newNationalNumber();
        String friendId = JinkTestSupport.signUpOther(friendPhone, true).getString("id");
        // A national number written with a leading 0 and a space, e.g. 912345678 becomes "0912
        // 345678"; the stored user must still carry +886912345678.
        Contacts.ROWS.add(new String[]{"Zoe", "0" + friendPhone.substring(0, 3) + " " + friendPhone.substring(3)});
        // One entry with a null name and one with an empty name; neither may add a group or a
        // child to the groups counted below.
        Contacts.ROWS.add(new String[]{null, "+886 " + JinkTestSupport.newNationalNumber()});
        Contacts.ROWS.add(new String[]{"Bob", "+886 " + JinkTestSupport.newNationalNumber()});
        Contacts.ROWS.add(new String[]{"", "+886 " + JinkTestSupport.newNationalNumber()});

        JinkTestSupport.launchSignedIn();

        DataHelper helper = Utils.getDataHelper();
        await(() -> helper.getUserById(friendId) != null, "contact who uses the app stored");
        UserTable friend = helper.getUserById(friendId);
        assertEquals("+886" + friendPhone, friend.getPhone());
        assertTrue(friend.isUserActivated());
        assertTrue(friend.isContactOnly());
        assertEquals(2, helper.getAllContacts().size());   // groups B and Z
        // Contacts without a name are left out, not filed under the letter before them.
        assertEquals(1, helper.getAllContacts().get(1).contactInfoList.size());
    }

    @Test
    public void j34_contactPicker() throws Exception {
        String friendPhone = JinkTestSupport.newNationalNumber();
        String friendId = JinkTestSupport.signUpOther(friendPhone, true).getString("id");
        Contacts.ROWS.add(new String[]{"Zoe", "0" + friendPhone});
        Contacts.ROWS.add(new String[]{"Amy", "0" + JinkTestSupport.newNationalNumber()});
        Contacts.ROWS.add(new String[]{"Al", "0" + JinkTestSupport.newNationalNumber()});
        MainActivity activity = JinkTestSupport.launchSignedIn();
        await(() -> Utils.getDataHelper().getUserById(friendId) != null, "contacts checked");

        // Meet mode (0): friends with the app first, then A-Z; one pick at a time.
        ExpandableListView list = openPicker(activity, 0);
        AllContactAdapter adapter = (AllContactAdapter) list.getExpandableListAdapter();
        // Passing a resource with a null title finds the untitled friends group; passing "A" finds
        // the letter group.
        int friends = group(adapter, R.string.contact_group_friends_title, null);
        int a = group(adapter, 0, "A");
        assertEquals(friendId, adapter.getChild(friends, 0).getId());
        // A is the last group, so Zoe, who uses the app, sits only in the friends group and there
        // is no Z group.
        assertEquals(a, adapter.getGroupCount() - 1);
        tap(list, a, 0);
        tap(list, a, 1);
        assertEquals(1, adapter.getSelectedUserPhoneList().size());
        assertEquals("Al", ((TextView) activity.findViewById(R.id.invite_contact_action_name_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.invite_contact_action_hint_text).isShown());

        // Chat mode (1): several picks, the title turns to a group chat with the count.
        Navigator.fragment().pop();
        idle();
        list = openPicker(activity, 1);
        tap(list, a, 0);
        tap(list, a, 1);
        assertEquals(activity.getString(R.string.contact_group_chat_tite) + " (2)",
                ((TextView) activity.findViewById(R.id.invite_contact_all_title_textview)).getText().toString());
        assertTrue(activity.findViewById(R.id.invite_contact_action_button).isEnabled());
    }

    private static ExpandableListView openPicker(MainActivity activity, int mode) throws Exception {
        // The wait checks both the view and its adapter, so a list that has no adapter yet does
        // not count as ready.
        Navigator.openFragment().openContact(mode);
        await(() -> activity.findViewById(R.id.invite_contact_all_listview) != null
                && ((ExpandableListView) activity.findViewById(R.id.invite_contact_all_listview))
                .getExpandableListAdapter() != null, "contact list mode " + mode);
        return (ExpandableListView) activity.findViewById(R.id.invite_contact_all_listview);
    }

    /** The index of the group with this title (resource or text), or -1. */
    private static int group(AllContactAdapter adapter, int titleResource, String title) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // With text, titles are compared by equality; with a resource, a group matches only if
            // it has no text title and the same resource id, so a lettered group never matches a
            // resource search.
            if (title != null ? title.equals(adapter.getGroup(i).title)
                    : adapter.getGroup(i).title == null && adapter.getGroup(i).titleResource == titleResource) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(ExpandableListView list, int group, int child) {
        // The group and child indexes are packed and converted to the flat position that
        // performItemClick expects; the view argument is null and the id is 0.
        list.performItemClick(null, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, child)), 0);
        idle();
    }

    // ---- rules: contact matching ----

    @Test
    public void phoneNormalisation() throws Exception {
        // The activity is set up before COUNTRY_CODE is written through its data helper; the +886
        // prefix in the first assertion comes from that value.
        JinkTestSupport.newProcess();
        Robolectric.buildActivity(MainActivity.class).setup();
        Utils.getDataHelper().writeData("COUNTRY_CODE", "+886");
        // Sync: national numbers take the stored country code; a '+' number is kept; 11 digits
        // starting with 1 are US numbers; junk is dropped.
        assertEquals("+886912345678", StringUtils.addAndCheckPhoneNumberFormat("0912-345 678"));
        // The '+1' is kept, and the brackets, spaces and dashes are removed.
        assertEquals("+15551234567", StringUtils.addAndCheckPhoneNumberFormat("+1 (555) 123-4567"));
        assertNull(StringUtils.addAndCheckPhoneNumberFormat("12"));
        // Picker: same key for the same person however the number is written.
        assertEquals(StringUtils.createPhoneNumberFormat("+886 912 345 678"),
                StringUtils.createPhoneNumberFormat("0912-345-678"));
        // Eleven digits starting with 1 and no '+' become +1 followed by the remaining ten digits.
        assertEquals("+14155550100", StringUtils.createPhoneNumberFormat("1 415 555 0100"));
    }

    @Test
    public void checkContactsResults() throws Exception {
        String unverified = JinkTestSupport.newNationalNumber();
        // false leaves this user unverified; the app still stores them, but not as activated.
        String unverifiedId = JinkTestSupport.signUpOther(unverified, false).getString("id");
        String own = JinkTestSupport.newNationalNumber();
        // This is the number the test signs in with below, so the picker must leave it out.
        Contacts.ROWS.add(new String[]{"Me", "0" + own});
        // One number in national form and in +886 form; the picker should list it once.
        Contacts.ROWS.add(new String[]{"Ann", "0" + unverified});
        Contacts.ROWS.add(new String[]{"Ann two", "+886" + unverified});
        // A name that starts with a digit, expected under '#'.
        Contacts.ROWS.add(new String[]{"9 lives", "0" + JinkTestSupport.newNationalNumber()});
        // The process is reset after the rows are added, and then the app starts and signs in as
        // own.
        JinkTestSupport.newProcess();
        MainActivity activity = JinkTestSupport.signIn(
                Robolectric.buildActivity(MainActivity.class).setup().get(), own);
        await(() -> Utils.getDataHelper().getUserById(unverifiedId) != null, "unverified user stored");
        // A user who has not verified is known but not a friend with the app.
        assertFalse(Utils.getDataHelper().getUserById(unverifiedId).isUserActivated());

        ExpandableListView list = openPicker(activity, 1);
        AllContactAdapter adapter = (AllContactAdapter) list.getExpandableListAdapter();
        // Own number left out, the same number twice listed once, no friends group, digits under '#'.
        int a = group(adapter, 0, "A");
        // Only one child under A, because the two Ann entries count once.
        assertEquals(1, adapter.getChildrenCount(a));
        // '#' comes right after A, so digits sort after the letters.
        assertEquals(a + 1, group(adapter, 0, "#"));
        // There is no friends group, because the only app user among these contacts is unverified.
        assertEquals(-1, group(adapter, R.string.contact_group_friends_title, null));
    }
}
