/*
 * A ViewSwitcher that toggles between a read-only TextView and an editing container holding an
 * EditText and a length label, all inflated from the layout named by the rootLayout attribute.
 * Tapping the text or pressing an IME action key toggles the mode. On leaving edit mode, the
 * trimmed edited text goes to the listener when it is non-empty and differs from what is
 * displayed. The back key and cancel leave edit mode without reporting. Entering edit mode clears
 * the top margin, selects all text, shows the keyboard and optionally animates the editor's width;
 * leaving sets a 20dp top margin and hides the keyboard.
 */
package com.zendenix.jink.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zendenix.jink.R;

public class EditableText extends ViewSwitcher {
    private EditText mEditText;

    /**
     * Layout inflated into this switcher; it must supply the four view ids looked up in the
     * constructor.
     */
    private int mRootViewResId;

    private int mDrawableResId;

    private boolean mAnimated;

    private String mText;

    private TextView mTextView;

    private TextView mLabel;

    private RelativeLayout mRelativeLayout;

    private static final int ANIM_DURATION = 500;
    /**
     * Limit used by the label; typing past it removes the character just before the cursor.
     */
    private static final int MAX_TEXT_LENGTH = 26;
    private InputMethodManager imm;
    private OnTextUpdateListener mListener;

    public EditableText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Missing resource ids fall back to -1.
        TypedArray typeArray = context.obtainStyledAttributes(attrs,
                R.styleable.EditableText);

        // The attribute reads sit in a try so the TypedArray is recycled even if one of them
        // throws.
        try {
            mRootViewResId = typeArray.getResourceId(R.styleable.EditableText_rootLayout, -1);
            mDrawableResId = typeArray.getResourceId(R.styleable.EditableText_rightDrawable, -1);
            mAnimated = typeArray.getBoolean(R.styleable.EditableText_animated, false);
            mText = typeArray.getString(R.styleable.EditableText_text);
        } finally {
            typeArray.recycle();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // The toggling code compares the current child against mTextView and mRelativeLayout, so
        // these are expected to be the switcher's two direct children, with the text view first.
        try {
            View view = inflater.inflate(mRootViewResId, this);
            mTextView = (TextView) view.findViewById(R.id.tv_editable_text);
            mEditText = (EditText) view.findViewById(R.id.et_editable_text);
            mLabel = (TextView) view.findViewById(R.id.tv_label);
            mRelativeLayout = (RelativeLayout) view.findViewById(R.id.editable_container);
        } catch (Exception e) {
            // Any inflation failure, including a -1 id when rootLayout is absent, is rethrown as a
            // NullPointerException.
            throw new NullPointerException("Layout resource is invalid.");
        }
        init();
    }

