/*
 * Shows an animated map scene for a tutorial page. onCreateView inflates the layout, finds the map
 * container and records the screen density. restartAnimation then builds two markers and two
 * status bubbles in code, places them by density-scaled margins, slides them together, fades the
 * friend pair out and swaps marker images on timed handler posts. hideComponents removes those
 * four views and any pending image swaps, so the views, runnables and handler are shared state
 * created by one start and cleared by the matching hide.
 */
package com.zendenix.jink.tutorial;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zendenix.jink.R;

/**
 * One of the fragments for displaying the tutorial.
 *
 */
public class TutorialFragment5 extends TutorialBaseFragment {

	/**
	 * Offsets are in density-independent units, and startAnimation multiplies them by the screen
	 * density, so at density 2.0 the friend pair moves -24 px horizontally and 40 px vertically.
	 */
	private static final float FRIEND_ANIMATION_TRANSLATE_X = -12;
	private static final float FRIEND_ANIMATION_TRANSLATE_Y = 20;

	/**
	 * The user pair moves right and up by these amounts, which at density 1.5 come to 30 px and
	 * -57 px.
	 */
	private static final float USER_ANIMATION_TRANSLATE_X = 20;
	private static final float USER_ANIMATION_TRANSLATE_Y = -38;

	/**
	 * Timings are in milliseconds. The movement runs 1600 ms after a 300 ms delay, and both fades
	 * run from 2400 ms to 3200 ms. The glow swap is posted at 1600 ms and the user marker's revert
	 * at 3200 ms, the moment the friend fade completes.
	 */
	private static final long TRANSLATION_ANIMATION_DURATION = 1600;
	private static final long ALPHA_ANIMATION_STARTOFFSET = 2400;
	private static final long ALPHA_ANIMATION_DURATION = 800;

	/**
	 * hideComponents only touches the handler after the marker views exist, and those are created
	 * only inside startAnimation, so the handler is non-null there.
	 */
	private Handler mAnimationHandler;
	private Runnable mGlowingRunnable;

	private Runnable mUnglowingRunnable;

	private RelativeLayout mParentView;
	private RelativeLayout mMapView;
	/**
	 * These four views are built by initializeAllView rather than inflated, and they stay null
	 * until the first start. hideComponents uses the two markers as its null check.
	 */
	private ImageView mUserMarkerView = null;
	private TextView mUserStatusView = null;
	private ImageView mFriendMarkerView = null;

	private TextView mFriendStatusView = null;
	/**
	 * Pixels per density-independent unit, read once in onCreateView and used for every margin and
	 * translation.
	 */
	private float mScreenDensity;
	/**
	 * True only when density is exactly 1.5, and then it selects a second set of margins in
	 * initializeAllView.
	 */
	private boolean isHdpi = false;

	/* Create a new instance of the fragment. */
	public static TutorialFragment5 newInstance() {
		return new TutorialFragment5();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is kept in a field so hideComponents can tell whether the view has been
		// created.
		mParentView = (RelativeLayout) inflater.inflate(R.layout.fragment_tutorial_five, container, false);

		mMapView = (RelativeLayout) mParentView.findViewById(R.id.tutorial_five_fragment_map_imageview);

		DisplayMetrics metrics = new DisplayMetrics();
		// Metrics come from the attached activity's default display, so the fragment must be
		// attached when its view is created.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mScreenDensity = metrics.density;
		if (mScreenDensity == 1.5) {
			isHdpi = true;
		}

		return mParentView;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message is reported as unhandled.
		return false;
	}

