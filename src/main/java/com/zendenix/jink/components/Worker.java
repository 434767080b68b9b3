package com.zendenix.jink.components;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>This class and its subclasses are a bit like wrappers around AsyncTask.
 * <p>Anyone can add tasks to this class concurrently.
 * Each task is identified by a String tag and
 * these tasks are processed in the specified order of AsyncTask by single thread.
 * </p>
 * <p>Processing order is not first-in-first-out.
 * {@link java.util.concurrent.ConcurrentHashMap ConcurrentHashMap} is used for implementation,
 * so it is processed in the internal order.
 * For example, when adding tasks in order of "task1", "task2", and "task3",
 * the processing order may be "task2", "task1", and "task3".
 * </p>
 * <p>This class has a thread safe policy.Same tag may overwrite another task.</p>
 * <p>AsyncTask#executeOnExecutor(Executor, Object...) is used in execute().</p>
 */
public abstract class Worker<T> {

    private ConcurrentHashMap<String, T> mMap;

    private AsyncTask mTask;
    
    private final String TAG_UNIQUE = "tag_unique";

    private final AtomicLong mTagSeq = new AtomicLong();

    public Worker() {
        this.mMap = new ConcurrentHashMap<String, T>();
    }

    public final void add(String str, T t) {
        if (str == null || t == null)
            return;
        mMap.put(str, t);
    }

    public final void add(T t) {
        if (t == null)
            return;
        // Tags come from the current millisecond plus a sequence number, so each add keeps its
        // own task.
        mMap.put("Tag" + System.currentTimeMillis() + "_" + mTagSeq.getAndIncrement(), t);
    }
    
    public final void addUnique(T t) {
        if (t == null)
            return;
        // There is one unique slot, and a later addUnique replaces the earlier task.
        mMap.put(TAG_UNIQUE, t);
    }

    public final T get(String str) {
        if (str == null)
            return null;
        return mMap.get(str);
    }
    
    public final T getUnique() {
        return mMap.get(TAG_UNIQUE);
    }

    public final T remove(String str) {
        if (str == null)
            return null;
        return mMap.remove(str);
    }
    
    public final T removeUnique() {
        return mMap.remove(TAG_UNIQUE);
    }

    public final int size() {
        return mMap.size();
    }

    public final void clear() {
        mMap.clear();
    }

    /**
     * Unlike clear(), this also cancels without interrupting and drops the task, so isExecutable()
     * is true again.
     */
    public final void reset() {
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
        mMap.clear();
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        if (mTask != null) {
            mTask.cancel(mayInterruptIfRunning);
        }
    }
    
    /**
     * False after any execute(), even once that task has finished. Only reset() makes it true
     * again, since cancel() keeps the reference.
     */
    public final boolean isExecutable() {
    	
    	return mTask == null;
    }

    /**
     * Takes a snapshot of the entries. ConcurrentHashMap iteration is weakly consistent, so adds
     * made during the copy may or may not appear.
     */
    private final List<Map.Entry<String, T>> list() {
        List<Map.Entry<String, T>> tempList = new ArrayList<Map.Entry<String, T>>();
        WeakReference<ConcurrentHashMap<String, T>> reference = null;
        try {
            reference = new WeakReference<ConcurrentHashMap<String, T>>(mMap);
            Set<Map.Entry<String, T>> entrySet = reference.get().entrySet();
            for (Map.Entry<String, T> entry : entrySet) {
                tempList.add(entry);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return tempList;
    }

    public final void execute() {
        if (mTask != null) {
            AsyncTask.Status status = mTask.getStatus();
            // A running, finished or cancelled task blocks a new run until reset(). Only a pending
            // task gets past this check.
            if (status == AsyncTask.Status.RUNNING || 
            		status == AsyncTask.Status.FINISHED || mTask.isCancelled()) {
                return;
            }
            mTask.cancel(true);

            // Halt a thread for waiting cancellation of task
            try {
                // Blocks the calling thread for one second.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Each run gets a fresh cached pool. Entries stay in the map after the snapshot is handed
        // over, unless a subclass removes them.
        mTask = new AsyncTask<List<Map.Entry<String, T>>, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                onPreWork();
            }

            @Override
            protected Boolean doInBackground(List<Map.Entry<String, T>>... params) {
                // params[0] is the snapshot built by list().
                return workInBackground(params[0]);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                onPostWork(aBoolean);
            }

            @Override
            protected void onCancelled() {
                onWorkCancelled();
            }
        }.executeOnExecutor(Executors.newCachedThreadPool(), list());
    }

    protected void onPreWork() {}

    protected abstract boolean workInBackground(List<Map.Entry<String, T>> tasks);

    /**
     * Receives the value returned by workInBackground.
     */
    protected void onPostWork(boolean completeAllTask) {}

    protected void onWorkCancelled() {}
}
