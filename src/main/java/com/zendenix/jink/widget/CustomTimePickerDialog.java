package com.zendenix.jink.widget;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The time picker of the create and edit event screens. The callers check the chosen time
 * themselves.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                                  boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }
}
