package com.zendenix.jink.components.threading;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide pool for background runnables, reached through getInstance().
 */
public class JinkThreadManager {
    private static final int KEEP_ALIVE_TIME = 3;

    // Units for the Thread pool keep-alive time.
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    // The single instance of JinkThreadManager
    private static JinkThreadManager sInstance = null;

    // Number of CPU cores on this device, for determining pool size
    private static int NUMBER_OF_CORES =
            Runtime.getRuntime().availableProcessors();

    // make thread pool here
    private final ThreadPoolExecutor mThreadPoolExecutor;
    /**
     * Unbounded, so the pool stays at NUMBER_OF_CORES threads and NUMBER_OF_CORES * 3 is never
     * reached. For example, with 4 cores only 4 threads run and further tasks wait here.
     */
    private static final BlockingQueue<Runnable> mRunnableWorkQueue =
            new LinkedBlockingQueue<Runnable>();

    public static JinkThreadManager getInstance() {
        // Created on first use, after which every caller shares this one pool.
        if (sInstance == null) {
            // create JinkThreadManager instance if necessary.
            sInstance = new JinkThreadManager();
        }

        return sInstance;
    }


    private JinkThreadManager() {
        printLog("created with " + NUMBER_OF_CORES + " cores");
        mThreadPoolExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES,
                NUMBER_OF_CORES * 3, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                mRunnableWorkQueue, new ThreadPoolExecutor.CallerRunsPolicy()) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
                printLog("beforeExecute: task count = "
                        + mThreadPoolExecutor.getActiveCount() + ", Thread: "
                        + t.toString() + ", Runnable: " + r.toString());
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                printLog("afterExecute: task count = "
                        + mThreadPoolExecutor.getActiveCount() + ", Runnable: "
                        + r.toString());
            }
        };
    }

    public void addRunnable(Runnable runnable) {
        printLog("addRunnable " + runnable.toString());
        mThreadPoolExecutor.execute(runnable);
    }

    /**
     * Stops all runnables waiting in the work queue from delivering their results.
     */
    public void cancelAll() {
        // Creates an array of Runnables that's the same size as the
        // thread pool work queue
        Runnable[] runnableArray = new Runnable[mRunnableWorkQueue.size()];

        // Populates the array with the Runnables in the queue
        mRunnableWorkQueue.toArray(runnableArray);

        // Stores the array length in order to iterate over the array
        int len = runnableArray.length;

        // Only tasks still waiting in the queue are reached, and they stay queued and still run.
        // Each task's thread is cleared, so returnDataByHandler skips delivery; the constructing
        // thread itself is not interrupted. Every queued task must be an AbstractJinkRunnable, or
        // the cast throws ClassCastException.
        synchronized (sInstance) {
            // Iterates over the array of Runnables and clears each one's Thread.
            for (int runnableArrayIndex = 0; runnableArrayIndex < len; runnableArrayIndex++) {
                AbstractJinkRunnable runnable =
                        (AbstractJinkRunnable)runnableArray[runnableArrayIndex];

                // Gets the runnable's thread
                Thread thread = runnable.getThread();

                // if the Thread exists, drop it, so the result is not delivered
                if (null != thread) {
                    runnable.mRunningThread = null;
                }
            }
        }
    }

    /**
     * The body is empty, so the log strings built by the callers are discarded.
     */
    private void printLog(String log) {
    }
}
