/*
 * Schedules and cancels a device-waking alarm one hour before an event starts, which broadcasts to
 * AlarmNotificationReceiver with the event name as an extra. Scheduling and cancelling both build
 * their PendingIntent in createPendingNotification, so the two match for the same event id.
 * Intents are matched by action, data and target class but not by extras, so the title does not
 * affect the match.
 */
package com.zendenix.jink.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zendenix.jink.components.context.AlarmNotificationReceiver;
import com.zendenix.jink.model.dao.EventTable;

import java.util.Date;

public class NotificationUtils {


    public static void createEventAlarmNotification(Context context, EventTable event){

        long currentTime = new Date().getTime();
        // Alarm fires one hour before the event starts
        long alarmTime = event.getStartAt() - 3600000L;

        // Alarms already in the past are skipped. For example, with a start at 10:00 the alarm is
        // at 9:00, so a call made at 9:30 schedules nothing. The log divides milliseconds by 1000
        // to show seconds.
        if (alarmTime > currentTime) {
            Utils.printLog("Alarm", "alarm expire in " + (alarmTime - currentTime) / 1000 + "seconds");

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device. Setting an alarm with a
            // matching PendingIntent replaces the earlier one, so rescheduling an event leaves one
            // alarm.
            manager.set(AlarmManager.RTC_WAKEUP, alarmTime, createPendingNotification(context,
                    event.getObjectId(), event.getTitle()));
        }
    }

    public static void removeEventAlarmNotification(Context context, EventTable event){

        Utils.printLog("Alarm","alarm removed");
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel removes only alarms whose PendingIntent matches, which here means the same event
        // id.
        manager.cancel(createPendingNotification(context, event.getObjectId(), event.getTitle()));
    }

    private static PendingIntent createPendingNotification(Context context, String eventId, String eventName){
        Intent notificationIntent = new Intent(context, AlarmNotificationReceiver.class);
        // The per-event data URI and action keep intents for different events distinct even though
        // every one uses request code 2. FLAG_UPDATE_CURRENT then refreshes the name extra on an
        // existing match.
        notificationIntent.setData(Uri.parse("custom://" + eventId));
        notificationIntent.setAction(eventId);
        notificationIntent.putExtra("EVENT_NAME_KEY", eventName);
        return PendingIntent.getBroadcast(context, 2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
