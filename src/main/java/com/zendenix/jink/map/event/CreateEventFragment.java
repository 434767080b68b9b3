/*
 * Collects an event's place, start time, name and invitees, then passes them to
 * `backendCreateEvent` on the data helper. Once the activity exists, a nearby-place search runs on
 * the thread manager. Its result comes back through `handleMessage` as the default place and
 * enables the create button. Time is picked with a date dialog and then a time dialog. These are
 * static nested fragments, so they share state with the screen through static fields: the
 * calendar, start time, time label and change flag. Place and contacts come back from other
 * screens through `setSelectedPlace` and `setSelectedContact`. A layout listener, added in
 * `onResume` and removed in `onPause`, hides the background image while the keyboard is up.
 */
package com.zendenix.jink.map.event;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.dialog.DefaultDialogFragment;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.map.contact.SelectContactFragment;
import com.zendenix.jink.map.contact.SelectContactFragmentBuilder;
import com.zendenix.jink.map.event.runnable.SearchPlaceRunnable;
import com.zendenix.jink.utils.LocationUtils;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.CustomTimePickerDialog;
import com.zendenix.jink.model.Const;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * <code>CreateEventFragment</code> is used to create event
 */
public class CreateEventFragment extends AbstractJinkFragment {

    /******************************
     * For date picker dialogue
     *****************************/
    private static Calendar mEventTimeCalendar    = null;


    private View mParentView;
    private View mBackgroundView;
    private TextView mPlaceTextView = null;
    /**
     * Static so the static picker fragments can update the label. It is cleared in `onDestroyView`
     * only if it still belongs to this fragment's view.
     */
    private static TextView mTimeTextView = null;
    private EditText mNameTextView = null;
    private TextView mInvitedTextView = null;
    /**
     * Start time in epoch milliseconds. It is set to now when the view is built and replaced only
     * by a picked time that is not in the past.
     */
    private static long mStartTime = 0;
    private CreateEventPlace mCurrentSelectedPlace;
    private Button mCreateEventButton = null;
    /**
     * Phone numbers of the invitees, which are the keys of the selected contact map. The same list
     * object is cleared and refilled each time a selection arrives.
     */
    private ArrayList<String> mSelectedUserPhoneList =  new ArrayList<>();
    /**
     * Passed to the contact selection screen so it opens with the current invitees already marked.
     */
    private HashMap<String,String>mSelectedPhoneNameMap = new HashMap<>();

    /**
     * Keyboard state as last seen by the layout listener, so the background is hidden or shown
     * only when the state changes.
     */
    private boolean isKeyboardOpened = false;

    /**
     * Built in `onResume` and removed and set to null in `onPause`, so each resume registers
     * exactly one listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;

    /**
     * Blocks a second time dialog while one is open. `onTimeSet` and `onCancel` reset it.
     */
    private static boolean isTimePickerOpened = false;
    // Static so that the static picker fragments (the fragment manager only shows static nested
    // fragment classes) can set it; newInstance clears it for each new screen.
    private static boolean isAnyChange = false;

    /**
     * Place found by the nearby search. It stays null until the search completion message arrives.
     */
    private CreateEventPlace mDefaultPlace = null;


