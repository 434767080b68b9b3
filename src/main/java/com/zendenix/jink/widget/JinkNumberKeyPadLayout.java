/*
 * Builds a phone-style number keypad from an inflated layout and reports each press to a callback
 * as a string. Every constructor inflates the layout into this view and then wires up the buttons.
 * The callback can be passed to one constructor or set later, and every handler checks it for
 * null, so presses before it is set are dropped. Digit and plus keys share one listener class that
 * sends a string on tap and on long press; the zero key sends "+" when held. The delete key sends
 * a delete on tap and a clear on long press.
 */
package com.zendenix.jink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendenix.jink.R;

/**
 * The JinkNumberKeyPadLayout is a RelativeLayout containing number keypad buttons
 * that report presses to a JinkNumberKeyPadInterface callback
 */
public class JinkNumberKeyPadLayout extends RelativeLayout {
    /**
     * Handlers read this field when a key is pressed, not when listeners are attached, so
     * replacing it directly or through the setter redirects later presses without rewiring any
     * button.
     */
    public JinkNumberKeyPadInterface mNumberKeyPadCallBack;

    public JinkNumberKeyPadLayout(Context context) {
        super(context);
        init();
    }

    public JinkNumberKeyPadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JinkNumberKeyPadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public JinkNumberKeyPadLayout(Context context, JinkNumberKeyPadInterface callBack){
        super(context);
        // Assigning before or after init() behaves the same, because the listeners look the
        // callback up only at press time.
        mNumberKeyPadCallBack = callBack;
        init();
    }


    /**
     * Inflating with this view as the root attaches the layout's children here;
     * setupKeypadLayout() must run afterwards, because its findViewById calls search those
     * children.
     */
    private void init(){
        inflate(getContext(), R.layout.recent_drawer_keypad_layout, this);
        setupKeypadLayout();
    }

    public void setNumberKeyPadCallBack(JinkNumberKeyPadInterface callBack){
        this.mNumberKeyPadCallBack = callBack;
    }

