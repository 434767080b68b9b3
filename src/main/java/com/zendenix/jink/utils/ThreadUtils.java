/*
 * Keeps one process-wide JinkThreadManager: setThreadManager must run before getThreadManager or
 * addRunnable, and calling it again cancels all work on the previous manager.
 */
package com.zendenix.jink.utils;

import com.zendenix.jink.components.threading.JinkThreadManager;

public class ThreadUtils {
    private static JinkThreadManager mJinkThreadManager;

    public synchronized static JinkThreadManager getThreadManager() {
        if (mJinkThreadManager == null) throw new NullPointerException("ThreadManager is null.");
        return mJinkThreadManager;
    }

    public static void setThreadManager() {
        if (mJinkThreadManager != null) {
            mJinkThreadManager.cancelAll();
            Utils.printLog("Utils", "CAUTION: calling setThreadManager again");
        }
        mJinkThreadManager = JinkThreadManager.getInstance();

    }

    /**
     * No null check here, so calling before setThreadManager throws a NullPointerException.
     */
    public static void addRunnable(Runnable runnable) {
        mJinkThreadManager.addRunnable(runnable);
    }
}