    /**
     * The change flag is static and would keep the previous screen's value, so it is reset here
     * before each new instance.
     */
    public static CreateEventFragment newInstance() {
        isAnyChange = false;
        return new CreateEventFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        mParentView =
            inflater.inflate(R.layout.fragment_create_event, container, false);

        mBackgroundView = mParentView.findViewById(R.id.create_event_background_img);

        //place
        mPlaceTextView = (TextView) mParentView.findViewById(R.id.create_event_place_textview);
        // Opens place search starting from the current choice. The chosen place returns through
        // `setSelectedPlace`.
        mPlaceTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Utils.hideSoftKeyboard(mNameTextView);
                Navigator.openFragment().searchPlace(mCurrentSelectedPlace);
            }
        });

        //time
        mTimeTextView = (TextView) mParentView.findViewById(R.id.create_event_time_textview);
        mTimeTextView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Utils.hideSoftKeyboard(mNameTextView);
                // Only the date dialog opens here; its `onDateSet` then opens the time dialog.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        // Default start time is now, so an event created without picking a time starts at the
        // moment this view was built.
        mStartTime = new Date().getTime();

        //event name
        mNameTextView = (EditText) mParentView.findViewById(R.id.create_event_name_textview);
        // The hint contains the current user's name and becomes the event title if the name field
        // is left empty.
        mNameTextView.setHint(String.format(getString(R.string.create_event_default_name),getDataHelper().getCurrentUserName()));

        mNameTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit counts as a change, even deleting the text back to empty.
                isAnyChange = true;
            }
        });

        //create event button
        mCreateEventButton = (Button) mParentView.findViewById(R.id.create_event_create_button);
        mCreateEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no change made, a confirm dialog appears first. Its positive button creates
                // the event with the hint title, default place and current time.
                if(isAnyChange)
                {
                    setupCreateEvent();
                }
                else
                {
                    DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_CONFIRM_WITH_ICON);
                    dialog.setText(getString(R.string.create_event_empty_popup_title))
                            .setDescription(getString(R.string.create_event_empty_popup_description))
                            .setPositiveButtonText(getString(R.string.create_event_empty_popup_ok))
                            .setNegativeButtonText(getString(R.string.create_event_empty_popup_no))
                            .setOnPositiveClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setupCreateEvent();
                                }
                            });
                    dialog.show(getChildFragmentManager(), "EmptyCreateEvent");
                }
            }
            private void setupCreateEvent()
            {
                Utils.hideSoftKeyboard(mNameTextView);
                // A place the user picked wins; otherwise the place from the nearby search is
                // used.
                if(mCurrentSelectedPlace == null)
                {
                    mCurrentSelectedPlace = mDefaultPlace;
                }
                final String eventTitle;
                // An empty field falls back to the hint text, so a title is always sent.
                if(mNameTextView.getText().length() == 0)
                {
                    eventTitle = mNameTextView.getHint().toString();
                }
                else
                {
                    eventTitle = mNameTextView.getText().toString();
                }
                Utils.showProgressDialog();

                // Sends the place, title, invitee phone list and start time in milliseconds.
                Utils.getDataHelper().backendCreateEvent(mCurrentSelectedPlace,eventTitle,mSelectedUserPhoneList,mStartTime);
            }
        });

        //invited
        mInvitedTextView = (TextView) mParentView.findViewById(R.id.create_event_friends_textview);
        mInvitedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(mNameTextView);
                SelectContactFragment mSelectContactFragment = new SelectContactFragmentBuilder(2).build();
                // Passes the current phone-to-name map so the selection screen shows who is
                // already invited.
                mSelectContactFragment.setAlreadyInviteList(mSelectedPhoneNameMap);
                Navigator.fragment().add(mSelectContactFragment, "FRAGMENT_ALL_CONTACT");

            }
        });

        // A fresh calendar set to now for this view. The date dialog sets its day and the time
        // dialog sets its hour and minute.
        mEventTimeCalendar = Calendar.getInstance();
        return mParentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //retrieve nearby places for the current location
        SearchPlaceRunnable mSearchPlaceRunnable = new SearchPlaceRunnable(getActivity(), LocationUtils.convertLocationToLatLng(getDataHelper().getLocation()),mHandler);
        ThreadUtils.getThreadManager().addRunnable(mSearchPlaceRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        //detect keyboard
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                mParentView.getWindowVisibleDisplayFrame(r);

                // Root view height minus visible frame height. For example, a root of 1920 with a
                // visible frame of 1100 gives 820, above 100, so the keyboard counts as open.
                int heightDiff = mParentView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    // Acts only on the closed-to-open change, because global layout fires many
                    // times while the keyboard stays up.
                    if(!isKeyboardOpened)
                    {
                        isKeyboardOpened = true;
                        mBackgroundView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(isKeyboardOpened)
                    {
                        //To prevent global layout is fired twice
                        isKeyboardOpened = false;

                        //handle recreate background view
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBackgroundView.setVisibility(View.VISIBLE);
                            }
                        }, 200);
                    }

                }
            }
        };

        mParentView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    @Override
    public void onPause() {
        if (onGlobalLayoutListener != null) {
            // Setting the field to null means a later pause will not try to remove the listener
            // again.
            mParentView.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
            onGlobalLayoutListener = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static label is cleared only if it still points at this view, so a newer instance's
        // label is left in place.
        if (mTimeTextView == mParentView.findViewById(R.id.create_event_time_textview)) {
            mTimeTextView = null;
        }
    }

    private void displayFriendInvitedText()
    {
        // Shows the number of selected phone numbers using the invited-friends format string.
        mInvitedTextView.setText(
                String.format(
                        getString(R.string.create_event_friends_invited),
                        mSelectedUserPhoneList.size()));
    }

    /**
     * Static so the time dialog can call it. It does nothing once the view has been destroyed and
     * the label cleared.
     */
    private static void convertAndDisplayTime()
    {
        //update the time text
        if (mTimeTextView != null) {
            mTimeTextView.setText(StringUtils.convertEventStartTimeString(mStartTime));
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only place search completion is handled; every path returns false.
        switch (message.what) {
            case Const.RUNNABLE_SEARCH_PLACE_COMPLETE:{
                //Default place from the place search
                mDefaultPlace = (CreateEventPlace)message.obj;
                // The button is enabled here, once a default place exists.
                mCreateEventButton.setEnabled(true);
                return false;
            }
        }
        return false;
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
           // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // The time dialog always opens at the current time, not at a time picked earlier. It
            // uses the device's 24-hour setting.
            c.setTime(new Date());
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            return new CustomTimePickerDialog(getActivity(),this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Keeps the date set by `onDateSet` and replaces hour and minute. Seconds and
            // milliseconds stay as they were when the calendar was created.
            mEventTimeCalendar.set(mEventTimeCalendar.get(Calendar.YEAR),
                    mEventTimeCalendar.get(Calendar.MONTH),
                    mEventTimeCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);

            long selectedTime = mEventTimeCalendar.getTime().getTime();
            isTimePickerOpened = false;

            // A time before now is ignored. For example, picking 09:00 today at 10:00 leaves
            // `mStartTime` and the label unchanged, though the calendar itself was still changed.
            if(selectedTime >= new Date().getTime())
            {
                isAnyChange = true;
                mStartTime = selectedTime;
                convertAndDisplayTime();
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancelling resets the guard so a later date pick can open the time dialog again.
            isTimePickerOpened = false;
            super.onCancel(dialogInterface);
        }

    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The date dialog always opens at today's date.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // If a time dialog is already open, this date pick is ignored completely, including
            // the calendar update.
            if (!isTimePickerOpened) {
                isTimePickerOpened = true;
                // Sets only year, month and day; `Calendar` months start at zero, as the dialog
                // supplies them.
                mEventTimeCalendar.set(year, month, day);
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getFragmentManager(), "timePicker");
            }
        }
    }

    /**
     * Called with the place chosen in place search; it counts as a change and shows the place's
     * name.
     */
    public void setSelectedPlace(CreateEventPlace selectedPlace)
    {
        isAnyChange = true;
        mCurrentSelectedPlace = selectedPlace;
        mPlaceTextView.setText(selectedPlace.getLocationName());
    }

    /**
     * Counts as a change. The list is rebuilt from the map's keys, and the map itself is kept for
     * the next contact selection.
     */
    public void setSelectedContact(HashMap<String,String> selectedContactMap)
    {
        isAnyChange = true;
        mSelectedUserPhoneList.clear();
        mSelectedUserPhoneList.addAll(selectedContactMap.keySet());
        mSelectedPhoneNameMap = selectedContactMap;
        displayFriendInvitedText();

    }

}
