/*
 * Shows a static tutorial page whose introduction text depends on a first-run flag. newInstance
 * stores the flag in the arguments bundle, onCreate reads it back, and onCreateView, which runs
 * after onCreate, swaps in the settings introduction string when the flag is false. Missing
 * arguments leave the flag false, and the page has no animation, so its restart and hide hooks do
 * nothing.
 */
package com.zendenix.jink.tutorial;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendenix.jink.R;

/**
 * One of the fragments for displaying the tutorial.
 *
 */
public class TutorialFragment6 extends TutorialBaseFragment {

	private static final String FIRST_RUN_BUNDLE_KEY = "FIRST_RUN";
	private View view;
	private boolean mFirstRun;

	/* Create a new instance of the fragment. */
	public static TutorialFragment6 newInstance(boolean firstRun) {
		TutorialFragment6 fragment = new TutorialFragment6();
		Bundle args = new Bundle(1);
		args.putBoolean(FIRST_RUN_BUNDLE_KEY, firstRun);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mFirstRun = args.getBoolean(FIRST_RUN_BUNDLE_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_tutorial_six, container, false);
		// On a first run the layout's own introduction text is kept; otherwise it is replaced.
		if (!mFirstRun) {
			TextView introductionText = (TextView) view.findViewById(R.id.tutorial_six_fragment_introduction_textview);
			introductionText.setText(getString(R.string.tutorial_page_setting_introduction));
		}
		return view;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void restartAnimation() {
	}

	@Override
	public void hideComponents() {
	}
}
