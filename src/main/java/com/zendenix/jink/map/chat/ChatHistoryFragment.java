/*
 * Shows one chat room's message history in an expandable list, with a send box, a popover menu
 * and, for one-to-one chats, meet actions and status. onCreateView looks up the room and, for a
 * single chat, the other user, wires the views, and hands the room id and user to
 * ChatHistoryPresenterImp. The presenter answers through the ChatHistoryViewInterface methods
 * (addNewMessages, addOldMessages, notifyNoMessageHistory, sendNewMessage), which feed
 * ChatHistoryExpandableListAdapter on the UI thread. Events from elsewhere in the app arrive
 * through handleMessage and refresh the title, meet header, direction button or chat-room-created
 * flags. The hosting MainActivity is told about closing, new interactions and keyboard changes,
 * and member or contact-picker child fragments stack on chat_history_container_layout.
 */
package com.zendenix.jink.map.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.dialog.DefaultDialogFragment;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.contact.SelectContactFragment;
import com.zendenix.jink.map.contact.SelectContactFragmentBuilder;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;
import com.hannesdorfmann.fragmentargs.annotation.Arg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Most fields below are filled in onCreateView; when it returns early for a missing room or
 * receiver, the views, adapter and listeners stay null.
 */
public class ChatHistoryFragment extends AbstractJinkFragment implements ChatHistoryViewInterface {
    //*********************************************
    // Static Variable
    //*********************************************
    private static final int MESSAGE_DISPLAY_TIME = 3000;
    //*********************************************
    // Instance Variable
    //*********************************************
    private View mParentView;
    @Arg String mChatroomId; // Chatroom id might be null
    private ChatRoomTable mChatroom = null; // It can be a single chat or group chat
    /**
     * Starts as true and is cleared only when the room reports another user's id, so any room
     * without one is handled as a group.
     */
    private boolean isGroup = true;
    /**
     * The meet with the receiver, reloaded by checkAndDisplayMeetState and read by the meet
     * buttons and OnActionClickListener; stays null for groups.
     */
    private MeetTable mCurrentMeet = null;
    /**
     * The other user in a single chat, replaced by fresh copies from DataHelper or from
     * ACTION_UPDATE_USER_DATA; null for groups.
     */
    private UserTable mReceiver = null;
    //********************************************
    // Presenter
    //********************************************
    private ChatHistoryPresenterImp mPresenter;
    //********************************************
    // UI Control
    //********************************************
    private boolean isPopoverMenuDisplaying = false; // Whether the popover menu is displayed
    private LinearLayout mPopoverMenuLayout = null;
    private TextView mFirstItemTextView = null;
    private TextView mSecondItemTextView = null;
    private TextView mThirdItemTextView = null;
    private ImageView mPopoverMenuDisplayImageView = null;
    private LinearLayout mMeetActionLayout = null;
    private Button mMeetAcceptButton = null;
    private Button mMeetDeclineButton = null;
    private TextView mUserTextView;
    private TextView mStatusTextView;

    /**
     * Set when onScroll starts an older-history load and cleared 300 ms after addOldMessages
     * repositions the list, so a list resting at its top does not fire one load per scroll
     * callback.
     */
    private boolean isCurrentlyLoading = false;
    /**
     * Last keyboard state seen by the global layout listener, so each open or close is acted on
     * once.
     */
    private boolean isKeyboardOpened = false;
    /**
     * Kept in a field so the exact instance added in onResume can be removed in onStop or on the
     * next resume.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = null;
    /**
     * Bottom margin of the root view, saved while the keyboard is open and put back when it
     * closes.
     */
    private int mLayoutMarginHolder = 0;
    //********************************************
    // List view and list adapter
    //********************************************
    private ChatHistoryExpandableListAdapter mChatHistoryListAdapter;
    private ExpandableListView mChatHistoryListView;
    private TextView mNewMessageNotifyTextView;
    //*********************************************
    // Send message
    //*********************************************
    private EditText mMessageEditText;
    private Button mSendButton;
    //*********************************************
    // Fragment
    //*********************************************
    private GroupChatMemberFragment mGroupChatMemberFragment = null;
    private SelectContactFragment mSelectContactFragment = null;
    //*********************************************
    // Backend
    //*********************************************
    private boolean isChatRoomCreated = false;
    private boolean isCreatingChatRoom = false;
    //*********************************************
    // Main Functions
    //*********************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated before any lookup, so there is always a view to return, even from the early
        // exits below.
        mParentView = inflater.inflate(R.layout.fragment_chat_history, container, false);
        // Get the chat room table
        mChatroom = getDataHelper().getChatroomById(mChatroomId);

        // An unknown room id returns the bare layout with no listeners, adapter or presenter
        // calls.
        if (mChatroom == null) {
            return mParentView;
        } else {
            // Check if this chat room has created (not just pending)
            isChatRoomCreated = mChatroom.isChatRoomCreated();
        }

