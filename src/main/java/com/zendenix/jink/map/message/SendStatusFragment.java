/*
 * Lets the user send a short status text to the users tied to the meets that are currently
 * running. onCreateView turns the running meets into a list of SendStatus entries. It draws one
 * toggle label per entry and one tappable row per preloaded message, then selects every entry if
 * none is selected yet. Tapping a label flips that entry's selection both in memory and in the
 * stored user record. A preloaded row or the editor's send action sets mSendStatus and calls
 * sendStatus. sendStatus first checks the entry list against a fresh fetch of running meets, then
 * validates, passes the selected entries to the data helper and pops the fragment.
 */
package com.zendenix.jink.map.message;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.SendStatus;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SendStatusFragment extends AbstractJinkFragment implements TextView.OnEditorActionListener {

    /**
     * Each instance holds the view it inflated most recently. The layout
     * helpers find their children through it, so they only work after onCreateView has assigned
     * it.
     */
    private View view = null;
    /**
     * Text to send. Both callers of sendStatus assign it just before the call, and sendStatus
     * reads its length directly.
     */
    private String mSendStatus;
    /**
     * Preloaded texts. onCreateView replaces this list with a mutable copy of the string array
     * each time the view is inflated.
     */
    private List<String> mPreloadSendStatusList = new ArrayList<String>();
    /**
     * One entry per running meet whose user record was found, in meet order. Each entry's
     * selection flag mirrors the user record's select flag, and toggles write back to that record.
     */
    private List<SendStatus> mSendStatusList = new ArrayList<SendStatus>();
    private EditText mStatusText;
    /**
     * Most recent fetch of running meets. countValidRecipients and isUpdateNeeded refresh it as a
     * side effect, and updateUserList rebuilds the entries from whatever it holds at that moment.
     */
    private List<MeetTable> currentEvent;
    private ScrollView mScrollView;
    /**
     * Passed to TextView.setTextSize, which reads a bare number as scaled pixels (sp).
     */
    private int USER_TEXT_SIZE = 14;

    public SendStatusFragment() {

    }

    public static SendStatusFragment newInstance() {

        return new SendStatusFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_send_status, container, false);
        mPreloadSendStatusList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.preload_messages)));


        //Status editText
        mStatusText = (EditText) view.findViewById(R.id.send_status_status_edditext);
        mStatusText.setOnEditorActionListener(this);
        // initData must run before userListLayout and checkAndPickAll, because both read
        // mSendStatusList.
        initData();

        //User list
        userListLayout();

        //default status list
        defaultStatusList();

        // This runs after the labels are drawn, so labels it selects still look unselected at this
        // point. They change when onResume calls userListLayout again.
        checkAndPickAll();

        mScrollView = (ScrollView) view.findViewById(R.id.send_status_scrollview);
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent from intercepting touches on the scroll view and hides the
                // keyboard on any touch. Returning false lets the scroll view handle the touch as
                // usual.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                Utils.hideSoftKeyboard(mStatusText);
                return false;
            }
        });
        return view;

    }

    /**
     * Builds the entries from the running meets. A meet with no user record is skipped, and a user
     * with a null or empty name is shown by phone number instead. Example: three running meets,
     * one with no user, give two entries.
     */
    private void initData() {

        DataHelper dataHelper = getDataHelper();
        currentEvent = dataHelper.getRunningMeets();
        mSendStatusList.clear();

        for (MeetTable event : currentEvent) {
            String eventId = event.getObjectId();
            UserTable userTable = dataHelper.getUserByMeetId(eventId);
            if (userTable != null) {
                String name = userTable.getName();
                if(name == null || name.isEmpty()){
                    name =userTable.getPhone();
                }
                if(userTable.isSelect()) {
                    mSendStatusList.add(new SendStatus(userTable.getObjectId(), name, eventId, true));
                }else{
                    mSendStatusList.add(new SendStatus(userTable.getObjectId(), name, eventId, false));
                }
            }
        }
    }

    /**
     * Rebuilds the label row from scratch through removeAllViews, so repeated calls from onResume
     * or updateAll never duplicate labels.
     */
    private void userListLayout() {
        LinearLayout userLinearLayout = (LinearLayout) view.findViewById(R.id.send_status_status_user);
        RelativeLayout statusUserLayout = (RelativeLayout) view.findViewById(R.id.send_status_status_user_layout);
        RelativeLayout firstlineLayout = (RelativeLayout) view.findViewById(R.id.send_status_status_user_firstline);

        userLinearLayout.removeAllViews();

        int textViewTopMargin = (int)getActivity().getResources().getDimension(R.dimen.send_status_top_margin);
        int i = 0;
        int padding = (int)getActivity().getResources().getDimension(R.dimen.send_status_padding);
        // One params object is shared by every label after the first, and each gets the same top
        // margin. The first label gets its own params with no margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (final SendStatus sendStatus : mSendStatusList) {
            final TextView nameTextView = new TextView(getActivity());
            nameTextView.setText(sendStatus.getName());
            nameTextView.setTextSize(USER_TEXT_SIZE);
            if (sendStatus.isSelect()) {
                nameTextView.setBackgroundResource(R.drawable.smallbtn_order_pressed);
                nameTextView.setTextColor(getResources().getColor(R.color.white));
            } else {
                nameTextView.setBackgroundResource(R.drawable.smallbtn_order_normal);
                nameTextView.setTextColor(getResources().getColor(R.color.tab_bar_divider));
            }
            if (i > 0) {
                lp.setMargins(0, textViewTopMargin, 0, 0);
                nameTextView.setLayoutParams(lp);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                nameTextView.setLayoutParams(params);
            }
            // Padding is set after the background because setting a background drawable can
            // replace the view's padding with the drawable's own.
            nameTextView.setPadding(padding, padding, padding, padding);
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sendStatus.isSelect()) {
                        sendStatus.setSelect(false);
                        nameTextView.setBackgroundResource(R.drawable.smallbtn_order_normal);
                        nameTextView.setTextColor(getResources().getColor(R.color.tab_bar_divider));
                        // Persists the toggle through the user record looked up by this entry's
                        // meet id.
                        setDatabaseSelectState(sendStatus.getEventId(), false);
                    } else {
                        sendStatus.setSelect(true);
                        nameTextView.setBackgroundResource(R.drawable.smallbtn_order_pressed);
                        nameTextView.setTextColor(getResources().getColor(R.color.white));
                        setDatabaseSelectState(sendStatus.getEventId(), true);
                    }
                    // The background was just swapped, so the padding is applied again to keep the
                    // label's size unchanged.
                    nameTextView.setPadding(padding, padding, padding, padding);
                }
            });
            userLinearLayout.addView(nameTextView);
            i++;
        }

        // The recipient row is shown only with two or more entries. With zero or one entry the
        // user has no choice to make, so the row is hidden.
        if(mSendStatusList.size() <= 1){
            statusUserLayout.setVisibility(View.GONE);
            firstlineLayout.setVisibility(View.GONE);
        }else{
            statusUserLayout.setVisibility(View.VISIBLE);
            firstlineLayout.setVisibility(View.VISIBLE);
        }

        userLinearLayout.invalidate();
    }

    /**
     * Appends one row per preloaded text and does not clear the container first.
     */
    private void defaultStatusList() {
        LinearLayout defaultStatusLinearLayout = (LinearLayout) view.findViewById(R.id.send_status_default_status);
        for (final String status : mPreloadSendStatusList) {
            View item = getActivity().getLayoutInflater().inflate(R.layout.send_status_status_list_item, null);
            TextView statusTextView = (TextView) item.findViewById(R.id.default_status_list_textview);
            statusTextView.setText(status);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Clear focus
                    Utils.hideSoftKeyboard(mStatusText);
                    mSendStatus = status;
                    // Passes preloaded as true so the data helper can tell a canned text from
                    // typed text.
                    sendStatus(true);
                }
            });
            defaultStatusLinearLayout.addView(item);
        }
    }

    /**
     * Checks run in a fixed order. A stale recipient list is refreshed and nothing is sent. No
     * entries, or no selected entries, shows an error. Blank text pops without sending. Anything
     * else sends to the selected entries. Example: "  " becomes "" after spaces are removed, so
     * the screen just closes.
     */
    private void sendStatus(boolean preloaded) {
        if(isUpdateNeeded()) {
            updateAll();
        }else if (mSendStatusList.size() == 0) {
            getDefaultDialog().showErrorDialog(getString(R.string.send_status_none_pick));
        } else if (countRecipients() == 0) {
            getDefaultDialog().showErrorDialog(getString(R.string.send_status_none_pick));
        } else if (mSendStatus.length() == 0 || mSendStatus.replaceAll(" ", "").length() == 0) {
            Navigator.fragment().pop();
        } else {
            List<SendStatus> selectList = new ArrayList<>();
            for (SendStatus sendStatus : mSendStatusList) {
                if (sendStatus.isSelect()) {
                    selectList.add(sendStatus);
                }
            }
            // Only the selected entries are handed to the data helper, together with the text and
            // the preloaded flag.
            getDataHelper().firebaseSendStatus(selectList, mSendStatus, preloaded);

            // The sending animation plays only when checkActivity passes, and the activity is cast
            // to MainActivity.
            if (checkActivity()) {
                ((MainActivity) getActivity()).startSendingStatusAnimation(mSendStatus);
            }
            Navigator.fragment().pop();
        }
    }

    /**
     * Sets the select flag on the user record for the meet and saves it with createOrUpdateUser.
     */
    private void setDatabaseSelectState(String eventId, boolean isSelect) {
        UserTable userTable = getDataHelper().getUserByMeetId(eventId);
        userTable.setSelect(isSelect);
        getDataHelper().createOrUpdateUser(userTable);
    }

    /**
     * True when every selected entry's meet still appears in a fresh fetch of running meets,
     * judged by comparing the two counts.
     */
    private boolean isMatched(){
        return countValidRecipients() == countRecipients();
    }

    private int countRecipients(){
        int count = 0;
        for (SendStatus sendStatus : mSendStatusList) {
            if (sendStatus.isSelect()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Refetches running meets into currentEvent, then counts selected entries whose meet id
     * matches a running meet. Example: selected entries for meets A and B with only A running
     * gives 1, against 2 recipients.
     */
    private int countValidRecipients(){
        int count = 0;
        currentEvent = getDataHelper().getRunningMeets();
        for(MeetTable event:currentEvent){
            for (SendStatus sendStatus : mSendStatusList) {
                if (sendStatus.isSelect() && event.getObjectId().equals(sendStatus.getEventId())) {
                    count ++;
                }
            }
        }
        return count;
    }

    /**
     * Only a count mismatch leads to further checks, and those refetch currentEvent. If the number
     * of running meets differs from the number of entries, an update is needed. With equal sizes,
     * the per-entry check decides.
     */
    private boolean isUpdateNeeded() {
        if(!isMatched()) {
            currentEvent = getDataHelper().getRunningMeets();
            if(currentEvent.size() == mSendStatusList.size()) {
                for (SendStatus sendStatus : mSendStatusList) {
                    if (!currentEvent.contains(sendStatus.getEventId())) {
                        return true;
                    }
                }
                return false;
            }else{
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards an error case and message to MainActivity when checkActivity passes.
     */
    private void sendErrorCode(int errorCase, String errorMessage) {
        if (checkActivity()) {
            ((MainActivity) getActivity()).sendStatusError(errorCase, errorMessage);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returns false for every message.
        return false;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the labels on each resume so that selection changes, such as those made by
        // checkAndPickAll in onCreateView, become visible.
        userListLayout();
        openKeyboard();
    }

    public void openKeyboard() {
        openKeyboardAction();
    }

    private void openKeyboardAction() {
        // Focus is requested first so the keyboard opens for the status editor. SHOW_FORCED keeps
        // the keyboard up until it is hidden explicitly.
        mStatusText.requestFocus();
        if (checkActivity()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mStatusText, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Send on the keyboard's send action or an unspecified action such as enter.
        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            //Clear focus
            Utils.hideSoftKeyboard(mStatusText);
            // The editor's text is read at send time, so whatever is typed when the action fires
            // is what gets sent.
            mSendStatus = mStatusText.getText().toString();
            sendStatus(false);
            handled = true;
        }

        return handled;
    }

    /**
     * Shows the update dialog, rebuilds the entries from the currentEvent that isUpdateNeeded just
     * refreshed, and redraws the labels. Nothing is sent, so the user has to send again.
     */
    private void updateAll(){
        getDefaultDialog().showSendStatusUpdateEventDialog();
        updateUserList();
        userListLayout();
    }

    /**
     * Unlike initData, this uses the user's name as stored, with no fallback to the phone number.
     * It then applies the select-all rule.
     */
    private void updateUserList(){
        //refresh userlist
        mSendStatusList.clear();
        for (MeetTable event : currentEvent) {
            UserTable user = getDataHelper().getUserByMeetId(event.getObjectId());
            if (user != null) {
                mSendStatusList.add(new SendStatus(user.getObjectId(), user.getName(), event.getObjectId(), user.isSelect()));
            }
        }
        checkAndPickAll();
    }

    /**
     * Acts only when there are entries and none is selected. It then selects and persists every
     * entry. If even one entry is already selected, nothing changes.
     */
    private void checkAndPickAll(){
        if(mSendStatusList.size() > 0) {
            if (countRecipients() == 0) {
                //pick all
                for (SendStatus sendStatus : mSendStatusList) {
                    sendStatus.setSelect(true);
                    setDatabaseSelectState(sendStatus.getEventId(), true);
                }
            }
        }
    }
}