    private void init() {
        imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        mTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchViewAndUpdate();
            }

        });
        // Done, send, go and search all toggle the mode; other actions return false so default
        // handling still applies.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_SEND)
                        || (actionId == EditorInfo.IME_ACTION_GO)
                        || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    switchViewAndUpdate();
                    handled = true;
                }

                return handled;
            }

        });

        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Refreshes the label on every edit, and this includes the programmatic setText in
                // switchViewAndUpdate.
                updateLabel();
            }

        });

        // With no rightDrawable attribute the id is -1, and the resulting failure is swallowed
        // inside setCompoundDrawablesRight.
        setCompoundDrawablesRight(mDrawableResId);
        // setText ignores blank text, so an empty text attribute leaves the view untouched.
        if (mText != null) {
            setText(mText);
        }
        // Ensures the widget starts in display mode.
        cancel();
    }

    /**
     * Returns false only for empty text. For example, 10 characters shows the left-count string
     * formatted with 16. Past 26 characters the red max message is shown and one character before
     * the cursor is deleted, but the method still returns true.
     */
    private boolean updateLabel() {
        int size = mEditText.getText().toString().length();
        int color = getContext().getResources().getColor(R.color.map_avatar_self);
        boolean isVaild = true;
        String label = String.format(
                getContext().getString(R.string.user_profile_name_left),
                MAX_TEXT_LENGTH - size);
        // Whitespace counts toward size here, so a lone space is not treated as empty.
        if (size <= 0) {
            label = getContext().getString(R.string.user_profile_name_min);
            color = getContext().getResources().getColor(
                    R.color.user_profile_name_red);
            isVaild = false;
        } else if (size > MAX_TEXT_LENGTH) {
            label = String.format(
                    getContext().getString(R.string.user_profile_name_max),
                    MAX_TEXT_LENGTH);
            color = getContext().getResources().getColor(
                    R.color.user_profile_name_red);
            try {
                mEditText.requestFocus();
                // With the cursor at position 0, start is -1; the resulting
                // IndexOutOfBoundsException is caught and nothing is removed. The deletion also
                // fires the text watcher, which re-enters this method before the outer call sets
                // the final label.
                int start = mEditText.getSelectionStart() - 1;
                mEditText.getText().replace(start, start + 1, "");
            } catch (IndexOutOfBoundsException e) {
            }
        }

        mLabel.setText(label);
        mLabel.setTextColor(color);
        return isVaild;
    }

    /**
     * Puts the same right drawable on both views. Any exception, for example from an invalid id,
     * is swallowed and leaves both views unchanged.
     */
    public void setCompoundDrawablesRight(int resId) {
        try {
            Drawable d = getResources().getDrawable(resId);
            mTextView.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, d, null);
            int paddingRight = mTextView.getCompoundPaddingRight();
            // Sets the text view's left padding to its compound right padding, which includes the
            // drawable, to balance the two sides.
            mTextView.setPadding(paddingRight, mTextView.getPaddingTop(),
                    mTextView.getPaddingRight(),
                    mTextView.getPaddingBottom());
            mTextView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.small_gap));
            mEditText.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, d, null);
            mEditText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.small_gap));
        } catch (Exception e) {
        }
    }

    public void setAnimated(boolean animated) {
        mAnimated = animated;
    }

    public void setOnTextUpdateListener(OnTextUpdateListener listener) {
        mListener = listener;
    }

    /**
     * Toggles the mode first, so each call flips between display and edit. True needs text that is
     * still non-empty after trimming, so whitespace-only input fails.
     */
    public boolean isVaildText() {
        switchViewAndUpdate();
        return updateLabel() &&
                (mEditText.getText().toString().trim().length() > 0);
    }

    /**
     * Returns whichever view is showing: the display text in display mode and the live edit buffer
     * while editing.
     */
    public CharSequence getText() {
        return getCurrentView() == mTextView ? mTextView.getText() : mEditText.getText();
    }

    /**
     * Only notifies the listener and does not change the displayed text. For example, displayed
     * "Ann" with edited " Ann " trims to "Ann", so no callback fires.
     */
    public void updateText(CharSequence text) {
        String oldText = mTextView.getText().toString();
        String newText = text.toString().trim();
        if (!oldText.equals(newText) && !newText.isEmpty() && mListener != null) {
            mListener.onTextUpdate(newText);
        }
    }

    /**
     * Blank or unchanged text is ignored, so the display can never be cleared through this method.
     */
    public void setText(CharSequence text) {
        String oldText = mTextView.getText().toString();
        String newText = text.toString().trim();
        if (!oldText.equals(newText) && !newText.isEmpty()) {
            mTextView.setText(newText);
        }
    }

    /**
     * Leaves edit mode without copying or reporting the edited text.
     */
    public void cancel() {
        if (getCurrentView() == mRelativeLayout) {
            switchView();
        }
    }

    /**
     * Copies the trimmed edit into the display after switching back, without notifying the
     * listener.
     */
    public void done() {
        if (getCurrentView() == mRelativeLayout) {
            switchView();
            setText(mEditText.getText());
        }
    }

    /**
     * Unlike switchViewAndUpdate, it does not copy the display text into the editor, so the editor
     * shows whatever it held last. cancel, done and the back key use this path.
     */
    private void switchView() {
        if (getCurrentView() == mTextView) {
            showNext();
            mLabel.setVisibility(View.VISIBLE);
            mEditText.requestFocus();
            mTextView.clearFocus();
            mEditText.setSelectAllOnFocus(true);
            mEditText.setSelection(0, mEditText.getText().length());
            mEditText.requestFocus();
            updateLayoutMargin(0);
            updateLabel();
            playAnimation();
            imm.showSoftInput(mEditText, 0);
        } else {
            showPrevious();
            mLabel.setVisibility(View.GONE);
            mTextView.requestFocus();
            mEditText.clearFocus();
            updateLayoutMargin(20);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * Entering edit mode seeds the editor from the display text; leaving passes the edited text to
     * updateText for the listener.
     */
    private void switchViewAndUpdate() {
        if (getCurrentView() == mTextView) {
            showNext();
            mLabel.setVisibility(View.VISIBLE);
            // The seed text triggers the text watcher, so the label is computed here as well as by
            // the explicit call below.
            mEditText.setText(mTextView.getText().toString());
            mTextView.clearFocus();
            mEditText.setSelectAllOnFocus(true);
            mEditText.setSelection(0, mEditText.getText().length());
            mEditText.requestFocus();
            updateLayoutMargin(0);
            updateLabel();
            playAnimation();
            imm.showSoftInput(mEditText, 0);
        } else {
            showPrevious();
            mLabel.setVisibility(View.GONE);
            String newString = mEditText.getText().toString();
            mTextView.requestFocus();
            mEditText.clearFocus();
            updateLayoutMargin(20);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            updateText(newString);
        }
    }

    /**
     * Converts the dp margin to pixels, so 20 at density 2.0 gives 40. The cast requires the
     * parent to give this view RelativeLayout.LayoutParams.
     */
    private void updateLayoutMargin(int margin) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int dipsMargin = (int) (margin * dm.density);
        ((RelativeLayout.LayoutParams) getLayoutParams()).topMargin = dipsMargin;
    }

    /**
     * Grows the editor from zero to this switcher's current width over 500 ms, and only when
     * animation is enabled.
     */
    private void playAnimation() {
        if (mAnimated) {
            int width = getWidth();
            ResizeWidthAnimation anim = new ResizeWidthAnimation(mEditText, width);
            anim.setDuration(ANIM_DURATION);
            mEditText.startAnimation(anim);
        }
    }

    /**
     * Handles back before the IME sees it, so a single press leaves edit mode without reporting
     * the text instead of only closing the keyboard.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean handled = false;
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (getCurrentView() == mRelativeLayout)) {
            switchView();
            handled = true;
        } else {
            handled = super.dispatchKeyEventPreIme(event);
        }

        return handled;
    }

    // Animation that grows a view's width from zero to a target width
    class ResizeWidthAnimation extends Animation {

        private int mWidth;
        private int mStartWidth;
        private View mView;

        public ResizeWidthAnimation(View view, int width) {
            mView = view;
            mWidth = width;
            mStartWidth = 0;
            // Zeroes the width at construction, so the view collapses before the first frame runs.
            mView.getLayoutParams().width = 0;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear from start to target: with a target of 400 and interpolatedTime 0.5, the
            // width becomes 200.
            int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
            mView.getLayoutParams().width = newWidth;
            mView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth,
                               int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Declares that the animation resizes the view, because it changes the layout width.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }

    }

    /**
     * Receives only trimmed, non-empty text that differs from the text on display when edit mode
     * ends.
     */
    public interface OnTextUpdateListener {
        void onTextUpdate(CharSequence text);
    }

}
