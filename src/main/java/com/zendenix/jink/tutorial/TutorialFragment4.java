/*
 * Fourth tutorial page: two markers with status bubbles, one for the user and one for a friend,
 * slide across a map while their bubbles fade and scale in. Each replay calls initializeAllView to
 * create the four views in code and add them to the map layout. It then starts one movement set
 * plus separate fade and scale animations, all timed from the same moment. hideComponents clears
 * and removes those four views; restartAnimation does not call it itself.
 */
package com.zendenix.jink.tutorial;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendenix.jink.R;

public class TutorialFragment4 extends TutorialBaseFragment {

    /**
     * Movement targets in dp, scaled by density when used. Each bubble uses the same values as its
     * marker, so the two move as a pair.
     */
    private static final float USER_ANIMATION_TRANSLATE_X = 22f;
    private static final float USER_ANIMATION_TRANSLATE_Y = 16f;
    private static final float FRIEND_ANIMATION_TRANSLATE_X = -12f;
    private static final float FRIEND_ANIMATION_TRANSLATE_Y = 28f;
    private float mScreenDensity;
    private RelativeLayout mParentView, mMapView;
    private ImageView mUserMarkerView = null;
    private TextView mUserStatusView = null;
    private ImageView mFriendMarkerView = null;
    private TextView mFriendStatusView = null;
    private boolean isHdpi = false;