	/**
	 * Initialize the views and start the animations.
	 */
	private void startAnimation() {

		// Everything is skipped while the fragment is detached, since building the views needs the
		// activity as their context.
		if (getActivity() != null) {
			// The views must exist before the animators are created, because each animator targets
			// one of them.
			initializeAllView();
			/* start the animation for the views */
			AnimatorSet movementAnimationSet = new AnimatorSet();

			// With one value, ofFloat animates from the view's current translation to this target,
			// offsetting the view from its margin-based layout position.
			ObjectAnimator userTranslateX = ObjectAnimator.ofFloat(mUserMarkerView, "translationX",
					USER_ANIMATION_TRANSLATE_X * mScreenDensity);

			ObjectAnimator userTranslateY = ObjectAnimator.ofFloat(mUserMarkerView, "translationY",
					USER_ANIMATION_TRANSLATE_Y * mScreenDensity);

			ObjectAnimator userStatusTranslateX = ObjectAnimator.ofFloat(mUserStatusView, "translationX",
					USER_ANIMATION_TRANSLATE_X * mScreenDensity);

			ObjectAnimator userStatusTranslateY = ObjectAnimator.ofFloat(mUserStatusView, "translationY",
					USER_ANIMATION_TRANSLATE_Y * mScreenDensity);

			ObjectAnimator friendTranslateX = ObjectAnimator.ofFloat(mFriendMarkerView, "translationX",
					FRIEND_ANIMATION_TRANSLATE_X * mScreenDensity);

			ObjectAnimator friendTranslateY = ObjectAnimator.ofFloat(mFriendMarkerView, "translationY",
					FRIEND_ANIMATION_TRANSLATE_Y * mScreenDensity);

			ObjectAnimator friendStatusTranslateX = ObjectAnimator.ofFloat(mFriendStatusView, "translationX",
					FRIEND_ANIMATION_TRANSLATE_X * mScreenDensity);

			ObjectAnimator friendStatusTranslateY = ObjectAnimator.ofFloat(mFriendStatusView, "translationY",
					FRIEND_ANIMATION_TRANSLATE_Y * mScreenDensity);

			// The set's delay and duration apply to all eight child animators, so the markers and
			// their bubbles move in step.
			movementAnimationSet.setStartDelay(300);

			movementAnimationSet.setDuration(TRANSLATION_ANIMATION_DURATION);

			movementAnimationSet.playTogether(userTranslateX, userTranslateY, userStatusTranslateX,
					userStatusTranslateY, friendTranslateX, friendTranslateY, friendStatusTranslateX,
					friendStatusTranslateY);

			movementAnimationSet.start();

			// The fades are started apart from the set, so their 2400 ms delay counts from this
			// call and not from the end of the movement.
			ObjectAnimator friendStatusAlpha = ObjectAnimator.ofFloat(mFriendStatusView, "alpha", 0.0f);
			friendStatusAlpha.setDuration(ALPHA_ANIMATION_DURATION);
			friendStatusAlpha.setStartDelay(ALPHA_ANIMATION_STARTOFFSET);
			friendStatusAlpha.start();

			ObjectAnimator friendMarkerAlpha = ObjectAnimator.ofFloat(mFriendMarkerView, "alpha", 0.0f);
			friendMarkerAlpha.setDuration(ALPHA_ANIMATION_DURATION);
			friendMarkerAlpha.setStartDelay(ALPHA_ANIMATION_STARTOFFSET);
			friendMarkerAlpha.start();

			// The runnables are kept in fields so that hideComponents can cancel them if the page
			// is left early.
			mGlowingRunnable = new Runnable() {
				@Override
				public void run() {
					mUserMarkerView.setImageResource(R.drawable.tutorial_img_user_glow);
					mFriendMarkerView.setImageResource(R.drawable.tutorial_img_friend_glow);
				}
			};

			// Only the user marker is reverted, and by then the friend marker has faded to zero
			// alpha.
			mUnglowingRunnable = new Runnable() {
				@Override
				public void run() {
					mUserMarkerView.setImageResource(R.drawable.tutorial_img_user);
				}
			};

			// A Handler built this way binds to the calling thread's looper, so the image swaps
			// run on the thread that started the animation.
			mAnimationHandler = new Handler();
			mAnimationHandler.postDelayed(mGlowingRunnable, TRANSLATION_ANIMATION_DURATION);
			mAnimationHandler.postDelayed(mUnglowingRunnable, 2 * TRANSLATION_ANIMATION_DURATION);
		}
	}

