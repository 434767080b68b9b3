/*
 * Shows a dialog with up to two buttons from a fixed layout. Chained setters only store values in
 * fields, and init, called from onCreateDialog, applies them to freshly inflated views. The theme
 * picks the default button labels and whether the negative button shows, and any texts or
 * listeners that were set then override those defaults. For each text a CharSequence wins over a
 * resource id; a missing title becomes empty while a missing description hides its view. A button
 * with no listener simply dismisses the dialog.
 */
package com.zendenix.jink.components.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendenix.jink.R;

public class DefaultDialogFragment extends DialogFragment {
	
	/**
	 * Read only by the switch in init; THEME_ALERT_WITH_ICON has no case there and so takes the
	 * default path, one OK button, like any unknown value.
	 */
	public static final int THEME_ALERT_WITHOUT_ICON = 161;
	public static final int THEME_ALERT_WITH_ICON = 160;
	public static final int THEME_CONFIRM_WITH_ICON = 162;
	public static final int THEME_CONFIRM_WITHOUT_ICON = 163;


	private static final String THEME_BUNDLE_KEY = "THEME";
	
	private CharSequence mText;
	private CharSequence mDescription;
	private int mTextRes = 0;
	private int mDescriptionRes = 0;
	private int mPosBtnTextRes = 0;
	private int mNegBtnTextRes = 0;
	private View.OnClickListener mPosClickListener;
	private View.OnClickListener mNegClickListener;
	private View mRootView;
	private CharSequence mPosBtnText;
	private CharSequence mNegBtnText;
	/**
	 * Stays 0 after newInstance() with no setTheme call, which the switch in init sends to the
	 * default single-button layout.
	 */
	private int mTheme;
	
	public static DefaultDialogFragment newInstance(){
		return new DefaultDialogFragment();
	}
	
	public static DefaultDialogFragment newInstance(int theme) {

		DefaultDialogFragment f = new DefaultDialogFragment();

		// Supply the theme as an argument.
		Bundle bundle = new Bundle(1);
		bundle.putInt(THEME_BUNDLE_KEY, theme);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after the setters have been chained, so a theme in the arguments replaces one from
		// setTheme: newInstance(162).setTheme(161) ends up as 162.
		if(getArguments() != null){
			mTheme = getArguments().getInt(THEME_BUNDLE_KEY);
			
		}
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Must run before the builder, because setView uses the mRootView that init inflates.
		init();
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setView(mRootView)
		.create(); 
		// Only taps outside the dialog are kept from cancelling it; the buttons or their listeners
		// are the way out.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	public DefaultDialogFragment setText(int textResId){
		mTextRes = textResId;
		return this;
	}
	
	public DefaultDialogFragment setText(CharSequence text){ 
		mText = text;
		return this;
	}
	
	public DefaultDialogFragment setDescription(int textResId){
		// Like setText(int), the id is stored and resolved when the dialog is created.
		mDescriptionRes = textResId;
		// Clearing the text lets this id take effect even after an earlier
		// setDescription(CharSequence); the CharSequence setter leaves the id alone, but init
		// gives text priority anyway.
		mDescription = null;
		return this;
	}
	
	public DefaultDialogFragment setDescription(CharSequence text){
		mDescription = text;
		return this;
	}
	
	public DefaultDialogFragment setOnPositiveClickListener(android.view.View.OnClickListener listener){ 
		mPosClickListener = listener;
		return this;
	}
	
	public DefaultDialogFragment setOnNegativeClickListener(android.view.View.OnClickListener listener){
		mNegClickListener = listener;
		return this;
	}
	
	public DefaultDialogFragment setTheme(int theme){
		mTheme = theme;
		return this;
	}
	
	public DefaultDialogFragment setPositiveButtonText(CharSequence text) {
		mPosBtnText = text;
		return this;
	}

	public DefaultDialogFragment setPositiveButtonText(int textResId) {
		mPosBtnTextRes = textResId;
		// Same clearing as setDescription(int): a later id replaces an earlier text label. The
		// CharSequence setters keep the id, since init prefers the text.
		mPosBtnText = null;
		return this;
	}

	public DefaultDialogFragment setNegativeButtonText(int textResId) {
		mNegBtnTextRes = textResId;
		mNegBtnText = null;
		return this;
	}

	public DefaultDialogFragment setNegativeButtonText(CharSequence text) {
		mNegBtnText = text;
		return this;
	}
	
	private void init(){
		// Inflated without a parent because the AlertDialog hosts it through setView.
		mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_default_dialog, null);
		
		TextView textView = (TextView) mRootView.findViewById(R.id.delete_event_dialog_title_textview);
		TextView descriptionView = (TextView) mRootView.findViewById(R.id.delete_event_dialog_description_textview);
		Button negBtn = (Button) mRootView.findViewById(R.id.delete_event_dialog_negative_button);
		Button posBtn = (Button) mRootView.findViewById(R.id.delete_event_dialog_positiveButton_button);

		// Sets the theme's default labels only; the custom texts applied further down overwrite
		// them.
		switch(mTheme){ 
		case THEME_ALERT_WITHOUT_ICON:
			negBtn.setVisibility(View.GONE);
			posBtn.setText(getString(R.string.ok));
			break;
		case THEME_CONFIRM_WITHOUT_ICON:
			posBtn.setText(getString(R.string.ok));
			negBtn.setText(getString(R.string.cancel));
			break;
		case THEME_CONFIRM_WITH_ICON:
			posBtn.setText(getString(R.string.ok));
			negBtn.setText(getString(R.string.cancel));
			break;
		default:
			negBtn.setVisibility(View.GONE);
			posBtn.setText(getString(R.string.ok));
		}
		
		// Shared by both buttons when no listener was supplied for them.
		View.OnClickListener clickToDismiss = new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		
		if(mText != null){
			textView.setText(mText);
		}else if(mTextRes != 0){
			textView.setText(mTextRes);
		}else{
			textView.setText("");
		}
		
		if(mDescription != null){
			descriptionView.setText(mDescription);
		}else if(mDescriptionRes != 0){
			descriptionView.setText(mDescriptionRes);
		}else{
			descriptionView.setVisibility(View.GONE);
		}
		
		if(mPosClickListener != null){
			posBtn.setOnClickListener(mPosClickListener);
		}else{
			posBtn.setOnClickListener(clickToDismiss);
		}
		
		// If neither a text nor an id was set, the label chosen by the theme stays.
		if (mPosBtnText != null) {
			posBtn.setText(mPosBtnText);
		} else if (mPosBtnTextRes != 0) {
			posBtn.setText(mPosBtnTextRes);
		}
		
		// A label set here still applies when the theme has hidden the negative button; it just
		// stays invisible.
		if (mNegBtnText != null) {
			negBtn.setText(mNegBtnText);
		} else if (mNegBtnTextRes != 0) {
			negBtn.setText(mNegBtnTextRes);
		}
		
		if(mNegClickListener != null){
			negBtn.setOnClickListener(mNegClickListener);
		}else{
			negBtn.setOnClickListener(clickToDismiss);
		}
		
	}
	
}
