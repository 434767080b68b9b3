/*
 * Schedules three kinds of one-shot timers per meet id: finish, expire and invite-pending expire.
 * Each kind posts its own action code with the id to the activity's Handler. The Runnables live in
 * three maps keyed by meet id. Firing any one of them calls removeMeetRunnable, which cancels and
 * forgets all three for that meet. The finish timer also starts a stopwatch keyed by the auto-meet
 * event name plus the id. clearAllRunnables cancels every pending timer.
 */
package com.zendenix.jink.components;

import android.os.Handler;
import android.os.Message;

import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.HashMap;
import java.util.Map;

public class MeetTimerScheduler {
    private Handler mTimerHandler;
    private Handler mActivityHandler;

    private Map<String, Runnable> mMeetFinishRunnables = new HashMap<>();
    private Map<String, Runnable> mMeetExpireRunnables = new HashMap<>();
    /**
     * Each map holds at most one pending Runnable per meet id for its timer kind.
     */
    private Map<String, Runnable> mMeetPendingExpireRunnables = new HashMap<>();

    public MeetTimerScheduler(Handler activityHandler) {
        mTimerHandler = new Handler();
        this.mActivityHandler = activityHandler;
    }

    public void addMeetFinishTimer(final String meetId, long intervalMiliSecond) {
        // The add is ignored while a finish timer for this id is already pending. There is no
        // restart method, so to change the delay, call removeMeetRunnable first.
        if (mMeetFinishRunnables.get(meetId) == null) {
            // start measuring the time until the auto meet
            Utils.startWatchTime(AnalyticsEvent.EVENTSTATE_AUTO_MEET.toString() + meetId);

            Runnable newRunnable = new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    // message code: meet finished
                    message.what = Const.ACTION_FINISH_MEET;
                    message.obj = meetId;
                    mActivityHandler.sendMessage(message);

                    // Cancels this meet's other two timers as well. Once a meet is finished, its
                    // expire and pending-expire messages are not sent.
                    removeMeetRunnable(meetId);
                }
            };
            mTimerHandler.postDelayed(newRunnable, intervalMiliSecond);

            // store to list
            mMeetFinishRunnables.put(meetId, newRunnable);
        }
    }

    public void addMeetExpireTimer(final String meetId, long intervalMiliSecond) {
        if (mMeetExpireRunnables.get(meetId) == null) {
            Runnable newRunnable = new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    // message code: meet expired
                    message.what = Const.ACTION_EXPIRE_MEET;
                    message.obj = meetId;
                    mActivityHandler.sendMessage(message);

                    removeMeetRunnable(meetId);
                }
            };
            // Firing the expire timer clears all three timers for the meet, just like the finish
            // timer does.
            mTimerHandler.postDelayed(newRunnable, intervalMiliSecond);

            // store to list
            mMeetExpireRunnables.put(meetId, newRunnable);
        }
    }

    public void addMeetPendingExpireTimer(final String meetId, long intervalMiliSecond) {
        if (mMeetPendingExpireRunnables.get(meetId) == null) {
            Utils.printLog("Event", "creating pending expire runnable that expires in" + intervalMiliSecond);

            Runnable newRunnable = new Runnable() {
                @Override
                public void run() {
                    // Pending event is expired
                    Message message = new Message();
                    message.what = Const.ACTION_INVITE_PENDING_EXPIRED;
                    message.obj = meetId;
                    mActivityHandler.sendMessage(message);

                    // Clears all three timers for this meet, so an expired pending invite posts no
                    // later finish or expire message.
                    removeMeetRunnable(meetId);
                }
            };
            mTimerHandler.postDelayed(newRunnable, intervalMiliSecond);

            // store to list
            mMeetPendingExpireRunnables.put(meetId, newRunnable);
        }
    }

    /**
     * Cancels and forgets every timer kind for one meet id. Ids with no pending timers are
     * skipped, so calling this repeatedly has no further effect.
     */
    public void removeMeetRunnable(String meetId) {
        Runnable runnable = mMeetFinishRunnables.get(meetId);
        if (runnable != null) {
            mTimerHandler.removeCallbacks(runnable);
            mMeetFinishRunnables.remove(meetId);
        }

        runnable = mMeetExpireRunnables.get(meetId);
        if (runnable != null) {
            mTimerHandler.removeCallbacks(runnable);
            mMeetExpireRunnables.remove(meetId);
        }

        // Also remove runnable for Pending Event
        runnable = mMeetPendingExpireRunnables.get(meetId);
        if (runnable != null) {
            mTimerHandler.removeCallbacks(runnable);
            mMeetPendingExpireRunnables.remove(meetId);
        }
    }

    /**
     * Cancels every pending Runnable in all three maps before clearing them. Clearing alone would
     * leave the Handler still holding the callbacks.
     */
    public void clearAllRunnables() {
        // remove all finish event
        for (Runnable runnable : mMeetFinishRunnables.values()) {
            mTimerHandler.removeCallbacks(runnable);
        }

        // remove all expire event
        for (Runnable runnable : mMeetExpireRunnables.values()) {
            mTimerHandler.removeCallbacks(runnable);
        }

        // remove all pending expire event
        for (Runnable runnable : mMeetPendingExpireRunnables.values()) {
            mTimerHandler.removeCallbacks(runnable);
        }

        // clear list
        mMeetFinishRunnables.clear();
        mMeetExpireRunnables.clear();
        mMeetPendingExpireRunnables.clear();
    }
}
