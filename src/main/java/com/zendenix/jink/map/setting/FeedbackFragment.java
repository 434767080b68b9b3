/*
 * Feedback form with name, email and message fields. Every edit in any field re-runs the same
 * validation and swaps the send icon between the done and undone images. Tapping send runs that
 * validation again, and only a valid form starts the upload through the data helper with a
 * progress dialog shown. The outcome comes back through handleMessage, which either retries the
 * send or closes the dialog and leaves the screen.
 */
package com.zendenix.jink.map.setting;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

public class FeedbackFragment extends AbstractJinkFragment implements TextWatcher {

    EditText mName;
    EditText mEmail;
    EditText mMessage;
    ImageView mSendData;

    public static final FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_feedback, container,
                false);
        mName = (EditText) view.findViewById(R.id.fragment_feedback_edittext_name);
        mEmail = (EditText) view.findViewById(R.id.fragment_feedback_edittext_email);
        mMessage = (EditText) view.findViewById(R.id.fragment_feedback_edittext_message);

        mSendData = (ImageView) view.findViewById(R.id.fragment_feedback_send);
        // The fragment itself is the watcher for all three fields, so a change in any one of them
        // re-evaluates the whole form.
        mName.addTextChangedListener(this);
        mEmail.addTextChangedListener(this);
        mMessage.addTextChangedListener(this);
        mSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });

        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Only afterTextChanged acts; the other two TextWatcher methods are left empty.
        if (checkField()) {
            mSendData.setImageResource(R.drawable.nav_btn_done_nomal);
        } else {
            mSendData.setImageResource(R.drawable.nav_btn_undone_nomal);
        }
    }

    private void send() {

        // Validation is repeated here because the click listener fires whichever icon is currently
        // shown.
        if (checkField()) {
            // Values are sent as typed; trimming is used only for validation, so surrounding
            // spaces reach the backend.
            String email = mEmail.getText().toString();
            String name = mName.getText().toString();
            String message = mMessage.getText().toString();
            Utils.hideSoftKeyboard(mSendData);
            // This dialog is dismissed only in handleMessage, when ON_ZENDESK_SEND_SUCCESS arrives.
            getProgressDialog().show();
            getDataHelper().zendeskSend(email, name, message);
        }
    }

    private boolean checkField() {
        // Short-circuits, so the email pattern is tested only when all three fields are non-blank.
        // An email of three spaces trims to length 0 and fails the first check.
        return checkFieldNotEmpty() && checkEmailFormat();
    }

    private boolean checkEmailFormat() {
        // Matches the trimmed text against the platform email pattern, so leading or trailing
        // spaces do not make it fail.
        return Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString().trim()).matches();
    }

    private boolean checkFieldNotEmpty() {
        printLog(String.valueOf(mName.getText().toString().trim().length()));

        printLog(String.valueOf(mMessage.getText().toString().trim().length()));

        printLog(String.valueOf(mEmail.getText().toString().trim().length()));

        return mName.getText().toString().trim().length() > 0
                && mMessage.getText().toString().trim().length() > 0
                && mEmail.getText().toString().trim().length() > 0;
    }


    @Override
    public boolean handleMessage(Message message) {
        // ACTION_RETRY_ZENDESK_SEND re-runs send(), including validation. ON_ZENDESK_SEND_SUCCESS
        // ends the send: it closes the dialog and pops this screen.
        switch (message.what) {
            case Const.ACTION_RETRY_ZENDESK_SEND:
                send();
                break;
            case Const.ON_ZENDESK_SEND_SUCCESS:
                getProgressDialog().dismiss();
                Utils.hideSoftKeyboard(mSendData);
                Navigator.fragment().pop();
                break;
            default:
                break;
        }

        return false;
    }
}
