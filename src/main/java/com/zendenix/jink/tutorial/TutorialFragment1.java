/*
 * First tutorial page: it shows a welcome text, then fades it out and lets a hint arrow fade and
 * slide into place. onCreateView inflates the layout, caches both views and reads the screen
 * density. onResume then calls restartAnimation, which first calls hideComponents to cancel
 * running sets and restore the starting alphas before it builds a new sequence. Because
 * restartAnimation uses the cached views, it must not run before onCreateView.
 */
package com.zendenix.jink.tutorial;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.R;

public class TutorialFragment1 extends TutorialBaseFragment {

    /**
     * Pixels per dp, read in onCreateView. It scales the arrow's slide so it covers the same
     * physical distance on every screen.
     */
    private float mScreenDensity;
    private View view;
    private TextView mWelcome;
    private ImageView mHintArrow;
    private AnimatorSet mAnimationSet, mFlyInAnimationSet;

    public static TutorialFragment1 newInstance() {
        return new TutorialFragment1();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view    = inflater.inflate(R.layout.fragment_tutorial_one, container, false);
        mWelcome = (TextView) view.findViewById(R.id.tutorial_welcome_text);
        mHintArrow = (ImageView) view.findViewById(R.id.tutorial_img_arrow);

        // Starting state: the welcome text is visible and the arrow is hidden. hideComponents
        // restores the same values before each replay.
        mWelcome.setAlpha(1);
        mHintArrow.setAlpha(0f);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenDensity = displayMetrics.density;

        return view;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        restartAnimation();
    }

    @Override
    public void restartAnimation() {
        // The default replay waits 3000 ms before the welcome text starts fading.
        restartAnimation(3000);
    }

    /**
     * Restarts the animation after the given delay.
     * @param delayedMillis start delay in milliseconds
     */
    public void restartAnimation(long delayedMillis) {

        // Cancels and drops any earlier sets, so repeated calls never leave two sequences driving
        // the same views.
        hideComponents();

        mFlyInAnimationSet = new AnimatorSet();

        ObjectAnimator fadeout      = ObjectAnimator.ofFloat(mWelcome, View.ALPHA, 1, 0).setDuration(500);
        ObjectAnimator fadein       = ObjectAnimator.ofFloat(mHintArrow, View.ALPHA, 0, 1).setDuration(800);
        // The arrow starts 10 dp right of its layout position and slides back to it. At density
        // 2.0 that is 20 px.
        ObjectAnimator movein       = ObjectAnimator.ofFloat(mHintArrow, View.TRANSLATION_X, 10 * mScreenDensity, 0).setDuration(800);

        mFlyInAnimationSet.playTogether(fadein, movein);
        mAnimationSet = new AnimatorSet();
        mAnimationSet.setStartDelay(delayedMillis);
        // Timeline after start(): the delay, then the 500 ms welcome fade-out, then the 800 ms
        // arrow fade-in and slide together. With the default delay, the arrow settles at 4300 ms.
        mAnimationSet.playSequentially(fadeout, mFlyInAnimationSet);
        mAnimationSet.start();
    }

    @Override
    public void hideComponents() {
        mHintArrow.clearAnimation();
        mWelcome.clearAnimation();

        mWelcome.setAlpha(1);
        mHintArrow.setAlpha(0f);

        // The null checks cover the first call from restartAnimation, when no set exists yet.
        if (mFlyInAnimationSet != null) {
            mFlyInAnimationSet.cancel();
            mFlyInAnimationSet = null;
        }

        if (mAnimationSet != null) {
            mAnimationSet.cancel();
            mAnimationSet = null;
        }
    }
}