        // A single chat has the id of the other user
        String receiverId = mChatroom.getOtherUserId();
        // Only a single chat reports an other-user id; a missing user record again returns the
        // unwired layout.
        if (receiverId != null) {
            isGroup = false;
            mReceiver = getDataHelper().getUserById(receiverId);
            if (mReceiver == null) {
                return mParentView;
            }
        }
        Utils.printLog("ChatHistoryFragment", "Chatroom ID = " + mChatroomId);
        // ListView
        mChatHistoryListView = (ExpandableListView) mParentView.findViewById(R.id.chat_history_listview);
        // New message notification
        mNewMessageNotifyTextView = (TextView) mParentView.findViewById(R.id.chat_history_new_message);
        mNewMessageNotifyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the new-message banner jumps to the newest row, which also hides the
                // banner.
                scrollMyListViewToBottom();
            }
        });
        // Meet layout
        mMeetActionLayout = (LinearLayout) mParentView.findViewById(R.id.chat_history_user_event_action_layout);
        mMeetAcceptButton = (Button) mParentView.findViewById(R.id.chat_history_user_event_accept_button);
        mMeetDeclineButton = (Button) mParentView.findViewById(R.id.chat_history_user_event_decline_button);
        // Menu layout
        mPopoverMenuLayout = (LinearLayout) mParentView.findViewById(R.id.chat_history_user_popover_menu_layout);
        mFirstItemTextView = (TextView) mParentView.findViewById(R.id.chat_history_user_popover_first_item_textview);
        mSecondItemTextView = (TextView) mParentView.findViewById(R.id.chat_history_user_popover_second_item_textview);
        mThirdItemTextView = (TextView) mParentView.findViewById(R.id.chat_history_user_popover_third_item_textview);
        mPopoverMenuDisplayImageView = (ImageView) mParentView.findViewById(R.id.chat_history_action_imageview);
        mUserTextView = (TextView) mParentView.findViewById(R.id.chat_history_username_textview);
        // The whole name and status header acts as the toggle for the popover menu.
        mParentView.findViewById(R.id.chat_history_user_status_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePopoverMenuVisualibility();
            }
        });
        // Send message box
        mMessageEditText = (EditText) mParentView.findViewById(R.id.chat_editText);
        // The watcher reads mSendButton, which is assigned a few lines below; it only runs on
        // later edits, by which time the field is set.
        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (checkActivity()) {
                    String message = editable.toString();
                    // Only plain spaces are stripped, so "  " counts as empty and shows the hey
                    // label, while "a b" becomes "ab" and shows the send label.
                    message = message.replaceAll(" ", "");
                    if (message.length() > 0) {
                        mSendButton.setText(R.string.send);
                    } else {
                        mSendButton.setText(R.string.hey);
                    }
                }
            }
        });
        // Send button
        mSendButton = (Button) mParentView.findViewById(R.id.chat_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending room is created on the backend on the first send. isCreatingChatRoom
                // stops a second request until the chat-room-created message (ON_CHAT_ROOM_CREATED)
                // sets isChatRoomCreated and clears the flag. The message below is still handed to
                // the presenter right away.
                if (!isChatRoomCreated && !isCreatingChatRoom) {
                    // The create request carries only the receiver's phone number.
                    ArrayList<String> phoneNumbers = new ArrayList<>();
                    phoneNumbers.add(mReceiver.getPhone());
                    getDataHelper().backendAddNewChat(null, phoneNumbers, 0);
                    isCreatingChatRoom = true;
                }
                // Same emptiness rule as the watcher: a blank or spaces-only box sends the hey
                // string with the flag true; otherwise the text is re-read unstripped, so inner
                // spaces survive.
                String message = mMessageEditText.getText().toString().replaceAll(" ", "");
                if (message.length() == 0) {
                    // Normal hey
                    mPresenter.sendingMessage(getString(R.string.hey), true);
                } else {
                    message = mMessageEditText.getText().toString();
                    mPresenter.sendingMessage(message, false);
                }
                // Clearing the box fires the watcher, which switches the button back to the hey
                // label.
                mMessageEditText.setText("");
                // The button stays disabled for one second after each tap, so quick repeated taps
                // cannot send several messages.
                mSendButton.setEnabled(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSendButton.setEnabled(true);
                    }
                }, 1000);
            }
        });
        // List adapter
        mChatHistoryListAdapter = new ChatHistoryExpandableListAdapter(getActivity(), mChatroomId);
        // The adapter only gets the context and room id here; messages reach it later through the
        // presenter callbacks.
        mChatHistoryListView.setAdapter(mChatHistoryListAdapter);
        // List View
        mChatHistoryListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops ancestor views from taking over the gesture, and any touch on the list
                // also dismisses the keyboard; returning false lets the list scroll normally.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                Utils.hideSoftKeyboard(mMessageEditText);
                mMessageEditText.clearFocus();
                return false;
            }
        });
        // OnScrollListener
        mChatHistoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Older history is requested only when the top row is showing and the list already
                // holds at least Const.LOAD_MESSAGE_HISTORY_COUNT rows, so a short room never asks
                // for more.
                if (firstVisibleItem == 0
                        && totalItemCount > 0
                        && totalItemCount >= Const.LOAD_MESSAGE_HISTORY_COUNT
                        && !isCurrentlyLoading) {
                    // Marked before the call so the next scroll callback cannot issue a second
                    // request for the same page.
                    isCurrentlyLoading = true;
                    Utils.printLog("Scrolling", "loading more messages");
                    mPresenter.loadOldMessages();
                }
                // When the last visible row is the last row, every new message is on screen, so
                // the unread banner is hidden.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    mNewMessageNotifyTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
        mStatusTextView = (TextView) mParentView.findViewById(R.id.chat_history_status_textview);


        // Groups get the title and group menu; single chats also get the meet header and the
        // direction button.
        if (isGroup)
            setupGroupChatView();
        else {
            setupSingleChatView();
            checkAndDisplayMeetState();
            checkToToggleDirectionButton();
        }
        // Before loading the previous messages, make sure we already have a chat room id
        if (mChatroomId == null) {
            // Without a room id, sending stays disabled and no history is loaded.
            mSendButton.setEnabled(false);
        } else {
            mSendButton.setEnabled(true);
            // The room id and user are handed to the presenter before loadInitialMessages runs.
            mPresenter.setChatRoomId(mChatroomId);
            mPresenter.setUser(mReceiver);
            mPresenter.loadInitialMessages();
        }
        // Normal transcript mode scrolls to new rows only when the bottom is already in view,
        // which matches the banner rule in checkAndDisplayNewMessage.
        mChatHistoryListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        return mParentView;
    }
    //*********************************************
    // UI
    //*********************************************
    private void togglePopoverMenuVisualibility() {
        // Hiding plays slide_up and only sets GONE and resets the arrow when the animation ends;
        // showing sets VISIBLE first so the slide-down is drawn.
        if (isPopoverMenuDisplaying) {
            Animation toup = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
            toup.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPopoverMenuDisplayImageView.setRotation(0);
                    mPopoverMenuLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mPopoverMenuLayout.startAnimation(toup);
        } else {
            mPopoverMenuLayout.setVisibility(View.VISIBLE);
            Animation todown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
            todown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPopoverMenuDisplayImageView.setRotation(180);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mPopoverMenuLayout.startAnimation(todown);
        }
        // The flag flips at once rather than at animation end, so a second tap during an animation
        // runs the opposite branch.
        isPopoverMenuDisplaying = !isPopoverMenuDisplaying;
    }
    /**
     * The group header shows the room name and member count with no status line; the menu offers
     * members, mute and leave.
     */
    private void setupGroupChatView() {
        // User message without status, always display name on the center
        setupTitleText();
        toggleStatusVisibility(false);
        // Setup  pop over menu layout
        mFirstItemTextView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_people), null, null);
        mFirstItemTextView.setText(getString(R.string.people));
        mFirstItemTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded by the field so repeated taps do not stack member lists;
                // closeGroupChatMemberFragment clears it.
                if (mGroupChatMemberFragment == null) {
                    mGroupChatMemberFragment = new GroupChatMemberFragmentBuilder(mChatroomId).build();
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.chat_history_container_layout, mGroupChatMemberFragment, "FRAGMENT_GROUP_MEMBER")
                            .addToBackStack("FRAGMENT_GROUP_MEMBER")
                            .commit();
                }
            }
        });
        // The second item's icon and label come from the room's current notification setting.
        checkToToggleNotificationButton();
        mSecondItemTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current setting to the backend; the local flag and the button change
                // only when onNotificationChange is called.
                getDataHelper().backendMuteChatRoom(mChatroom.getId(), mChatroom.isNotificationEnabled());
            }
        });
        mThirdItemTextView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_leavegroup), null, null);
        mThirdItemTextView.setText(getString(R.string.leave_group));
        mThirdItemTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefaultDialogFragment leaveGroupDialogFragment = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_CONFIRM_WITH_ICON);
                leaveGroupDialogFragment.setText(getString(R.string.chat_history_leave_group_title))
                        .setDescription(getString(R.string.chat_history_leave_group_description))
                        .setPositiveButtonText(getString(R.string.chat_history_leave_group_yes))
                        .setNegativeButtonText(getString(R.string.chat_history_leave_group_no))
                        .setOnPositiveClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The progress dialog is shown before the backend leave request;
                                // nothing in this class dismisses it.
                                Utils.showProgressDialog();
                                getDataHelper().backendLeaveChat(mChatroomId);
                            }
                        });
                leaveGroupDialogFragment.show(getChildFragmentManager(), "LeaveGroupFragment");
            }
        });
    }
    /**
     * Single-chat menu: the first item is the meet action, the second dials the receiver, the
     * third opens directions.
     */
    private void setupSingleChatView() {
        // User message with status, always display username on the top, status will be toggled later
        mUserTextView.setText(mReceiver.getName());
        // Listen to the click of jink and end
        mFirstItemTextView.setOnClickListener(new OnActionClickListener());
        mSecondItemTextView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_call), null, null);
        mSecondItemTextView.setText(getString(R.string.call));
        mSecondItemTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call; a device with no dialer logs the error instead of throwing.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mReceiver.getPhone())));
                } catch (ActivityNotFoundException e){
                    e.printStackTrace();
                    Crashlytics.log("Intent.ACTION_DIAL is ActivityNotFoundException");
                }
            }
        });
        mThirdItemTextView.setOnClickListener(new OnDirectionClickListener());
        checkToToggleDirectionButton();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Drop any listener left from an earlier resume so only one instance is ever attached.
        if (mOnGlobalLayoutListener != null) {
            mParentView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        }
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                mParentView.getWindowVisibleDisplayFrame(r);
                // The visible frame shrinks when the soft keyboard is up; a gap above 100 px
                // counts as open. A 1920 px root with a 1200 px frame gives 720, open; a 60 px gap
                // from system bars stays closed.
                int heightDiff = mParentView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) {
                    // Acting only on a change keeps the saved margin from being overwritten with 0
                    // by later layouts while the keyboard stays open.
                    if (!isKeyboardOpened) {
                        isKeyboardOpened = true;
                        // The casts below need the host to be MainActivity and the root's layout
                        // params to be FrameLayout ones.
                        if (checkActivity()) {
                            ((MainActivity) getActivity()).notifyMapHideRecentDrawer();
                            // remove the bottom margin while the keyboard is open, and keep a holder to restore it
                            FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) mParentView.getLayoutParams();
                            mLayoutMarginHolder = parms.bottomMargin;
                            parms.bottomMargin = 0;
                            mParentView.setLayoutParams(parms);
                        }
                    }
                } else {
                    if (isKeyboardOpened) {
                        isKeyboardOpened = false;
                        if (checkActivity()) {
                            ((MainActivity) getActivity()).notifyMapShowRecentDrawer();
                            // return the layout back to where it was
                            FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) mParentView.getLayoutParams();
                            parms.bottomMargin = mLayoutMarginHolder;
                            mParentView.setLayoutParams(parms);
                        }
                    }
                }
            }
        };
        // Listen for layout changes to detect the keyboard
        mParentView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }
    @Override
    public void onStop() {
        super.onStop();
        // Remove the layout listener
        if (mOnGlobalLayoutListener != null) {
            // The field is not cleared here, so the next onResume removes this instance again
            // before adding a new one.
            mParentView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        }
    }
    /**
     * Open contact fragment, wait for user to add
     */
    public void openContactFragment() {
        // Only one contact picker at a time; the field is reset in closeContactFragment.
        if (mSelectContactFragment == null) {
            // We are inviting users to the chat room
            mSelectContactFragment = new SelectContactFragmentBuilder(4).build();
            // The picker receives the room's active and pending users along with the room id.
            mSelectContactFragment.setChatroomInviteData(mChatroomId, mChatroom.getActiveUsers(), mChatroom.getPendingUsers());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.chat_history_container_layout, mSelectContactFragment, "FRAGMENT_ALL_CONTACT")
                    .addToBackStack("FRAGMENT_ALL_CONTACT").commit();
        }
    }
    /**
     * Close the contact fragment
     */
    public void closeContactFragment() {
        if (mSelectContactFragment != null) {
            // Pops the top child back stack entry, which is the picker when it was the last
            // fragment added.
            getChildFragmentManager().popBackStack();
            mSelectContactFragment = null;
        }
    }
    /**
     * Close the group chat member fragment
     */
    public void closeGroupChatMemberFragment() {
        if (mGroupChatMemberFragment != null) {
            getChildFragmentManager().popBackStack();
            mGroupChatMemberFragment = null;
        }
    }
    /**
     * Closes the innermost open layer first: contact picker, member list, popover, and only then
     * the chat itself; returns true whenever a layer was closed.
     */
    public boolean onBackPressed() {
        if (mSelectContactFragment != null) {
            closeContactFragment();
        } else if (mGroupChatMemberFragment != null) {
            closeGroupChatMemberFragment();
        } else if (isPopoverMenuDisplaying) {
            togglePopoverMenuVisualibility();
        } else {
            if (mMessageEditText != null) {
                Utils.hideSoftKeyboard(mMessageEditText);
            }
            if (checkActivity())
                ((MainActivity) getActivity()).notifyChatHistoryClose(mChatroomId, false);
            return false; // We return false if we did not handle the back button event
        }
        return true; // We handled the back button event
    }
    /**
     * Closes the chat the same way as the final back-press branch, without looking at child
     * fragments or the popover.
     */
    public void forceClose() {
        if (mMessageEditText != null) {
            Utils.hideSoftKeyboard(mMessageEditText);
        }
        if (checkActivity())
            ((MainActivity) getActivity()).notifyChatHistoryClose(mChatroomId, false);
    }
    //*********************************************
    // Presenter (Main Logic Layer)
    //*********************************************
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created on attach, so the presenter exists before onCreateView uses it.
        mPresenter = new ChatHistoryPresenterImp(this);
    }
    /**
     * Events posted from elsewhere in the app; the room- and user-specific cases act only when the
     * id matches, and every case returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Const.ACTION_UPDATE_USER_DATA: // user data received
                UserTable newMessageUser = (UserTable) msg.obj;
                // Groups have no receiver, so user updates are ignored there; otherwise only a
                // matching user replaces the receiver and its shown name.
                if (mReceiver != null){
                    if (newMessageUser.getObjectId().equals(mReceiver.getObjectId())) {
                        mReceiver = newMessageUser;
                        mUserTextView.setText(mReceiver.getName());
                    }
                }
                break;
            case Const.ACTION_NOTIFY_MEET_STATE_CHANGED: // meet state changed
                Utils.printLog("MeetMessage","ACTION_NOTIFY_MEET_STATE_CHANGED");
                // Meet changes add messages, so new ones are loaded before the single-chat header
                // is redrawn.
                mPresenter.loadNewMessages();
                if (!isGroup) {
                    checkAndDisplayMeetState();
                }
                break;
            case Const.ON_EVENT_DATA_LOADED: // reload messages
                if (mChatHistoryListAdapter != null) {
                    mChatHistoryListAdapter.notifyDataSetChanged();
                }
                break;
            case Const.ACTION_MESSAGE_SEND_RETURN: // message changed
                // obj is an Object array holding the room id and then the returned MessageTable,
                // which the adapter puts in place of the sent message.
                Object [] result = (Object[]) msg.obj;
                String changedChatroomId = (String)result[0];
                MessageTable returnMessage = (MessageTable) result[1];
                if(changedChatroomId.equals(mChatroomId)){
                    mChatHistoryListAdapter.performMessageChange(returnMessage);
                    mChatHistoryListAdapter.notifyDataSetChanged();
                }
                break;
            case Const.ON_CHAT_ROOM_USER_CHANGED: // chat room data updated
                // obj's first element is the room id; the room is reloaded so a group title shows
                // the new name and user count.
                Object [] data = (Object[]) msg.obj;
                String chatroomId = (String) data[0];
                if(chatroomId.equals(mChatroomId)){
                    mChatroom = Utils.getDataHelper().getChatroomById(mChatroomId);
                    if(isGroup){
                        setupTitleText();
                    }
                }
                break;
            case Const.ON_CHAT_ROOM_CREATED: // chat room created
                // A null room id never matches, so nothing changes then.
                if (mChatroomId != null && mChatroomId.equals(msg.obj)) {
                    isChatRoomCreated = true;
                    isCreatingChatRoom = false;
                }
                break;
            case Const.ON_MAP_CLUSTER_COMPLETE: // user display on map changed
                // Map clustering changes which users are shown, so the direction button is checked
                // again.
                if (!isGroup){
                    checkToToggleDirectionButton();
                }
                break;
            default:
                break;
        }
        return false;
    }
    private void setupTitleText(){
        // The title is the name plus the count, for example "Friends (4)".
        if (mUserTextView!=null){
            mUserTextView.setText(mChatroom.getName() + " " +
                    "(" + mChatroom.getUserCount() + ")");
        }
    }
    /**
     * Reloads the receiver so its meet id is current, then chooses menu item, action buttons and
     * status text from that meet's state.
     */
    private void checkAndDisplayMeetState() {
        DataHelper dataHelper = Utils.getDataHelper();
        // Check if this user has meetId
        mReceiver = dataHelper.getUserById(mReceiver.getObjectId());
        mCurrentMeet = dataHelper.getMeetById(mReceiver.getMeetId());
        // Without a meet the header looks like a finished one: Meet in the menu, no action
        // buttons, no status line.
        if (mCurrentMeet != null) {
            // Meet exists; a paused meet that is still running can be resumed
            if (mCurrentMeet.isPaused() && mCurrentMeet.getState().isRunning()) {
                // Display Resume and End button
                mMeetActionLayout.setVisibility(View.VISIBLE);
                mMeetAcceptButton.setText(getString(R.string.meet_action_resume));
                mMeetDeclineButton.setText(R.string.end_meet);
                toggleStatusVisibility(true);
                mStatusTextView.setText(getString(R.string.meet_status_paused));
                mStatusTextView.setTextColor(getResources().getColor(R.color.chat_history_inactive));
                mMeetAcceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPresenter.resumeJink(mCurrentMeet);
                    }
                });
                mMeetDeclineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteMeet();
                    }
                });
            } else {
                // Normal state
                switch (mCurrentMeet.getState()) {
                    case PENDING:
                        // The receiver being host means they invited the current user, so accept
                        // and decline show; otherwise the current user sent the invite and the
                        // first menu item becomes End.
                        if (mCurrentMeet.getHost().equals(mReceiver.getObjectId())) {
                            // User received a jink from friend, he/she can accept or end
                            mMeetActionLayout.setVisibility(View.VISIBLE);
                            mMeetAcceptButton.setText(getString(R.string.meet_action_accept));
                            mMeetDeclineButton.setText(getString(R.string.meet_action_decline));
                            mMeetAcceptButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mPresenter.acceptJink(mCurrentMeet.getObjectId(), true);
                                }
                            });
                            mMeetDeclineButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mPresenter.acceptJink(mCurrentMeet.getObjectId(), false);
                                }
                            });
                            toggleStatusVisibility(true);
                        } else {
                            displayMeetActionButton(false);
                            mMeetActionLayout.setVisibility(View.GONE);
                            toggleStatusVisibility(true);
                        }
                        // Both pending branches share the pending status text and colour.
                        mStatusTextView.setText(R.string.meet_status_pending);
                        mStatusTextView.setTextColor(getResources().getColor(R.color.chat_history_pending));
                        break;
                    case DELETED:
                    case DECLINED:
                    case FINISHED:
                    case EXPIRE:
                    case PENDING_EXPIRE:
                        // Ended meets hide the status line and actions and offer a new meet from
                        // the menu.
                        displayMeetActionButton(true);
                        checkToToggleDirectionButton();
                        mMeetActionLayout.setVisibility(View.GONE);
                        toggleStatusVisibility(false);
                        break;
                    case INITIATING:
                    case ACTIVE:
                    case START:
                    case MEET:
                        // Running meets show End in the menu and the active status, which
                        // checkInactive may replace with an inactive time.
                        displayMeetActionButton(false);
                        mMeetActionLayout.setVisibility(View.GONE);
                        toggleStatusVisibility(true);
                        mStatusTextView.setText(R.string.meet_status_active);
                        mStatusTextView.setTextColor(getResources().getColor(R.color.chat_history_active));
                        checkInactive();
                        break;
                    // Other states, UNKNOWN among them, leave the header as it was.
                    default:
                        break;
                }
            }
        } else {
            // No meet with this user
            displayMeetActionButton(true);
            checkToToggleDirectionButton();
            mMeetActionLayout.setVisibility(View.GONE);
            toggleStatusVisibility(false);
        }
    }
    /**
     * true shows the start-meet icon and label, false the end-meet ones.
     */
    private void displayMeetActionButton(boolean isMeet) {
        if (isMeet) {
            mFirstItemTextView.setCompoundDrawablesWithIntrinsicBounds(null, getActivity().getResources().getDrawable(R.drawable.btn_meet), null, null);
            mFirstItemTextView.setText(getString(R.string.meet));
        } else {
            mFirstItemTextView.setCompoundDrawablesWithIntrinsicBounds(null, getActivity().getResources().getDrawable(R.drawable.btn_end), null, null);
            mFirstItemTextView.setText(getString(R.string.end_meet));
        }
    }
    private void toggleStatusVisibility(boolean isDisplay) {
        if (isDisplay) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mUserTextView.getLayoutParams();
            // With a status line the name sits at the bottom with a 4 px top margin so both fit;
            // without one it is centred with no margin.
            layoutParams.topMargin = 4;
            mUserTextView.setLayoutParams(layoutParams);
            mUserTextView.setGravity(Gravity.BOTTOM);
            mStatusTextView.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mUserTextView.getLayoutParams();
            layoutParams.topMargin = 0;
            mUserTextView.setLayoutParams(layoutParams);
            mUserTextView.setGravity(Gravity.CENTER_VERTICAL);
            mStatusTextView.setVisibility(View.GONE);
        }
    }
    private void checkToToggleDirectionButton(){
        if(checkActivity()){
            // Directions are enabled only while MainActivity reports the receiver on the map;
            // otherwise the item is greyed out and disabled.
            if (((MainActivity)getActivity()).checkIsUserDisplayOnMap(mReceiver.getObjectId())){
                mThirdItemTextView.setCompoundDrawablesWithIntrinsicBounds(null, getActivity().getResources().getDrawable(R.drawable.btn_directions), null, null);
                mThirdItemTextView.setEnabled(true);
                mThirdItemTextView.setTextColor(getResources().getColor(R.color.chat_history_popover_text));
            }else{
                mThirdItemTextView.setCompoundDrawablesWithIntrinsicBounds(null, getActivity().getResources().getDrawable(R.drawable.btn_directions_disable), null, null);
                mThirdItemTextView.setEnabled(false);
                mThirdItemTextView.setTextColor(getResources().getColor(R.color.chat_history_popover_text_disable));
            }
        }
    }
    private void checkInactive() {
        // A meet in a running state may still report itself inactive; then the status shows the
        // inactive label and the receiver's last location time.
        if (!mCurrentMeet.isActive()) {
            mStatusTextView.setText(getString(R.string.meet_status_inactive) + " " + getInactiveTime());
            mStatusTextView.setTextColor(getResources().getColor(R.color.chat_history_inactive));
        }
    }
    private String getInactiveTime() {
        // Reads the receiver's location update time fresh from DataHelper; the Date constructor
        // takes milliseconds.
        Date eventUpdateTime = new Date(Utils.getDataHelper().getUserById(mReceiver.getObjectId()).getLocationUpdateTime());
        SimpleDateFormat simpleDateFormat;
        // Follows the device's 12 or 24 hour setting, for example 14:05 or 2:05 PM.
        if (Utils.isDefault24HourFormat(getActivity())) {
            simpleDateFormat = new SimpleDateFormat("HH:mm");
        } else {
            simpleDateFormat = new SimpleDateFormat("h:mm aa");
        }
        return simpleDateFormat.format(eventUpdateTime);
    }
    /**
     * Load new messages through the presenter
     */
    public void loadNewMessages() {
        mPresenter.loadNewMessages();
    }
    //*********************************************
    // Send new message
    //*********************************************
    @Override
    public void sendNewMessage(MessageTable message) {
        // Adds the outgoing message locally, tells MainActivity about activity in this room, then
        // scrolls to the end.
        addNewMessage(message);
        if(checkActivity()){
            // Notify back the event view item
            ((MainActivity) getActivity()).receieveNewInteraction(mChatroom.getId());
        }
        scrollMyListViewToBottom();
    }
    @Override
    public void receiveNewMessage(MessageTable message) {
        // Messages whose receiver is not this room's id are dropped.
        if (message.getReceiver().equals(mChatroomId)) {
            addNewMessage(message);
            // System messages join the list but raise no banner, no direction re-check and no
            // badge update.
            if (message.getType() != MessageType.SYSTEM) {
                // Only non-system messages notify the user
                checkAndDisplayNewMessage(message.getContent());
                if (!isGroup){
                    checkToToggleDirectionButton();
                }
                updateUserBadge(message.getSender(),mChatroomId);
            }
        }
    }
    //*********************************************
    // Notification
    //*********************************************
    public void onNotificationChange(boolean isEnabled) {
        // Perform change on local model
        mChatroom.setNotificationEnabled(isEnabled);
        // The local room flag is updated first so the mute button redraws to match it.
        checkToToggleNotificationButton();
    }
    private void checkToToggleNotificationButton() {
        if (mChatroom.isNotificationEnabled()) {
            mSecondItemTextView.setCompoundDrawablesWithIntrinsicBounds(null, getActivity().getResources().getDrawable(R.drawable.btn_mute), null, null);
            mSecondItemTextView.setText(getString(R.string.mute));
        } else {
            mSecondItemTextView.setCompoundDrawablesWithIntrinsicBounds(null, getActivity().getResources().getDrawable(R.drawable.btn_unmute), null, null);
            mSecondItemTextView.setText(getString(R.string.unmute));
        }
    }
    @Override
    public void addNewMessages(final List<MessageTable> newMessages) {
        if (checkActivity()) {
            // The list and views are touched only on the UI thread, whatever thread the presenter
            // calls from.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No child rows yet means this is the first batch; only then is the list
                    // forced to the bottom, so later batches do not yank a reader who scrolled up.
                    boolean isInitiate = false;
                    if (mParentView != null) {
                        mParentView.findViewById(R.id.chat_history_empty_layout).setVisibility(View.GONE);
                        mParentView.findViewById(R.id.chat_history_layout).setVisibility(View.VISIBLE);
                    }
                    // Check that is this the first loading?
                    if (mChatHistoryListView.getChildCount() == 0)
                        isInitiate = true;
                    mChatHistoryListAdapter.addNewMessageList(newMessages);
                    mChatHistoryListAdapter.notifyDataSetChanged();
                    expandAllGroup();
                    // Scroll to bottom
                    if (isInitiate)
                        scrollMyListViewToBottom();
                    // Clear badge for this chat room
                    if (mReceiver!=null){
                        // Clears the room's badge, passing the receiver id for a single chat and
                        // null for a group.
                        updateUserBadge(mReceiver.getObjectId(), mChatroomId);
                    }else{
                        updateUserBadge(null, mChatroomId);
                    }
                }
            });
        }
    }
    private void checkAndDisplayNewMessage(String message) {
        // The banner shows when the reader is more than one row from the end: with 50 rows, last
        // visible 47 is below 48 so the banner shows; at 48 or 49 the list scrolls instead.
        if (mChatHistoryListView.getLastVisiblePosition() < mChatHistoryListView.getAdapter().getCount() - 2) {
            mNewMessageNotifyTextView.setText(message);
            mNewMessageNotifyTextView.setVisibility(View.VISIBLE);
        } else {
            // Scroll to the bottom
            scrollMyListViewToBottom();
        }
    }
    private void expandAllGroup() {
        int groupCount = mChatHistoryListAdapter.getGroupCount();
        for (int groupPosition = 0; groupPosition < groupCount; groupPosition++) {
            mChatHistoryListView.expandGroup(groupPosition);
            // Consuming group clicks keeps groups from collapsing; the listener is set only when
            // there is at least one group.
            mChatHistoryListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                    return true;
                }
            });
        }
    }
    @Override
    public void addOldMessages(final List<MessageTable> historyMessage) {
        if (checkActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Older messages are inserted at the top of the adapter.
                    mChatHistoryListAdapter.addOldMessageList(historyMessage);
                    notifyDataSetChanged(historyMessage.size());
                }
            });
        }
    }
    private void notifyDataSetChanged(int size) {
        mChatHistoryListAdapter.notifyDataSetChanged();
        expandAllGroup();
        // After n rows are prepended the old top row sits about n lower, so selecting n + 1 (21
        // after 20 rows) keeps the reader near their place instead of at row 0.
        mChatHistoryListView.setSelectionFromTop(size + 1, 0);
        // isCurrentlyLoading stays set for 300 ms after the reposition, then onScroll may request
        // the next page.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isCurrentlyLoading = false;
            }
        }, 300);
    }
    @Override
    public void notifyNoMessageHistory() {
        if (checkActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mParentView != null && checkActivity()) {
                        // The room name for groups or the receiver's name otherwise is inserted
                        // into the chat_history_empty format string.
                        String title = "";
                        if (isGroup)
                            title = mChatroom.getName();
                        else
                            title = mReceiver.getName();
                        mParentView.findViewById(R.id.chat_history_empty_layout).setVisibility(View.VISIBLE);
                        ((TextView) mParentView.findViewById(R.id.chat_history_empty_textview)).setText(String.format(getString(R.string.chat_history_empty), title));
                        mParentView.findViewById(R.id.chat_history_layout).setVisibility(View.GONE);
                    }
                }
            });
        }
    }
    private void addNewMessage(MessageTable newMessage) {
        // Add the message the list before adding into the list adapter
        mPresenter.addMessage(newMessage);
        // Any incoming or outgoing message replaces the empty placeholder with the list.
        getView().findViewById(R.id.chat_history_empty_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.chat_history_layout).setVisibility(View.VISIBLE);
        mChatHistoryListAdapter.addNewMessage(newMessage);
        mChatHistoryListAdapter.notifyDataSetChanged();
        expandAllGroup();
    }
    private void scrollMyListViewToBottom() {
        // Posted so it runs after the layout pass from notifyDataSetChanged and sees the new row
        // count; the banner is hidden right away.
        mChatHistoryListView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                Utils.printLog("scrollMyListViewToBottom", "scrolling to " + mChatHistoryListView.getCount() + " total size is" + mChatHistoryListAdapter.getChildrenCount(0));
                mChatHistoryListView.setSelection(mChatHistoryListView.getCount());
            }
        });
        mNewMessageNotifyTextView.setVisibility(View.INVISIBLE);
    }
    private void deleteMeet() {
        // Deletion goes through MainActivity using the current meet's id, so mCurrentMeet must be
        // set.
        if (checkActivity())
            ((MainActivity) getActivity()).delEvent(mCurrentMeet.getObjectId());
    }
    /**
     * Lets the host tell which room is open; null when the fragment was opened without one.
     */
    public String getCurrentDisplayChatroomId() {
        return mChatroomId;
    }
    /**
     * ************************************************
     * View toggler
     * ************************************************
     */
    private class OnActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Menu action for single chats, chosen from the same meet state that
            // checkAndDisplayMeetState shows; with no meet at all a new one is sent.
            if (mCurrentMeet != null) {
                // A paused meet that is still running is resumed and the header is redrawn at
                // once.
                if (mCurrentMeet.isPaused() && mCurrentMeet.getState().isRunning()) {
                    mPresenter.resumeJink(mCurrentMeet);
                    checkAndDisplayMeetState();
                } else {
                    switch (mCurrentMeet.getState()) {
                        case DELETED:
                        case DECLINED:
                        case FINISHED:
                        case EXPIRE:
                        case PENDING_EXPIRE:
                        // Ended or unknown meets start a new one.
                        case UNKNOWN:
                            mPresenter.sendJink();
                            break;
                        case PENDING:
                            // Only the sender of a pending invite can end it here; the invited
                            // side uses the accept and decline buttons.
                            if (!mCurrentMeet.getHost().equals(mReceiver.getObjectId())) {
                                // You jinked someone, when you press this, we are ending it
                                deleteMeet();
                            }
                            break;
                        case INITIATING:
                        case ACTIVE:
                            deleteMeet();
                            break;
                        case START:
                        case MEET:
                            deleteMeet();
                            break;
                    }
                }
            } else {
                // No meet with this user yet, so a new one is sent.
                mPresenter.sendJink();
            }
        }
    }
    private class OnDirectionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mReceiver != null) {
                // The location string is "latitude,longitude"; "51.5,-0.12" gives
                // geo:51.5,-0.12?q=51.5,-0.12(Name), a point labelled with the receiver's name.
                String [] locationArray = mReceiver.getLocation().split(",");
                String longitude = locationArray[1];
                String latitude = locationArray[0];
                try {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + mReceiver.getName() + ")")));
                } catch (ActivityNotFoundException e){
                    // A device with no app for the geo intent logs the error instead of throwing.
                    Crashlytics.log("Intent.ACTION_VIEW is ActivityNotFoundException");
                    e.printStackTrace();
                }
            }
        }
    }
}
