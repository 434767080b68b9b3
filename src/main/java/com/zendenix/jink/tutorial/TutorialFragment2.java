/*
 * Second tutorial page: a marker image that hideComponents hides and restartAnimation shows again
 * with a scale animation. restartAnimation posts its work to run 300 ms later on the inherited
 * mHandler, and only when the fragment is attached to an activity.
 */
package com.zendenix.jink.tutorial;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zendenix.jink.R;

public class TutorialFragment2 extends TutorialBaseFragment {

    View view;
    ImageView mMarker = null;

    public static TutorialFragment2 newInstance() {
        return new TutorialFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view    = inflater.inflate(R.layout.fragment_tutorial_two, container, false);
        mMarker = (ImageView) view.findViewById(R.id.tutorial_two_fragment_marker_imageview);

        return view;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    @Override
    public void restartAnimation() {
        if (getActivity() != null) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // Clears any earlier animation before showing the marker, so a replay starts
                    // from the beginning.
                    mMarker.clearAnimation();
                    mMarker.setVisibility(View.VISIBLE);

                    // Checked again inside the delayed task because the fragment can be detached
                    // during the 300 ms wait. Loading the animation needs the activity as context.
                    if (getActivity() != null) {
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
                        mMarker.setAnimation(animation);
                    }
                }
            }, 300);
        }
    }

    public void hideComponents() {
        mMarker.setVisibility(View.INVISIBLE);
    }
}
