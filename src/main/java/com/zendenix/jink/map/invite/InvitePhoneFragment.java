/*
 * Screen for typing a phone number to invite. A text watcher keeps the Next button enabled only
 * while text remains after removePhoneSymbol. Next, or the keyboard's Done or Send action, wraps
 * the raw text in a one-number ContactInfo and opens the invite detail screen as the keypad tab.
 * The soft keyboard opens after a delay when the field gains focus, and it closes on pause or when
 * moving to the detail screen.
 */
package com.zendenix.jink.map.invite;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;

import java.util.ArrayList;

public class InvitePhoneFragment extends AbstractJinkFragment implements TextView.OnEditorActionListener
{
    EditText mPhoneInputEditText = null;
    Button mNextButton = null;

    public static final InvitePhoneFragment newInstance()
    {
        return new InvitePhoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_invite_phone, container, false);

        mPhoneInputEditText = (EditText) rootView.findViewById(R.id.invite_phone_number_edittext);
        mPhoneInputEditText.setOnEditorActionListener(this);

        // The focus listener is attached only if the fragment is already visible while its view is
        // created; otherwise gaining focus does not open the keyboard.
        if(isVisible())
        {
            mPhoneInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if(hasFocus)    openKeyboard();
                }
            });
        }

        // The watcher reads mNextButton, which is assigned further down, so it depends on that
        // assignment happening before any text change.
        mPhoneInputEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Empty
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String phone = StringUtils.removePhoneSymbol(s.toString());
                // Text that is empty after removePhoneSymbol keeps Next disabled.
                if(phone.length() > 0)
                {
                    mNextButton.setEnabled(true);
                }
                else
                {
                    mNextButton.setEnabled(false);
                }
            }
        });

        mNextButton = (Button) rootView.findViewById(R.id.invite_phone_next_button);
        // Next starts disabled because the watcher has not yet seen any text.
        mNextButton.setEnabled(false);
        mNextButton.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                moveToDetail();
            }
        });

        return rootView;
    }

    private void moveToDetail()
    {
        // The keyboard is closed before navigating. The text is passed unstripped, because the
        // detail presenter strips symbols in its removeSymbol.
        closeKeyboard();

        ContactInfo contactInfo = new ContactInfo();
        contactInfo.phoneNumbers = new ArrayList<String>();
        contactInfo.phoneNumbers.add(mPhoneInputEditText.getText().toString());

        // 2: opened from keypad
        Navigator.openFragment().inviteDetail(contactInfo, InviteBaseFragment.TAB_INDEX_KEYPAD, null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        closeKeyboard();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Returning false leaves every message unhandled.
        return false;
    }

    public void openKeyboard()
    {
        // The Handler binds to the calling thread's looper and runs openKeyboardAction 300 ms
        // later.
        Handler delayHandler = new Handler();
        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                openKeyboardAction();
            }
        };
        delayHandler.postDelayed(run, 300);
    }

    private void openKeyboardAction()
    {
        mPhoneInputEditText.requestFocus();
        // Focus is requested either way, but the input method is shown only when checkActivity
        // passes, since getActivity supplies the system service.
        if(checkActivity())
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mPhoneInputEditText, InputMethodManager.SHOW_FORCED);
        }
    }

    public void closeKeyboard()
    {
        Utils.hideSoftKeyboard(mPhoneInputEditText);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Done and Send are consumed even when the field is empty, so the keyboard's default
        // action does not run. Other actions return false and keep their default handling.
        if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND)
        {
            String phone = StringUtils.removePhoneSymbol(mPhoneInputEditText.getText().toString());
            if(phone.length() > 0)
            {
                moveToDetail();
            }
            return true;
        }
        return false;
    }
}