	/**
	 * Each call creates four new views and adds them to the map container. Margins are offsets
	 * from the container's top-left corner, so 70 dp left and 12 dp top become 105 px and 18 px at
	 * density 1.5.
	 */
	private void initializeAllView() {
		/* friend's location on the map */
		mFriendMarkerView = new ImageView(getActivity());
		LayoutParams friendMarkerViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		if (isHdpi) {
			friendMarkerViewParams.setMargins((int) (70 * mScreenDensity), (int) (12 * mScreenDensity), 0, 0);
		} else {
			friendMarkerViewParams.setMargins((int) (74 * mScreenDensity), (int) (14 * mScreenDensity), 0, 0);
		}

		mFriendMarkerView.setLayoutParams(friendMarkerViewParams);
		mFriendMarkerView.setImageResource(R.drawable.tutorial_img_friend);

		// Children added later draw above earlier ones, so the user's views, added last, draw over
		// the friend's.
		mMapView.addView(mFriendMarkerView);

		/* friend's status */
		mFriendStatusView = new TextView(getActivity());

		LayoutParams friendStatusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		if (isHdpi) {
			friendStatusParams.setMargins((int) (120 * mScreenDensity), (int) (14 * mScreenDensity), 0, 0);
		} else {
			friendStatusParams.setMargins((int) (122 * mScreenDensity), (int) (16 * mScreenDensity), 0, 0);
		}

		mFriendStatusView.setText(R.string.tutorial_page_four_face_text);
		mFriendStatusView.setBackgroundResource(R.drawable.map_bubble_user);
		mFriendStatusView.setTextColor(getResources().getColor(R.color.white));
		mFriendStatusView.setGravity(Gravity.CENTER);
		mFriendStatusView.setTextSize(14);
		mFriendStatusView.setLayoutParams(friendStatusParams);

		mMapView.addView(mFriendStatusView);

		/* User's location on the map */
		mUserMarkerView = new ImageView(getActivity());
		LayoutParams userMarkerViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		if (isHdpi) {
			userMarkerViewParams.setMargins((int) (30 * mScreenDensity), (int) (106 * mScreenDensity), 0, 0);
		} else {
			userMarkerViewParams.setMargins((int) (20 * mScreenDensity), (int) (116 * mScreenDensity), 0, 0);
		}

		mUserMarkerView.setLayoutParams(userMarkerViewParams);
		mUserMarkerView.setImageResource(R.drawable.tutorial_img_user);
		mMapView.addView(mUserMarkerView);

		/* User's status */
		mUserStatusView = new TextView(getActivity());

		LayoutParams userStatusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		if (isHdpi) {
			userStatusParams.setMargins((int) (82 * mScreenDensity), (int) (110 * mScreenDensity), 0, 0);
		} else {
			userStatusParams.setMargins((int) (72 * mScreenDensity), (int) (120 * mScreenDensity), 0, 0);
		}

		mUserStatusView.setText(R.string.tutorial_page_four_icon_text);
		mUserStatusView.setTextSize(14);
		mUserStatusView.setBackgroundResource(R.drawable.map_bubble_current_user);
		mUserStatusView.setTextColor(getResources().getColor(R.color.white));
		mUserStatusView.setGravity(Gravity.CENTER);
		mUserStatusView.setLayoutParams(userStatusParams);
		mMapView.addView(mUserStatusView);

		// Requests a redraw of the container once all four children are added.
		mMapView.postInvalidate();
	}

	@Override
	public void restartAnimation() {
		// Each call adds a fresh set of views and posts new callbacks.
		startAnimation();
	}

	@Override
	public void hideComponents() {
		/*
		 * in case the user suddenly leave the tutorial page and then go back we need to verify if the mParentView is
		 * already initialized.
		 */
		if (mParentView != null && mUserMarkerView != null && mFriendMarkerView != null) {
			// Each view is removed from the map so the next start begins with an empty container.
			mUserMarkerView.clearAnimation();
			mMapView.removeView(mUserMarkerView);

			mUserStatusView.clearAnimation();
			mMapView.removeView(mUserStatusView);

			mFriendMarkerView.clearAnimation();
			mMapView.removeView(mFriendMarkerView);

			mFriendStatusView.clearAnimation();
			mMapView.removeView(mFriendStatusView);

			mMapView.postInvalidate();

			// Cancels any image swaps still pending when the page is hidden before they run.
			mAnimationHandler.removeCallbacks(mUnglowingRunnable);
			mAnimationHandler.removeCallbacks(mGlowingRunnable);
		}

	}
}
