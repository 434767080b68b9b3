/*
 * Wraps a single loading Dialog, built once in the constructor from the dialog_loading layout with
 * a transparent window and no cancel on outside touch. show() opens it only while the context is
 * alive and it is not already showing, so repeated calls never stack it. forceDismiss and
 * checkToDismissProgressDialog close it only under the same liveness check, while dismiss() closes
 * it unconditionally.
 */
package com.zendenix.jink.components.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;

import java.lang.ref.WeakReference;

public class JinkProgressDialog {

    private final String TAG = JinkProgressDialog.class.getSimpleName();
    private Dialog mProgressDialog = null;
    private AnimationWatcher mWatcher;
    /**
     * Held weakly; a cleared reference makes isDestroyed() report true.
     */
    private WeakReference<Context> mContextRef;

    /**
     * The context must be non-null here, because the dialog is created from it immediately.
     */
    public JinkProgressDialog(Context context) {
        mContextRef = new WeakReference<>(context);
        initProgressDialog();
    }

    public void setAnimationWatcher(AnimationWatcher watcher) {
        mWatcher = watcher;
    }

    private void initProgressDialog() {
        mProgressDialog = new Dialog(mContextRef.get(), R.style.CustomDialogTheme);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setContentView(R.layout.dialog_loading);
        // A cancel, for example from the back button, is passed on to dismiss().
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismiss();
            }
        });
    }

    public void show() {
        if (!isDestroyed() && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dismiss() {
        mProgressDialog.dismiss();
    }

    /**
     * Same as forceDismiss.
     */
    public void checkToDismissProgressDialog() {
        forceDismiss();
    }

    /**
     * Dismisses the progress dialog right away if it is showing and the context is still alive.
     */
    public void forceDismiss() {
        if (!isDestroyed() && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // After a dismiss here the dialog is left cancelable for its next show.
            mProgressDialog.setCancelable(true);
        }
    }

    /**
     * For MainActivity, isSavedCalled sets the starting result; a finishing or destroyed Activity
     * then forces true. A non-Activity context counts as ended only when the reference is cleared.
     */
    public boolean isDestroyed() {
        boolean isEnd = false;
        if (mContextRef.get() == null) {
            isEnd = true;
        } else {
            if (mContextRef.get() instanceof MainActivity) {
                isEnd = ((MainActivity) mContextRef.get()).isSavedCalled;
            }

            if (mContextRef.get() instanceof Activity) {
                Activity activity = (Activity) mContextRef.get();
                if (activity.isFinishing()) {
                    isEnd = true;
                }

                // Activity.isDestroyed() only exists from API 17.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (activity.isDestroyed()) {
                        isEnd = true;
                    }
                }
            }
        }

        if (isEnd) {
            log("The progress dialog is destroyed.");
        }
        return isEnd;
    }

    private void log(String message) {
    }

    public interface AnimationWatcher {
        void onProgressAnimationStart();

        void onProgressAnimationEnd();
    }
}
