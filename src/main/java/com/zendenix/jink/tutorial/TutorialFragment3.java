/*
 * Third tutorial page: an invite card drops in from above, tilts upright, then lifts back off
 * while a friend icon fades and scales in. Each replay inflates a new card, adds it to the parent
 * layout and starts independent timelines measured from the same moment. hideComponents removes
 * that card and cancels both sets, so the next replay starts from an empty layout. Offsets are
 * given in dp and multiplied by the density read in onCreateView.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendenix.jink.R;

public class TutorialFragment3 extends TutorialBaseFragment {

    private float mScreenDensity;
    private RelativeLayout mParentView;
    private AnimatorSet mDropCardAnimationSet, mLiftCardAnimationSet;
    private View mInviteCardView;
    private ImageView mFriendIconImage;
    /**
     * True only when density is exactly 1.5; such screens use a shorter drop distance.
     */
    private boolean isHdpi = false;

    public static TutorialFragment3 newInstance() {
        return new TutorialFragment3();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mParentView = (RelativeLayout) inflater.inflate(R.layout.fragment_tutorial_three, container, false);
        mFriendIconImage = (ImageView) mParentView.findViewById(R.id.tutorial_three_friend_marker);

        mFriendIconImage.setVisibility(View.GONE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenDensity = displayMetrics.density;

        if (mScreenDensity == 1.5)
            isHdpi = true;

        return mParentView;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    public void restartAnimation() {

        // Waits 300 ms on the inherited mHandler before building the card.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                startAnimation();
            }
        }, 300);

    }

    private void startAnimation() {

        // Skipped when the fragment is not attached, since inflating the card and loading the
        // animation both need the activity.
        if (getActivity() != null) {
            mInviteCardView = getActivity().getLayoutInflater().inflate(R.layout.tutorial_invite_card, mParentView, false);
            RelativeLayout.LayoutParams dropCardParam = new RelativeLayout.LayoutParams(
                    (int) (260 * mScreenDensity),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // A top margin of -214 dp, together with the 30-degree tilt, places the card above the
            // parent's top edge, out of view before the drop.
            dropCardParam.setMargins(0, (int) (-214 * mScreenDensity), 0, 0);
            dropCardParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            mInviteCardView.setRotation(30);
            mInviteCardView.setLayoutParams(dropCardParam);
            mParentView.addView(mInviteCardView);
            mParentView.postInvalidate();

            mDropCardAnimationSet = new AnimatorSet();
            // Drop distance in dp: 249 leaves the card's top 35 dp below the parent's top (-214 +
            // 249). On 1.5-density screens, 231 leaves it at 17 dp.
            float translationY = 249f;
            if (isHdpi) {
                translationY = 231f;
            }
            ObjectAnimator animY = ObjectAnimator.ofFloat(mInviteCardView, "translationY", mScreenDensity * translationY);
            ObjectAnimator rotate = ObjectAnimator.ofFloat(mInviteCardView, "rotation", new float[] {30, 0});
            rotate.setDuration(200);
            animY.setDuration(400);
            // The card moves from 100 ms to 500 ms; the rotation from 30 back to 0 degrees ends at
            // 300 ms.
            mDropCardAnimationSet.setStartDelay(100);
            mDropCardAnimationSet.playTogether(animY, rotate);

            mDropCardAnimationSet.start();

            // Animation to go up
            ObjectAnimator animY2 = ObjectAnimator.ofFloat(mInviteCardView, "translationY", 6 * mScreenDensity);
            animY2.setDuration(180);

            // Animation to lift up and exit from screen
            ObjectAnimator animYOut = ObjectAnimator.ofFloat(mInviteCardView, "translationY", -148 * mScreenDensity);
            animYOut.setDuration(200);

            // Single-value animators run from the card's current translationY to their target. The
            // card first nudges to 6 dp, then moves to -148 dp, which leaves its top at -362 dp,
            // above the screen.
            mLiftCardAnimationSet = new AnimatorSet();
            mLiftCardAnimationSet.playSequentially(animY2, animYOut);
            // The lift begins 1400 ms after start: 180 ms up to 6 dp, then 200 ms out, ending at
            // 1780 ms.
            mLiftCardAnimationSet.setStartDelay(1400);
            mLiftCardAnimationSet.start();

            mFriendIconImage.setVisibility(View.VISIBLE);
            ObjectAnimator anim = ObjectAnimator.ofFloat(mFriendIconImage, "alpha", new float[] {0, 1});
            // The 1780 ms delay and offset match the moment the card has left, so the icon fades
            // and scales in as it exits.
            anim.setStartDelay(1780);
            anim.start();

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
            animation.setStartOffset(1780);
            mFriendIconImage.setAnimation(animation);
        }
    }

    @Override
    public void hideComponents() {
        // Has no effect until a card has been added, so a call before the first replay changes
        // nothing.
        if (mParentView != null && mInviteCardView != null && mFriendIconImage != null) {

            mInviteCardView.clearAnimation();
            // Removing the card matters because each replay inflates and adds a fresh one to the
            // same parent.
            mParentView.removeView(mInviteCardView);
            mParentView.postInvalidate();

            mFriendIconImage.clearAnimation();
            mFriendIconImage.setVisibility(View.INVISIBLE);

            if (mDropCardAnimationSet != null) {
                mDropCardAnimationSet.cancel();
                mDropCardAnimationSet = null;
            }

            if (mLiftCardAnimationSet != null) {
                mLiftCardAnimationSet.cancel();
                mLiftCardAnimationSet = null;
            }
        }
    }
}