    public static TutorialFragment4 newInstance() {
        return new TutorialFragment4();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentView  = (RelativeLayout) inflater.inflate(R.layout.fragment_tutorial_four, container, false);
        mMapView     = (RelativeLayout) mParentView.findViewById(R.id.tutorial_four_fragment_map_imageview);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenDensity = displayMetrics.density;

        // A density of exactly 1.5 selects the alternate margins in initializeAllView.
        if (mScreenDensity == 1.5)
            isHdpi = true;

        return mParentView;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    private void startAnimation() {
        if (getActivity() != null) {
            // Builds fresh views each time, so the animators below always target views that are
            // currently in the map.
            initializeAllView();

            AnimatorSet movementAnimationSet = new AnimatorSet();

            // At density 2.0, the user marker and bubble end 44 px right and 32 px down. The
            // friend pair ends 24 px left and 56 px down.
            ObjectAnimator userAnimX = ObjectAnimator.ofFloat(mUserMarkerView,"translationX", USER_ANIMATION_TRANSLATE_X * mScreenDensity);
            ObjectAnimator userAnimY = ObjectAnimator.ofFloat(mUserMarkerView,"translationY", USER_ANIMATION_TRANSLATE_Y * mScreenDensity);

            ObjectAnimator userStatusAnimX = ObjectAnimator.ofFloat(mUserStatusView,"translationX", USER_ANIMATION_TRANSLATE_X * mScreenDensity);
            ObjectAnimator userStatusAnimY = ObjectAnimator.ofFloat(mUserStatusView,"translationY", USER_ANIMATION_TRANSLATE_Y * mScreenDensity);

            ObjectAnimator friendAnimX = ObjectAnimator.ofFloat(mFriendMarkerView,"translationX", FRIEND_ANIMATION_TRANSLATE_X * mScreenDensity);
            ObjectAnimator friendAnimY = ObjectAnimator.ofFloat(mFriendMarkerView,"translationY", FRIEND_ANIMATION_TRANSLATE_Y * mScreenDensity);

            ObjectAnimator friendStatusAnimX = ObjectAnimator.ofFloat(mFriendStatusView,"translationX", FRIEND_ANIMATION_TRANSLATE_X * mScreenDensity);
            ObjectAnimator friendStatusAnimY = ObjectAnimator.ofFloat(mFriendStatusView,"translationY", FRIEND_ANIMATION_TRANSLATE_Y * mScreenDensity);

            // The set's duration overrides each child's, so all eight translations run together
            // from 300 ms to 2500 ms.
            movementAnimationSet.setStartDelay(300);
            movementAnimationSet.setDuration(2200);
            movementAnimationSet.playTogether(userAnimX, userAnimY, userStatusAnimX, userStatusAnimY, friendAnimX, friendAnimY, friendStatusAnimX, friendStatusAnimY);
            movementAnimationSet.start();

            // The friend bubble appears first, at 700 ms, and the user bubble follows at 1100 ms.
            // Each bubble gets both a view scale animation and an alpha animator, because
            // initializeAllView leaves it at alpha 0.
            Animation friendStatusAnimationScale = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_textview);
            friendStatusAnimationScale.setStartOffset(700);
            mFriendStatusView.setAnimation(friendStatusAnimationScale);
            friendStatusAnimationScale.start();

            // With a single target value, alpha runs from the 0 set in initializeAllView up to 1
            // over the default duration.
            ObjectAnimator friendStatusFade = ObjectAnimator.ofFloat(mFriendStatusView, "alpha", 1f);
            friendStatusFade.setStartDelay(700);
            friendStatusFade.start();

            Animation userStatusAnimationScale = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_textview);
            userStatusAnimationScale.setStartOffset(1100);
            mUserStatusView.setAnimation(userStatusAnimationScale);
            userStatusAnimationScale.start();

            ObjectAnimator userStatusFade = ObjectAnimator.ofFloat(mUserStatusView, "alpha", 1f);
            userStatusFade.setStartDelay(1100);
            userStatusFade.start();
        }
    }

    /**
     * Creates the two markers and two bubbles and adds them to mMapView in this order, so later
     * views draw over earlier ones. Margins place each view from the map's top-left corner in dp,
     * and 1.5-density screens get their own set.
     */
    private void initializeAllView() {
        // User Marker
        mUserMarkerView = new ImageView(getActivity());
        RelativeLayout.LayoutParams userMarkerParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Example at density 2.0: margins of -2 dp and 100 dp become -4 px and 200 px after the
        // int cast.
        if (isHdpi)
            userMarkerParam.setMargins((int) (16 * mScreenDensity), (int) (88 * mScreenDensity), 0, 0);
        else
            userMarkerParam.setMargins((int) (-2 * mScreenDensity), (int) (100 * mScreenDensity), 0, 0);
        mUserMarkerView.setLayoutParams(userMarkerParam);
        mUserMarkerView.setImageResource(R.drawable.tutorial_img_user);
        mMapView.addView(mUserMarkerView);

        // User Status Textview
        mUserStatusView = new TextView(getActivity());
        RelativeLayout.LayoutParams userTextViewParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        if (isHdpi)
            userTextViewParam.setMargins((int) (66 * mScreenDensity), (int) (92 * mScreenDensity), 0, 0);
        else
            userTextViewParam.setMargins((int) (50 * mScreenDensity), (int) (104 * mScreenDensity), 0, 0);
        mUserStatusView.setText(R.string.tutorial_page_four_icon_text);
        mUserStatusView.setTextSize(14);
        mUserStatusView.setBackgroundResource(R.drawable.map_bubble_current_user);
        mUserStatusView.setTextColor(getResources().getColor(R.color.white));
        mUserStatusView.setGravity(Gravity.CENTER);
        mUserStatusView.setLayoutParams(userTextViewParam);
        // Stays hidden until the fade animator in startAnimation raises its alpha.
        mUserStatusView.setAlpha(0);
        mMapView.addView(mUserStatusView);

        // Friend Marker
        mFriendMarkerView = new ImageView(getActivity());
        RelativeLayout.LayoutParams friendMarkerParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The negative top margin starts the friend marker slightly above the map's top edge, and
        // its bubble follows the same way.
        if (isHdpi)
            friendMarkerParam.setMargins((int) (110 * mScreenDensity), (int) (-18 * mScreenDensity), 0, 0);
        else
            friendMarkerParam.setMargins((int) (88 * mScreenDensity), (int) (-14 * mScreenDensity), 0, 0);
        mFriendMarkerView.setLayoutParams(friendMarkerParam);
        mFriendMarkerView.setImageResource(R.drawable.tutorial_img_friend);
        mMapView.addView(mFriendMarkerView);

        // Friend Status Textview
        mFriendStatusView = new TextView(getActivity());
        RelativeLayout.LayoutParams friendTextViewParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        if (isHdpi)
            friendTextViewParam.setMargins((int) (160 * mScreenDensity), (int) (-16 * mScreenDensity), 0, 0);
        else
            friendTextViewParam.setMargins((int) (138 * mScreenDensity), (int) (-12 * mScreenDensity), 0, 0);
        mFriendStatusView.setText(R.string.tutorial_page_four_face_text);
        mFriendStatusView.setBackgroundResource(R.drawable.map_bubble_user);
        mFriendStatusView.setTextColor(getResources().getColor(R.color.white));
        mFriendStatusView.setGravity(Gravity.CENTER);
        mFriendStatusView.setTextSize(14);
        mFriendStatusView.setLayoutParams(friendTextViewParam);
        mFriendStatusView.setAlpha(0);
        mMapView.addView(mFriendStatusView);

        mMapView.postInvalidate();
    }

    @Override
    public void restartAnimation() {
        // Starts at once, unlike the 300 ms posts on pages two and three; the movement set adds
        // its own 300 ms delay.
        startAnimation();
    }

    @Override
    public void hideComponents() {
        // Skips cleanup until startAnimation has built the views. initializeAllView creates all
        // four together, so once both markers are set, the bubbles used below exist too.
        if (mParentView != null && mUserMarkerView != null && mFriendMarkerView != null) {
            // Each view is cleared of its view animation and then removed, leaving the map as
            // onCreateView inflated it.
            mUserMarkerView.clearAnimation();
            mMapView.removeView(mUserMarkerView);

            mUserStatusView.clearAnimation();
            mMapView.removeView(mUserStatusView);

            mFriendMarkerView.clearAnimation();
            mMapView.removeView(mFriendMarkerView);

            mFriendStatusView.clearAnimation();
            mMapView.removeView(mFriendStatusView);

            mMapView.postInvalidate();
        }
    }
}
