package com.zendenix.jink.components.threading;

import android.os.Handler;
import android.os.Message;

/**
 * Base runnable for Jink background tasks that return their result through a Handler.
 */
public abstract class AbstractJinkRunnable implements Runnable {
    public void setData(Object data) {
        this.mData = data;
    }

    protected Object mData;
    protected Handler mReturnHandler;
    protected Thread mRunningThread;

    /**
     * Stores the constructing thread, not the pool worker. Its interrupt flag decides whether
     * returnDataByHandler sends anything.
     */
    public AbstractJinkRunnable(Handler returnHandler) {
        mReturnHandler = returnHandler;
        mRunningThread = Thread.currentThread();
    }
    
    public AbstractJinkRunnable(Handler returnHandler, Object data) {
        mReturnHandler = returnHandler;
        mRunningThread = Thread.currentThread();
        this.mData = data;
    }

    @Override
    public abstract void run();

    public void returnDataByHandler(int what, Object ... objs) {
        // Sends nothing if the constructing thread was interrupted, or if this method already ran or
        // JinkThreadManager.cancelAll cancelled the task, since both null mRunningThread.
        if (mRunningThread != null && !mRunningThread.isInterrupted()) {
            Message message = mReturnHandler.obtainMessage(what);
            if (objs != null) {
            	// a single object is sent unwrapped
            	if (objs.length == 1) {
            		message.obj = objs[0];
            	} else {
            		// Zero or several objects arrive as an Object[]. A null array leaves
            		// message.obj null.
            		message.obj = objs;
            	}
            }
            message.sendToTarget();
        }

        // Clearing these means only the first call can deliver a result.
        mRunningThread = null;
        mReturnHandler = null;
        mData = null;
    }

    /*
     * Returns the Thread that created this Runnable
     */
    public Thread getThread() {
        return mRunningThread;
    }
}
