/*
 * Inflates layouts under the theme MainActivity starts with and checks, one id at a time, that
 * each view is present and has the expected class. inflate gives every root a FrameLayout parent,
 * so layout attributes on the root are parsed, but the root is not attached. assertFinds searches
 * from a root, which can be any subtree, and reports failures by resource entry name. A missing id
 * or wrong type fails with that name in the message. The second test walks one screen from each
 * package, including custom widgets whose own inflation has to succeed.
 */
package com.zendenix.jink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendenix.jink.widget.EditableText;
import com.zendenix.jink.widget.JinkNumberKeyPadLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Inflates MainActivity's layout and one screen of each package with the theme MainActivity starts
 * with, and checks that the views the code looks up are there, of the types the code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesInflateTest {

    /**
     * Each test gets a new themed context from setUp, and every inflation below goes through it.
     */
    private Context mContext;

    @Before
    public void setUp() {
        // Wrapping the application in AppTheme_Holo lets theme attributes in the layouts resolve
        // as they would in MainActivity. Without it, inflation could fail on unresolved
        // attributes.
        mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_Holo);
    }

    /**
     * Passing a parent with attachToRoot false makes the inflater build layout params from the
     * root's layout_* attributes, and still returns the root itself.
     */
    private View inflate(int layout) {
        return LayoutInflater.from(mContext).inflate(layout, new FrameLayout(mContext), false);
    }

    /**
     * findViewById also matches the root itself, so a root's own id can be checked this way.
     */
    private static void assertFinds(View root, int id, Class<? extends View> type) {
        View view = root.findViewById(id);
        // getResourceEntryName throws if the id is not a resource, so only real R.id values can be
        // passed.
        String name = root.getResources().getResourceEntryName(id);
        // Checks for null before the type test, so a missing view reports "not found" instead of
        // throwing on getClass.
        assertNotNull(name + " not found", view);
        assertTrue(name + " is a " + view.getClass().getName(), type.isInstance(view));
    }

    @Test
    public void activityMainHoldsTheFrameLayoutFragmentsAreAddedTo() {
        // Only the container is checked, because fragments are added to it by id.
        View root = inflate(R.layout.activity_main);
        // Chat and event panels cast their own layout params to FrameLayout.LayoutParams.
        assertFinds(root, R.id.container, FrameLayout.class);
    }

    @Test
    public void oneScreenOfEachPackageInflatesWithTheViewsItsCodeFinds() {
        // components.dialog
        View dialog = inflate(R.layout.fragment_default_dialog);
        // The dialog's title and description are TextViews, and both buttons are Buttons.
        assertFinds(dialog, R.id.delete_event_dialog_title_textview, TextView.class);
        assertFinds(dialog, R.id.delete_event_dialog_description_textview, TextView.class);
        assertFinds(dialog, R.id.delete_event_dialog_negative_button, Button.class);
        assertFinds(dialog, R.id.delete_event_dialog_positiveButton_button, Button.class);

        // components.fragment
        View countries = inflate(R.layout.fragment_country_chooser);
        assertFinds(countries, R.id.country_chooser_search_edittext, EditText.class);
        assertFinds(countries, R.id.country_chooser_country_listview, ListView.class);

        // map
        assertNotNull(inflate(R.layout.activity_nogps));

        // map.chat
        View chat = inflate(R.layout.fragment_chat_history);
        assertFinds(chat, R.id.chat_history_listview, ExpandableListView.class);
        assertFinds(chat, R.id.chat_editText, EditText.class);
        assertFinds(chat, R.id.chat_send_button, Button.class);
        assertFinds(chat, R.id.chat_history_user_popover_third_item_textview, TextView.class);
        assertFinds(chat, R.id.chat_history_container_layout, ViewGroup.class);
        // The layout params class follows the parent's type. This check therefore fails if the
        // username view is moved out of a RelativeLayout parent.
        assertTrue(chat.findViewById(R.id.chat_history_username_textview).getLayoutParams()
                instanceof RelativeLayout.LayoutParams);

        // map.component
        assertFinds(inflate(R.layout.map_custom_marker), R.id.map_custom_marker_avatar_layout,
                RelativeLayout.class);

        // map.contact
        View contacts = inflate(R.layout.fragment_contact_invite);
        assertFinds(contacts, R.id.invite_contact_all_listview, ExpandableListView.class);
        // The same parent-type check applies here, and the scroll view's own class is checked
        // separately.
        assertTrue(contacts.findViewById(R.id.invite_contact_invited_name_scrollview).getLayoutParams()
                instanceof RelativeLayout.LayoutParams);
        assertFinds(contacts, R.id.invite_contact_invited_name_scrollview, HorizontalScrollView.class);

        // map.event
        View event = inflate(R.layout.fragment_event_detail);
        assertFinds(event, R.id.event_detail_body_listview, ListView.class);
        assertFinds(event, R.id.event_detail_comment_text, EditText.class);
        assertFinds(event, R.id.event_detail_container_layout, ViewGroup.class);
        assertFinds(inflate(R.layout.event_detail_header_layout), R.id.event_detail_header_image,
                ImageView.class);

        // map.eventlist
        assertFinds(inflate(R.layout.fragment_event_list), R.id.event_list_listview, ListView.class);

        // map.grouplist
        View groups = inflate(R.layout.fragment_group_list);
        // Checks the root itself, because the id and the RelativeLayout type sit on the inflated
        // top view, not on a child.
        assertEquals(R.id.group_list_root, groups.getId());
        assertTrue(groups instanceof RelativeLayout);
        assertFinds(groups, R.id.group_list_listview, ListView.class);

        // map.invite
        View invite = inflate(R.layout.fragment_invite_base);
        assertFinds(invite, R.id.invite_viewpager, ViewPager.class);
        assertFinds(invite, R.id.invite_phone_indicator_imageview, ImageView.class);

        // map.message
        assertFinds(inflate(R.layout.fragment_message_history), R.id.message_history_listview,
                ExpandableListView.class);

        // map.recent
        View drawerItem = inflate(R.layout.recent_drawer_item);
        assertFinds(drawerItem, R.id.contact_drawer_user_image, ImageView.class);
        assertFinds(drawerItem, R.id.contact_drawer_user_badge_text, TextView.class);

        // map.setting: EditableText reads its layout from its styleable.
        View settings = inflate(R.layout.fragment_settings);
        assertFinds(settings, R.id.settings_user_name_edittext, EditableText.class);
        // The inner EditText is found inside the settings screen only if EditableText inflated its
        // own child layout, which depends on its styleable attribute resolving.
        assertFinds(settings, R.id.et_editable_text, EditText.class);
        assertFinds(settings, R.id.settings_prevent_auto_lock_checkbox, CheckBox.class);

        // map.userprofile
        View profile = inflate(R.layout.fragment_current_user_profile);
        assertFinds(profile, R.id.user_profile_root, RelativeLayout.class);
        assertFinds(profile, R.id.user_profile_header_back_imagebtn, ImageButton.class);
        assertFinds(profile, R.id.user_profile_username_et, EditableText.class);

        // onboarding: every key of the keypad holds its number and letter texts.
        View pin = inflate(R.layout.fragment_onboarding_pin);
        assertFinds(pin, R.id.pin_keypad_layout, JinkNumberKeyPadLayout.class);
        // The number and letter lookups start from this key, so both texts must sit inside the
        // plus key and not elsewhere in the keypad.
        View plusKey = pin.findViewById(R.id.recent_drawer_keypad_plus_button);
        assertFinds(plusKey, R.id.recent_drawer_keypad_number, TextView.class);
        assertFinds(plusKey, R.id.recent_drawer_keypad_letter, TextView.class);

        // tutorial
        assertTrue(inflate(R.layout.fragment_tutorial_three) instanceof RelativeLayout);

        // widget: the card layout merges into the RelativeLayout card view.
        RelativeLayout card = new RelativeLayout(mContext);
        // A layout with a <merge> root can only be inflated into an attached parent, so the card
        // is passed with attachToRoot true. Its children then become direct children of the card.
        LayoutInflater.from(mContext).inflate(R.layout.view_invite_card, card, true);
        // Both views are found from the card itself, which shows the merged children landed in it.
        assertFinds(card, R.id.event_list_respond_accept_button, Button.class);
        assertFinds(card, R.id.event_list_respond_search_contact_progressbar, ProgressBar.class);
    }
}
