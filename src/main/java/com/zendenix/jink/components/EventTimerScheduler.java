/*
 * Schedules two one-shot timers per event id, one for when the event starts and one for when it
 * expires. When a timer fires, it posts ACTION_EVENT_STARTED or ACTION_EVENT_EXPIRED with the id
 * to the activity's Handler. Each pending Runnable is kept in a map keyed by id, so it can be
 * cancelled or replaced later. A fired Runnable removes its own entry.
 */
package com.zendenix.jink.components;

import android.os.Handler;
import android.os.Message;

import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.HashMap;
import java.util.Map;

public class EventTimerScheduler {
    private Handler mTimerHandler;
    private Handler mActivityHandler;

    private Map<String, Runnable> mEventStartedRunnables = new HashMap<>();
    private Map<String, Runnable> mEventExpireRunnables = new HashMap<>();

    public EventTimerScheduler(Handler activityHandler) {
        // The no-argument Handler binds to the Looper of the thread that constructs this object.
        // That thread needs a Looper, and the timers run on it.
        mTimerHandler = new Handler();
        this.mActivityHandler = activityHandler;
    }

    public void addEventStartedTimer(final String eventId, long intervalMiliSecond) {
        // Only one start timer can be pending per id. A second add for the same id is ignored
        // until the first fires or is removed, so restartEventStartTimer is the way to change the
        // delay.
        if (mEventStartedRunnables.get(eventId) == null) {
            Utils.printLog("EventTimer", "event " + eventId + " will be started at " + intervalMiliSecond);

            Runnable newRunnable = new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    // message code: event started
                    message.what = Const.ACTION_EVENT_STARTED;
                    message.obj = eventId;
                    mActivityHandler.sendMessage(message);

                    // Drops the map entry once fired, so the same id can be scheduled again.
                    mEventStartedRunnables.remove(eventId);
                }
            };
            mTimerHandler.postDelayed(newRunnable, intervalMiliSecond);

            // store to list
            mEventStartedRunnables.put(eventId, newRunnable);
        }
    }

    /**
     * Cancels any pending start timer for the id and schedules a new one. The net effect is a
     * single timer with the new delay.
     */
    public void restartEventStartTimer(String eventId, long intervalMiliSecond) {
        removeEventStartTimer(eventId);
        addEventStartedTimer(eventId, intervalMiliSecond);
    }

    public void removeEventStartTimer(String eventId) {
        Runnable runnable = mEventStartedRunnables.get(eventId);
        if (runnable != null) {
            mTimerHandler.removeCallbacks(runnable);
            mEventStartedRunnables.remove(eventId);
        }
    }

    public void addEventExpireTimer(final String eventId, long intervalMiliSecond) {
        // Uses the same one-per-id rule as the start timer, kept in a separate map, so an event
        // can have both a start and an expire timer pending at once.
        if (mEventExpireRunnables.get(eventId) == null) {
            Utils.printLog("EventTimer", "event " + eventId + " will be expire at " + intervalMiliSecond);

            Runnable newRunnable = new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    // message code: event expired
                    message.what = Const.ACTION_EVENT_EXPIRED;
                    message.obj = eventId;
                    mActivityHandler.sendMessage(message);

                    mEventExpireRunnables.remove(eventId);
                }
            };
            mTimerHandler.postDelayed(newRunnable, intervalMiliSecond);

            // store to list
            mEventExpireRunnables.put(eventId, newRunnable);
        }
    }

    /**
     * Replaces any pending expire timer for the id with one using the new delay.
     */
    public void restartEventExpireTimer(String eventId, long intervalMiliSecond) {
        removeEventExpireTimer(eventId);
        addEventExpireTimer(eventId, intervalMiliSecond);
    }

    private void removeEventExpireTimer(String eventId) {
        Runnable runnable = mEventExpireRunnables.get(eventId);
        if (runnable != null) {
            mTimerHandler.removeCallbacks(runnable);
            mEventExpireRunnables.remove(eventId);
        }
    }
}
