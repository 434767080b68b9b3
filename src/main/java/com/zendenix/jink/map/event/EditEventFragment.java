/*
 * Shows an editable form for an existing event, prefilled from the EventTable given through
 * setEventTable, and sends the edited place, title, invitee phone numbers and start time to the
 * data helper's backendEditEvent. The place label opens a place search, and the invitee label asks
 * the enclosing EventDetailFragment for a contact picker. Their results come in through
 * setSelectedPlace and setSelectedContact. The start time is picked with a date dialog chained to
 * a time dialog. These are two static nested fragments that write through static fields (the
 * calendar, the start time, the time label and an open flag), so every instance shares those
 * fields. A global layout listener, added in onResume and removed in onStop, hides the background
 * image while the soft keyboard is up. When handleMessage receives ON_EVENT_EDIT_SUCCESS, the
 * fragment asks the detail fragment to close it.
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
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.utils.LocationUtils;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.CustomTimePickerDialog;
import com.zendenix.jink.model.Const;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class EditEventFragment extends AbstractJinkFragment
{
    /**
     * The event being edited. setEventTable must run before onCreateView, which reads this field
     * without a null check.
     */
    private EventTable mEventTable = null;

    private TextView mPlaceTextView = null;
    private EditText mNameTextView = null;
    private TextView mInvitedTextView = null;

    private Button mEditEventButton = null;

    /**
     * The place sent with the edit. It starts from the event's destination address, coordinate and
     * name, and setSelectedPlace replaces it.
     */
    private CreateEventPlace mCurrentSelectedPlace;

    /**
     * Static so the static picker fragments can reach it. The date dialog writes year, month and
     * day into it, then the time dialog writes hour and minute.
     */
    private static Calendar mEventTimeCalendar = null;
    private static TextView mTimeTextView = null;
    /**
     * Start time in epoch milliseconds sent with the edit. It is seeded from the event and changes
     * only when a picked time is not in the past.
     */
    private static long mStartTime = 0;
    /**
     * Set when the date dialog opens the time dialog. Cleared when a time is set or the time
     * dialog is cancelled. While set, further date callbacks do not open another time dialog.
     */
    private static boolean isTimePickerOpened = false;

    /**
     * Keys of the last map given to setSelectedContact. It stays empty until a selection arrives,
     * and the edit sends it as the invitee list.
     */
    private ArrayList<String> mSelectedUserPhoneList = new ArrayList<>();
    private HashMap<String, String> mSelectedPhoneNameMap = new HashMap<>();

    private View mParentView;
    private View mBackgroundView;
    /**
     * The last keyboard state seen by the layout listener, so the background visibility changes
     * only on an open/closed transition and not on every layout pass.
     */
    private boolean isKeyboardOpened = false;
    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    public static EditEventFragment newInstance()
    {
        return new EditEventFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mParentView = inflater.inflate(R.layout.fragment_create_event, container, false);

        // Back button
        View backButton = mParentView.findViewById(R.id.create_event_close_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.hideSoftKeyboard(mNameTextView);             // Need to hide keyboard!!
                closeEditFragment();
            }
        });

        // Get information from event table
        mCurrentSelectedPlace = new CreateEventPlace();
        // The destination location is stored as a string and is turned into a coordinate for the
        // place object.
        mCurrentSelectedPlace.setAddress(mEventTable.getDestinationAddress());
        mCurrentSelectedPlace.setCoordinate(LocationUtils.convertStringToLatLng(mEventTable.getDestinationLocation()));
        mCurrentSelectedPlace.setLocationName(mEventTable.getDestinationName());

        // Title
        TextView textView = (TextView) mParentView.findViewById(R.id.create_event_title_textview);
        textView.setText(getString(R.string.edit_event_title));

        // Background image
        mBackgroundView = mParentView.findViewById(R.id.create_event_background_img);

        // Setup common place text
        mPlaceTextView = (TextView) mParentView.findViewById(R.id.create_event_place_textview);
        mPlaceTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Utils.hideSoftKeyboard(mNameTextView);     // Need to hide keyboard!!
                Navigator.openFragment().searchPlace(mCurrentSelectedPlace);
            }
        });
        mPlaceTextView.setText(mCurrentSelectedPlace.getLocationName());

        // Time text
        mTimeTextView = (TextView) mParentView.findViewById(R.id.create_event_time_textview);
        mTimeTextView.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                Utils.hideSoftKeyboard(mNameTextView);     // Need to hide keyboard!!

                // First of the two chained pickers; its onDateSet opens the time dialog.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        // Update event time info
        mStartTime = mEventTable.getStartAt();
        // mTimeTextView was assigned just above, so the event's current start time is written into
        // this fragment's label.
        convertAndDisplayTime();

        // Event name text
        mNameTextView = (EditText) mParentView.findViewById(R.id.create_event_name_textview);
        mNameTextView.setText(mEventTable.getTitle());

        // Edit button
        mEditEventButton = (Button) mParentView.findViewById(R.id.create_event_create_button);
        mEditEventButton.setText(getString(R.string.done));
        mEditEventButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Utils.hideSoftKeyboard(mNameTextView);     // Need to hide keyboard!!

                // Use the hint as title when no name is entered
                String eventTitle;
                if (mNameTextView.getText().length() == 0)
                {
                    eventTitle = mNameTextView.getHint().toString();
                }
                else
                {
                    eventTitle = mNameTextView.getText().toString();
                }
                // Capitalizes whichever text was chosen, so the hint gets the same treatment as a
                // typed name.
                eventTitle = StringUtils.capitalize(eventTitle);

                // Progress is shown before the backend call. handleMessage closes the fragment
                // when ON_EVENT_EDIT_SUCCESS arrives.
                Utils.showProgressDialog();
                // Invitees are the phone keys from the last contact selection, or an empty list if
                // none was made. mStartTime is the last time the pickers accepted, or else the
                // event's original start.
                Utils.getDataHelper().backendEditEvent(mEventTable.getObjectId(),
                        mCurrentSelectedPlace, eventTitle, mSelectedUserPhoneList, mStartTime);
            }
        });

        // Friend list
        mInvitedTextView = (TextView) mParentView.findViewById(R.id.create_event_friends_textview);
        mInvitedTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hands the current selection map to the contact picker, so the picker receives
                // whatever was chosen last time.
                getEventDetailFragment().setupSelectContactFragment(mSelectedPhoneNameMap);
            }
        });
        // Until contacts are picked, the label shows the event's total user count.
        displayFriendInvitedText();

        // Set up default event time
        mEventTimeCalendar = Calendar.getInstance();

        return mParentView;
    }

    private void closeEditFragment()
    {
        getEventDetailFragment().closeEditEventFragment();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // mTimeTextView is static, so it is cleared only while it still points at this fragment's
        // own label; a label stored by a newer instance is left alone. convertAndDisplayTime skips
        // the update while the field is null.
        if (mTimeTextView == mParentView.findViewById(R.id.create_event_time_textview))
        {
            mTimeTextView = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                // The visible frame shrinks when the soft keyboard covers part of the window,
                // while the root view height stays the same.
                mParentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = mParentView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // If keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                // Example: a root height of 1920 and a visible frame from 72 to 1100 give 1920 -
                // 1028 = 892. That is above 100 pixels, so the keyboard counts as open. A frame
                // from 72 to 1920 gives 72, which counts as closed.
                if (keypadHeight > 100)
                {
                    // keyboard is opened
                    if (!isKeyboardOpened)
                    {
                        isKeyboardOpened = true;

                        mBackgroundView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // keyboard is closed
                    if (isKeyboardOpened)
                    {
                        isKeyboardOpened = false;

                        // The background comes back 200 ms after the keyboard closes, posted
                        // through mHandler instead of being shown in the same layout pass.
                        mHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mBackgroundView.setVisibility(View.VISIBLE);
                            }
                        }, 200);
                    }
                }
            }
        };

        // A new listener is created and added on each resume, and onStop removes the one held in
        // mOnGlobalLayoutListener. Each resume/stop pair therefore adds and removes one listener.
        mParentView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    private EventDetailFragment getEventDetailFragment()
    {
        // Closing and contact selection both go through this lookup, so they depend on a fragment
        // being found under this tag.
        return (EventDetailFragment) Navigator.fragment().find("FRAGMENT_EVENT_DETAIL");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mOnGlobalLayoutListener != null)
        {
            mParentView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        }
    }

    private void displayFriendInvitedText()
    {
        // The count comes from the stored event, not from the current selection.
        // setSelectedContact falls back to this text when its map is empty.
        int invitedCount = mEventTable.getTotalUserCount();

        mInvitedTextView.setText(String.format(getString(R.string.edit_event_current_invited), invitedCount));
    }

    /**
     * Static nested dialog fragment, so it can reach the outer class only through its static
     * fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The dialog opens on today's date, not on the event's existing date.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // While a time dialog is marked open, extra date callbacks are ignored, so time
            // dialogs do not stack.
            if (!isTimePickerOpened)
            {
                isTimePickerOpened = true;

                // Only year, month and day change here. Hour and minute keep their previous values
                // until onTimeSet.
                mEventTimeCalendar.set(year, month, day);

                // Chain time picker
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getFragmentManager(), "timePicker");
            }
        }
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
    {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the current time as the default values for the picker
            Calendar c = Calendar.getInstance();
            // The time dialog opens at the current hour and minute, not at the event's existing
            // time.
            c.setTime(new Date());
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            return new CustomTimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // Do something with the time chosen by the user
            mEventTimeCalendar.set(mEventTimeCalendar.get(Calendar.YEAR), mEventTimeCalendar.get(Calendar.MONTH),
                    mEventTimeCalendar.get(Calendar.DATE), hourOfDay, minute);

            // Example: with today's date picked and 14:30 chosen at 15:00, selectedTime is earlier
            // than now. The check below rejects it, so mStartTime and the label stay unchanged.
            long selectedTime = mEventTimeCalendar.getTime().getTime();

            // Cleared before the past-time check, so a rejected time still lets the next date pick
            // open a new time dialog.
            isTimePickerOpened = false;

            // Only accept a time that is not in the past
            Date date = new Date();
            if (selectedTime >= date.getTime())
            {
                mStartTime = selectedTime;
                convertAndDisplayTime();
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
            // Cancelling the time dialog also clears the flag. Without this, later date picks
            // would never open the time dialog.
            isTimePickerOpened = false;

            super.onCancel(dialogInterface);
        }
    }

    private static void convertAndDisplayTime()
    {
        // Example: a start of 5 March at 14:30 in an English locale prints as "3-5 2:30 PM". The
        // year is not shown.
        SimpleDateFormat formatter = new SimpleDateFormat("M-d h:mm aa", Locale.getDefault());
        Date date = new Date(mStartTime);
        // The static label is null once the view has been destroyed. A time set after that is
        // still stored in mStartTime but is not shown.
        if (mTimeTextView != null)
        {
            mTimeTextView.setText(formatter.format(date));
        }
    }

    @Override
    public boolean handleMessage(Message message)
    {
        switch (message.what)
        {
            case Const.ON_EVENT_EDIT_SUCCESS:
                // Close completely
                closeEditFragment();
                break;

            default:
                break;
        }
        return false;
    }

    public void setSelectedPlace(CreateEventPlace selectedPlace)
    {
        mCurrentSelectedPlace = selectedPlace;
        // The label shows only the location name, while the whole place object is what the edit
        // sends.
        mPlaceTextView.setText(selectedPlace.getLocationName());
    }

    public void setSelectedContact(HashMap<String, String> selectedContactMap)
    {
        mSelectedUserPhoneList.clear();
        // Only the map's keys are kept as the invitee list. The map itself is stored as given and
        // passed to the contact picker on the next click.
        mSelectedUserPhoneList.addAll(selectedContactMap.keySet());
        mSelectedPhoneNameMap = selectedContactMap;

        // Change the display number of selected
        if (mSelectedUserPhoneList.size() > 0)
        {
            // With at least one contact picked, the label shows that number using the create-event
            // string. With none, it falls back to the event's stored count.
            mInvitedTextView.setText(String.format(getString(R.string.create_event_friends_invited),
                    mSelectedUserPhoneList.size()));
        }
        else
        {
            displayFriendInvitedText();
        }
    }

    public void setEventTable(EventTable eventTable)
    {
        mEventTable = eventTable;
    }

}