    private void setupKeypadLayout(){
        //Setup 1 Button
        final OnKeypadNumberClickListener oneClickListener = new OnKeypadNumberClickListener("1");
        // One variable is reused for each button in turn; each block looks up a button, sets its
        // labels, and attaches one listener object for both tap and long press.
        View keypadView = findViewById(R.id.recent_drawer_keypad_1_button);
        // The empty second label leaves the letter text blank on the 1 key.
        setupKeyPadButtonView(keypadView, "1", "");
        keypadView.setOnClickListener(oneClickListener);
        keypadView.setOnLongClickListener(oneClickListener);

        //Setup 2 Button
        final OnKeypadNumberClickListener twoClickListener = new OnKeypadNumberClickListener("2");
        keypadView = findViewById(R.id.recent_drawer_keypad_2_button);
        setupKeyPadButtonView(keypadView, "2", getContext().getString(R.string.keypad_letter_2));
        keypadView.setOnClickListener(twoClickListener);
        keypadView.setOnLongClickListener(twoClickListener);

        //Setup 3 Button
        final OnKeypadNumberClickListener threeClickListener = new OnKeypadNumberClickListener("3");
        keypadView = findViewById(R.id.recent_drawer_keypad_3_button);
        setupKeyPadButtonView(keypadView, "3", getContext().getString(R.string.keypad_letter_3));
        keypadView.setOnClickListener(threeClickListener);
        keypadView.setOnLongClickListener(threeClickListener);

        //Setup 4 Button
        final OnKeypadNumberClickListener fourClickListener = new OnKeypadNumberClickListener("4");
        keypadView = findViewById(R.id.recent_drawer_keypad_4_button);
        setupKeyPadButtonView(keypadView, "4", getContext().getString(R.string.keypad_letter_4));
        keypadView.setOnClickListener(fourClickListener);
        keypadView.setOnLongClickListener(fourClickListener);

        //Setup 5 Button
        final OnKeypadNumberClickListener fiveClickListener = new OnKeypadNumberClickListener("5");
        keypadView = findViewById(R.id.recent_drawer_keypad_5_button);
        setupKeyPadButtonView(keypadView, "5", getContext().getString(R.string.keypad_letter_5));
        keypadView.setOnClickListener(fiveClickListener);
        keypadView.setOnLongClickListener(fiveClickListener);

        //Setup 6 Button
        final OnKeypadNumberClickListener sixClickListener = new OnKeypadNumberClickListener("6");
        keypadView = findViewById(R.id.recent_drawer_keypad_6_button);
        setupKeyPadButtonView(keypadView, "6", getContext().getString(R.string.keypad_letter_6));
        keypadView.setOnClickListener(sixClickListener);
        keypadView.setOnLongClickListener(sixClickListener);

        //Setup 7 Button
        final OnKeypadNumberClickListener sevenListener = new OnKeypadNumberClickListener("7");
        keypadView = findViewById(R.id.recent_drawer_keypad_7_button);
        setupKeyPadButtonView(keypadView, "7", getContext().getString(R.string.keypad_letter_7));
        keypadView.setOnClickListener(sevenListener);
        keypadView.setOnLongClickListener(sevenListener);

        //Setup 8 Button
        final OnKeypadNumberClickListener eightClickListener = new OnKeypadNumberClickListener("8");
        keypadView = findViewById(R.id.recent_drawer_keypad_8_button);
        setupKeyPadButtonView(keypadView, "8", getContext().getString(R.string.keypad_letter_8));
        keypadView.setOnClickListener(eightClickListener);
        keypadView.setOnLongClickListener(eightClickListener);

        //Setup 9 Button
        final OnKeypadNumberClickListener nineClickListener = new OnKeypadNumberClickListener("9");
        keypadView = findViewById(R.id.recent_drawer_keypad_9_button);
        setupKeyPadButtonView(keypadView, "9", getContext().getString(R.string.keypad_letter_9));
        keypadView.setOnClickListener(nineClickListener);
        keypadView.setOnLongClickListener(nineClickListener);

        //Setup + Button
        final OnKeypadNumberClickListener addClickListener = new OnKeypadNumberClickListener("+");
        keypadView = findViewById(R.id.recent_drawer_keypad_plus_button);
        setupKeyPadButtonView(keypadView, "+", "");
        // The plus key has no letter line, so that label is hidden rather than just left empty.
        keypadView.findViewById(R.id.recent_drawer_keypad_letter).setVisibility(GONE);
        TextView numberTV = (TextView)keypadView.findViewById(R.id.recent_drawer_keypad_number);
        // The cast requires the number label's parent to be a RelativeLayout. Clearing the top
        // margin and adding CENTER_IN_PARENT centres the lone "+" in the key.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)numberTV.getLayoutParams();
        lp.topMargin = 0;
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The changed params are set back on the label so the new rules take effect in layout.
        numberTV.setLayoutParams(lp);
        keypadView.setOnClickListener(addClickListener);
        keypadView.setOnLongClickListener(addClickListener);

        //Setup 0 Button
        final OnKeypadNumberClickListener zeroClickListener = new OnKeypadNumberClickListener("0", "+");
        // The zero listener was built with "+" as its long-press string, so a tap sends "0" and
        // holding the key sends "+".
        keypadView = findViewById(R.id.recent_drawer_keypad_0_button);
        setupKeyPadButtonView(keypadView, "0", getContext().getString(R.string.keypad_letter_0));
        keypadView.setOnClickListener(zeroClickListener);
        keypadView.setOnLongClickListener(zeroClickListener);

        //Setup Delete Button
        keypadView = findViewById(R.id.recent_drawer_keypad_delete_button);
        // The delete key reuses the same child ids but skips setupKeyPadButtonView: both text
        // labels are hidden and the delete image is shown instead.
        keypadView.findViewById(R.id.recent_drawer_keypad_number).setVisibility(GONE);
        keypadView.findViewById(R.id.recent_drawer_keypad_letter).setVisibility(GONE);
        keypadView.findViewById(R.id.recent_drawer_keypad_delete_img).setVisibility(VISIBLE);
        keypadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mNumberKeyPadCallBack != null){
                    mNumberKeyPadCallBack.onDeletePressed();
                }
            }
        });
        // Holding delete calls onClear instead of onDeletePressed, so tap removes one character
        // and hold clears everything, as far as the callback implements those calls.
        keypadView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(mNumberKeyPadCallBack != null){
                    mNumberKeyPadCallBack.onClear();
                }
                // Returning true consumes the long press so the framework does not also deliver a
                // click, which would send a delete after the clear.
                return true;
            }
        });
    }

    /**
     * One instance serves as both click and long-click listener for a key, holding the strings
     * that key sends.
     */
    private class OnKeypadNumberClickListener implements OnClickListener, OnLongClickListener{
        private String mNumberString = "";
        /**
         * Null means the key has no separate long-press value; onLongClick then sends
         * mNumberString, so holding 5 sends "5" just as a tap does.
         */
        private String mLongClickNumberString = null;

        public OnKeypadNumberClickListener(String numberString){
            super();
            mNumberString = numberString;
        }

        public OnKeypadNumberClickListener(String numberString, String longClickString){
            super();
            mNumberString = numberString;
            mLongClickNumberString = longClickString;
        }

        @Override
        public void onClick(View v) {
            if(mNumberKeyPadCallBack != null){
                    mNumberKeyPadCallBack.onKeyPadPressed(mNumberString);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mNumberKeyPadCallBack != null){
                // Only the zero key's listener has a long-press string, "+", so this branch is
                // taken only there.
                if(mLongClickNumberString != null){
                     mNumberKeyPadCallBack.onKeyPadPressed(mLongClickNumberString);
                }
                else{
                     mNumberKeyPadCallBack.onKeyPadPressed(mNumberString);
                }
            }
            // Returning true marks the long press handled, so one hold yields exactly one
            // onKeyPadPressed call and not an extra one from onClick.
            return true;
        }
    }

    /**
     * The parent view must contain TextViews with the number and letter ids; the casts fail if
     * either child is missing or is not a TextView.
     */
    private void setupKeyPadButtonView(View parentView, String numberString, String characterString){
        ((TextView)parentView.findViewById(R.id.recent_drawer_keypad_number)).setText(numberString);
        ((TextView)parentView.findViewById(R.id.recent_drawer_keypad_letter)).setText(characterString);

    }
}
