/*
 * Shows the device's contacts in an expandable, searchable list and lets the user pick one or
 * several of them, with the whole flow set by the integer action code injected as a fragment
 * argument. onCreateView wires the search box, return button and action button for that code, and
 * onActivityCreated starts a background contact load. handleMessage takes the loaded groups,
 * builds a fresh AllContactAdapter, seeds it from the ids and preselection maps stored earlier by
 * the set...Data methods, and attaches the list listeners. Each child click changes the adapter's
 * selection and then refreshes the title, the selected-names strip and the action button. The
 * setters only take effect if they run before a load completes, because their fields are read only
 * when the adapter is built.
 */
package com.zendenix.jink.map.contact;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.map.chat.ChatHistoryFragment;
import com.zendenix.jink.map.event.EventDetailFragment;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;
import com.hannesdorfmann.fragmentargs.annotation.Arg;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the editor-action listener so the search box's keyboard action key can be handled by
 * onEditorAction.
 */
public class SelectContactFragment extends AbstractJinkFragment
        implements TextView.OnEditorActionListener {

    /**
     * Host activities must implement this, because onAttach casts the activity to it; action code
     * 2 passes the adapter's selection map through it.
     */
    public interface OnEventSelectContactListener {
        void onEventContactSelected(HashMap<String, String> selectedUserList);
    }

    private static final int MAXMIMUM_SELECTION_LIMIT = 25;

    // 0 meet, 1 chat, 2 create event, 3 add to event, 4 invite to chat, 5 edit event
    @Arg
    int mActionCode;
    /**
     * Sent as the target id by the invite buttons for codes 3 and 4.
     */
    private String mDataId = null;                          // For event id/chatroom id
    /**
     * These id strings are passed to the adapter unchanged when the list is built; this class
     * never parses them.
     */
    private String mActiveUserIds = null;
    private String mPendingUserIds = null;
    private String mDeclineUserIds = null;
    private String mHostId;
    /**
     * Phone-to-name entries to preselect, applied to the adapter only for codes 2 and 5; the
     * setters replace this reference with the caller's map.
     */
    private HashMap<String, String> mSelectedPhoneNameMap = new HashMap<>();
    /**
     * Set to false only for code 0; child clicks then use addSingleSelectedUser instead of
     * addSelectedUser.
     */
    private boolean mCanMultiSelect = true;

    // View
    private EditText mContactSearchEditText = null;
    /**
     * Shown when a filter pass returns no rows and hidden again as soon as one does.
     */
    private View mContactNoResultView = null;
    /**
     * Stays null until the first load completes, which is why the title, hint and text watcher
     * check it before use.
     */
    private AllContactAdapter mAllContactAdapter = null;
    private ExpandableListView mContactListView = null;
    /**
     * Inflated again on every load; the old one is removed from the list first so footers do not
     * pile up.
     */
    private View mListFooterView = null;
    private Button mSendActionButton = null;
    private TextView mDisplaySelectedUserTextView = null;
    private TextView mTitleTextView = null;
    private TextView mActionHintTextView = null;
    /**
     * Wraps the selected-names text and is scrolled to its right end after each change so the
     * newest name stays visible.
     */
    private HorizontalScrollView mDisplayNameScrollView = null;

    // Call back
    private OnEventSelectContactListener mEventSelectedCallback = null;

    /**
     * Attaching to an activity that does not implement OnEventSelectContactListener fails at once
     * with a ClassCastException whose message includes the activity's toString.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mEventSelectedCallback = (OnEventSelectContactListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPlaceSelectedListener");
        }
    }

    /**
     * Everything that depends on the action code is set up here, before any list click can happen,
     * so mCanMultiSelect is fixed before the first selection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_contact_invite, container, false);
        // Code 0 allows only one contact.
        if (mActionCode == 0) {
            mCanMultiSelect = false;
        }

        // Codes 0 and 1 have no return button; for the other codes the fragment that opened this
        // screen closes it.
        if (mActionCode == 1 || mActionCode == 0) {
            rootView.findViewById(R.id.invite_contact_all_return_button).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.invite_contact_all_return_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden before closing so it does not stay open over the
                    // screen underneath.
                    Utils.hideSoftKeyboard(mContactSearchEditText);
                    // Codes 3 and 5 are closed through the event detail fragment and code 4
                    // through the chat history fragment; code 2 simply pops the back stack.
                    if (mActionCode == 3 || mActionCode == 5) {
                        ((EventDetailFragment) Navigator.fragment().find("FRAGMENT_EVENT_DETAIL")).closeSelectContactFragment();
                    } else if (mActionCode == 4) {
                        ((ChatHistoryFragment) Navigator.fragment().find("FRAGMENT_CHAT_HISTORY")).closeContactFragment();
                    } else {
                        Navigator.fragment().pop();
                    }
                }
            });
        }

        mContactSearchEditText = (EditText) rootView.findViewById(R.id.invite_contact_all_searchview);
        mContactSearchEditText.setOnEditorActionListener(this);
        mContactSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each edit re-filters with the whole current text; the result count comes back
                // through the filter listener set in handleMessage.
                if (mAllContactAdapter != null) {
                    mAllContactAdapter.getFilter().filter(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mContactNoResultView = rootView.findViewById(R.id.invite_contact_all_no_result_layout);
        mSendActionButton = (Button)rootView.findViewById(R.id.invite_contact_action_button);
        // Chooses the button label and click action per code; an unknown code leaves the button
        // with its layout text and no listener.
        switch (mActionCode) {
            case 1:
                mSendActionButton.setText(R.string.contact_chat_create);
                mSendActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Start creating chatroom with selected
                        final ArrayList<String> userPhoneList = mAllContactAdapter.getSelectedUserPhoneList();

                        // Check if chatroom exists, open chatroom if does
                        String chatroomId = Utils.getDataHelper().checkIfChatroomExists(userPhoneList);
                        // A chatroom with exactly this set of phones already exists, so it is
                        // reused instead of a new one being created.
                        if (chatroomId != null) {
                            ChatRoomTable chatroom = Utils.getDataHelper().getChatroomById(chatroomId);
                            // A hidden chatroom is made visible on the recent list, saved, and
                            // added to MainActivity's recent list before it is opened.
                            if (chatroom != null && !chatroom.isShownOnRecent()) {
                                chatroom.setIsShownOnRecent(true);
                                Utils.getDataHelper().createOrUpdateChatroom(chatroom);
                                // checkActivity guards the MainActivity cast; if it fails the room
                                // is still saved and opened, but not added to the activity's list.
                                if (checkActivity()) {
                                    ((MainActivity)getActivity()).addChatRoomToRecent(chatroom);
                                }
                            }
                            Navigator.openFragment().chatHistory(chatroomId, true);
                        } else {
                            // A single recipient needs no room name, so an empty name is sent with
                            // a last argument of 0; the named path below sends 1.
                            if (userPhoneList.size() == 1) {
                                // only 1 user on the list, no need to ask for a chatroom name
                                Utils.showProgressDialog();
                                Utils.getDataHelper().backendAddNewChat("", userPhoneList, 0);
                            } else {
                                // Pop up dialog for name of chatroom
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setTitle(getString(R.string.create_chatroom_dialog_title));
                                alertDialog.setMessage(getString(R.string.create_chatroom_dialog_description));
                                final EditText input = new EditText(getActivity());
                                input.setHint(R.string.create_chatroom_dialog_hint);
                                input.setSingleLine(true);
                                input.addTextChangedListener(new TextWatcher() {
                                    // Set when a change starts at index 0 and replaces nothing,
                                    // such as the first character typed into an empty field or a
                                    // paste at the start.
                                    private boolean shouldCapitalized = false;

                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        if (i == 0 && i1 == 0) {
                                            shouldCapitalized = true;
                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {
                                        if (shouldCapitalized) {
                                            // The flag is cleared before setText because setText
                                            // runs this watcher again; that nested call starts at
                                            // 0 but replaces the old text (before > 0 unless the
                                            // field was empty), so it does not set the flag and
                                            // there is no loop. For example, typing "t" gives
                                            // start 0, before 0 and triggers capitalize; the
                                            // nested call has before 1 and is ignored.
                                            shouldCapitalized = false;
                                            input.setText(StringUtils.capitalize(input.getText().toString()));
                                            // setText moves the cursor to the start, so the
                                            // selection is posted to put it back at the end once
                                            // the current change has finished.
                                            input.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    input.setSelection(input.getText().length());
                                                }
                                            });
                                        }
                                    }
                                });

                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT);
                                input.setLayoutParams(lp);
                                alertDialog.setView(input);
                                // The selected list is read again at click time; see the note on
                                // the name check below.
                                alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String text = input.getText().toString();
                                        // A name made only of spaces, such as "   ", becomes empty
                                        // and nothing is sent, though the dialog still closes; a
                                        // valid name is sent with its spaces kept.
                                        String removeSpaceText = text.replaceAll(" ", "");
                                        if (removeSpaceText.length() > 0) {
                                            Utils.showProgressDialog();
                                            Utils.getDataHelper().backendAddNewChat(text, mAllContactAdapter.getSelectedUserPhoneList(), 1);
                                        }
                                        Utils.hideSoftKeyboard(input);
                                    }
                                });
                                alertDialog.setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Utils.hideSoftKeyboard(input);
                                                dialog.dismiss();
                                            }
                                        });

                                alertDialog.show();
                                // Opens the keyboard on the name field right after showing the
                                // dialog so the user can type without tapping it first.
                                Utils.toggleSoftKeyboard(input);
                            }
                        }
                    }
                });
                break;
            // Passes the selection map to the host activity and pops this screen; if no callback
            // was attached, the click does nothing.
            case 2:
                mSendActionButton.setText(getString(R.string.contact_create_event_add));
                mSendActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Callback to create event
                        if (mEventSelectedCallback != null) {
                            mEventSelectedCallback.onEventContactSelected(mAllContactAdapter.getSelectUserNameMap());
                            Navigator.fragment().pop();
                        }
                    }
                });
                break;
            // Each selected phone is normalized with createPhoneNumberFormat and then compared, so
            // two spellings of the same number collapse into one entry and the current user's own
            // number is dropped. For example, two spellings of one number plus the user's own
            // number leave one phone. The request is sent only if at least one phone remains.
            case 3:
                mSendActionButton.setText(getString(R.string.contact_create_event_add));
                mSendActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Start addition Invite
                        final ArrayList<String> selectList = mAllContactAdapter.getSelectedUserPhoneList();
                        ArrayList<String> phoneList = new ArrayList<>();
                        String currentUserPhone = Utils.getDataHelper().getCurrentUserPhone();
                        for (String phone : selectList) {
                            String verifiedPhone = StringUtils.createPhoneNumberFormat(phone);
                            // Relies on getCurrentUserPhone returning the same format that
                            // createPhoneNumberFormat produces; otherwise the user's own number
                            // would not match and would be kept.
                            if (!verifiedPhone.equals(currentUserPhone)) {
                                if (!checkPhoneDuplicate(phoneList, verifiedPhone)) {
                                    phoneList.add(verifiedPhone);
                                }
                            }
                        }

                        if (phoneList.size() > 0) {
                            Utils.showProgressDialog();
                            Utils.getDataHelper().backendEventInvite(mDataId, phoneList);
                        }
                    }

                    // Linear scan of the phones already collected; returns true on the first exact
                    // string match.
                    private boolean checkPhoneDuplicate(ArrayList<String> phoneList, String phone) {
                        for (String addedPhone : phoneList) {
                            if (addedPhone.equals(phone)) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                break;
            // Only the first entry of the selected list is sent; with single selection active for
            // this code that is the one chosen contact.
            case 0:
                mSendActionButton.setText(R.string.contact_meet_go);
                mSendActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mAllContactAdapter.getSelectedUserPhoneList() != null && mAllContactAdapter.getSelectedUserPhoneList().size() > 0) {
                            Utils.showProgressDialog();
                            Utils.getDataHelper().backendAddNewMeet(mAllContactAdapter.getSelectedUserPhoneList().get(0));
                        }
                    }
                });
                break;
            // Unlike the other codes, the button is enabled from the start and the child-click
            // handler never disables it, so an edit can be confirmed even with nothing selected.
            case 5:
                mSendActionButton.setEnabled(true);
                mSendActionButton.setText(getString(R.string.contact_create_event_add));
                mSendActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The selection is handed to the event detail fragment, which also closes
                        // this screen; if that fragment is not found, the click does nothing.
                        EventDetailFragment eventFragment = (EventDetailFragment)Navigator.fragment().find("FRAGMENT_EVENT_DETAIL");
                        if (eventFragment != null) {
                            eventFragment.setSelectedContact(mAllContactAdapter.getSelectUserNameMap());
                            eventFragment.closeSelectContactFragment();
                        }
                    }
                });
                break;
            // Sends the chatroom id with the whole selected list, without the normalizing and
            // filtering that code 3 applies.
            case 4:
                mSendActionButton.setText(getString(R.string.contact_create_event_add));
                mSendActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.showProgressDialog();
                        Utils.getDataHelper().backendChatInvite(mDataId, mAllContactAdapter.getSelectedUserPhoneList());
                    }
                });
                break;
            default:
                break;
        }

        mDisplaySelectedUserTextView = (TextView) rootView.findViewById(R.id.invite_contact_action_name_text);
        mTitleTextView = (TextView) rootView.findViewById(R.id.invite_contact_all_title_textview);
        mContactListView = (ExpandableListView) rootView.findViewById(R.id.invite_contact_all_listview);
        // The touch listener stops the parent from taking over list scroll gestures, and hides the
        // keyboard and clears the search focus so the list has room. It returns false so the list
        // still receives the touch for scrolling and clicks.
        mContactListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                Utils.hideSoftKeyboard(mContactSearchEditText);
                mContactSearchEditText.clearFocus();
                return false;
            }
        });

        mDisplayNameScrollView = (HorizontalScrollView) rootView.findViewById(R.id.invite_contact_invited_name_scrollview);
        // Codes other than 0 get a 16dp left margin, converted to pixels with the screen density
        // and truncated; for example, a density of 2.0 gives 32 pixels.
        if (mActionCode != 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mDisplayNameScrollView.getLayoutParams();
            params.leftMargin = (int)((16 * getActivity().getResources().getDisplayMetrics().density));
            mDisplayNameScrollView.setLayoutParams(params);
        }

        mActionHintTextView = (TextView) rootView.findViewById(R.id.invite_contact_action_hint_text);
        // At this point the adapter is still null, so the hint starts hidden and the title has no
        // count.
        setupHintTextView();
        refreshTitleTextView();
        return rootView;
    }

    /**
     * Only code 0 shows a hint, and only once at least one contact is selected; every other code
     * keeps it hidden.
     */
    private void setupHintTextView() {
        if (mActionCode == 0) {
            // Set the fragment with meeting hint
            if (mAllContactAdapter != null && mAllContactAdapter.getSelectedUserPhoneList().size() > 0) {
                mActionHintTextView.setVisibility(View.VISIBLE);
                mActionHintTextView.setText(R.string.contact_meet_footer);
            } else {
                mActionHintTextView.setVisibility(View.GONE);
            }
        } else {
            mActionHintTextView.setVisibility(View.GONE);
        }
    }

    /**
     * For code 1 the title reflects the selection count: 0 shows the plain chat title, 1 shows
     * "title (1)", and 3 shows the group chat title with "(3)". Codes 2 and 5 share the
     * create-event title and codes 3 and 4 share the add title; any other code leaves the title as
     * it is.
     */
    private void refreshTitleTextView() {
        switch(mActionCode) {
            case 0:
                mTitleTextView.setText(String.format("%s\n%s", getString(R.string.contact_meet_title), getString(R.string.contact_meet_subheader)));
                break;
            case 1:
                if (mAllContactAdapter == null || mAllContactAdapter.getSelectedUserPhoneList().size() == 0) {
                    mTitleTextView.setText(getString(R.string.contact_chat_title));
                } else if (mAllContactAdapter.getSelectedUserPhoneList().size() < 2) {
                    mTitleTextView.setText(String.format("%s (%d)", getString(R.string.contact_chat_title),mAllContactAdapter.getSelectedUserPhoneList().size()));
                } else {
                    mTitleTextView.setText(String.format("%s (%d)", getString(R.string.contact_group_chat_tite), mAllContactAdapter.getSelectedUserPhoneList().size()));
                }
                break;
            case 5:
            case 2:
                if (mAllContactAdapter == null || mAllContactAdapter.getSelectedUserPhoneList().size() == 0) {
                    mTitleTextView.setText(getString(R.string.contact_create_event_title));
                } else {
                    mTitleTextView.setText(String.format("%s (%d)", getString(R.string.contact_create_event_title), mAllContactAdapter.getSelectedUserPhoneList().size()));
                }
                break;
            case 3:
            case 4:
                if (mAllContactAdapter == null || mAllContactAdapter.getSelectedUserPhoneList().size() == 0) {
                    mTitleTextView.setText(getString(R.string.contact_add_event_title));
                } else {
                    mTitleTextView.setText(String.format("%s (%d)", getString(R.string.contact_add_event_title), mAllContactAdapter.getSelectedUserPhoneList().size()));
                }
                break;
        }

        // This method also runs after every selection click, so the contacts permission is
        // requested again each time while it is still not granted.
        if (Utils.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
            // Activity.requestPermissions exists only from API 23, so no runtime request is made
            // on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.getActivity().requestPermissions(permissions, Const.CONTACT_REQUEST);
            }
        }
    }

    /**
     * The load starts here rather than in onCreateView because startLoadingContact needs the
     * attached activity for the recent user list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoadingContact();
    }

    /**
     * Used for code 4; the decline and host ids keep their earlier values.
     */
    public void setChatroomInviteData(String chatroomId, String activeUserIds, String pendingUserIds) {
        mDataId = chatroomId;
        mActiveUserIds = activeUserIds;
        mPendingUserIds = pendingUserIds;
    }

    public void setEventInviteData(String eventId, String activeUserIds, String pendingUserIds, String declineUserIds, String hostId) {
        mDataId = eventId;
        mActiveUserIds = activeUserIds;
        mPendingUserIds = pendingUserIds;
        mDeclineUserIds = declineUserIds;
        mHostId = hostId;
    }

    /**
     * Same fields as setEventInviteData, plus the map that code 5 preselects in the adapter.
     */
    public void setEventEditData(String eventId, String activeUserIds, String pendingUserIds, String declineUserIds, String hostId, HashMap<String,String> selectedPhoneList) {
        setEventInviteData(eventId, activeUserIds, pendingUserIds, declineUserIds, hostId);
        mSelectedPhoneNameMap = selectedPhoneList;
    }

    public void setAlreadyInviteList(HashMap<String, String> phoneToNameMap) {
        mSelectedPhoneNameMap = phoneToNameMap;
    }

    /**
     * The contacts and the recent user list are fetched on the calling thread, and only their
     * processing runs in the queued runnable, which gets mHandler for its reply. If checkActivity
     * fails, nothing is loaded.
     */
    private void startLoadingContact() {
        if (checkActivity()) {
            ThreadUtils.addRunnable(new LoadAllContactRunnable(mHandler, Utils.getDataHelper().getAllContacts(), ((MainActivity) getActivity()).getRecentUserList()));
        }
    }

    /**
     * Returns false for every message, including the ones it acts on.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // When the address-book contacts arrive, the whole list is loaded and built again.
            case Const.ON_ADDRESS_CONTACTS_LOADED:
                startLoadingContact();
                break;
            case Const.ON_ALL_CONTACT_LOAD_COMPLETE:
                if (getActivity() != null) {
                    // Ignored once detached. Every arrival builds a new adapter and replaces the
                    // footer view.
                    ArrayList<AllContactGroup> mAllUserList = (ArrayList<AllContactGroup>) msg.obj;
                    // Replaces any previous adapter; the list, listeners and footer below are all
                    // rebuilt for the new one.
                    mAllContactAdapter = new AllContactAdapter(mActionCode, getActivity(), mAllUserList, mContactListView);
                    mAllContactAdapter.setOnFilterCompleteListener(new AllContactAdapter.OnFilterCompleteListener() {
                        // Starts as true because the footer is added right after these listeners
                        // are set. The flag keeps the footer from being added or removed twice: a
                        // count of 0 removes it and shows the empty view, and the next count above
                        // 0 adds it back.
                        boolean isFooterAdded = true;
                        @Override
                        public void onFilterComplete(int count) {
                            if (count > 0) {
                                if (!isFooterAdded) {
                                    mContactListView.addFooterView(mListFooterView);
                                    isFooterAdded = true;
                                }
                                mContactNoResultView.setVisibility(View.GONE);
                            } else {
                                if (isFooterAdded) {
                                    mContactListView.removeFooterView(mListFooterView);
                                    isFooterAdded = false;
                                }
                                mContactNoResultView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Seeds the new adapter by code: event statuses for 3, chat statuses for 4,
                    // preselection for 2, and both for 5; codes 0 and 1 start empty. The names
                    // strip is filled right after a preselection so those names show at once.
                    if (mActionCode == 3) {
                        mAllContactAdapter.setEventData(mActiveUserIds, mPendingUserIds, mDeclineUserIds, mHostId);
                    } else if (mActionCode == 4) {
                        mAllContactAdapter.setUserData(mActiveUserIds, mPendingUserIds);
                    } else if (mActionCode == 2) {
                        mAllContactAdapter.setSelectedUserList(mSelectedPhoneNameMap);
                        setupInviteUserNameText();
                    } else if (mActionCode == 5) {
                        mAllContactAdapter.setEventData(mActiveUserIds, mPendingUserIds, mDeclineUserIds, mHostId);
                        mAllContactAdapter.setSelectedUserList(mSelectedPhoneNameMap);
                        setupInviteUserNameText();
                    }

                    mContactListView.setAdapter(mAllContactAdapter);
                    mContactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                                    int childPosition, long id) {
                            // Users the adapter reports as not selectable are ignored. For the
                            // others a click toggles the selection, and single-select mode goes
                            // through addSingleSelectedUser.
                            AllContactUser user = mAllContactAdapter.getChild(groupPosition, childPosition);
                            if (mAllContactAdapter.checkIfUserSelectable(user)) {
                                if (mAllContactAdapter.checkIfUserIsSelected(user)) {
                                    mAllContactAdapter.removeUserFromSelected(user);
                                } else {  // Didn't select yet
                                    if (!mCanMultiSelect) {
                                        mAllContactAdapter.addSingleSelectedUser(user);
                                    } else {
                                        mAllContactAdapter.addSelectedUser(user);
                                    }
                                }
                                mAllContactAdapter.notifyDataSetChanged();
                                // Refresh the title as well
                                refreshTitleTextView();
                                // toggle the invited name
                                setupInviteUserNameText();
                                // Every code except 5 enables the button only while at least one
                                // contact is selected.
                                if (mActionCode != 5) {
                                    // Enable the button only while someone is selected
                                    mSendActionButton.setEnabled(mAllContactAdapter.getSelectedUserPhoneList().size() > 0);
                                }
                            }
                            // Always consumes the click, even for users that cannot be selected.
                            return true;
                        }
                    });

                    // Consuming group clicks keeps the groups from collapsing; expandAll below
                    // opens them all once.
                    mContactListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                            // Do nothing here, placeholder for no collapse group
                            return true;
                        }
                    });

                    // Add footer for list view expanding
                    if (mListFooterView != null) {
                        // Removes the footer from the previous load before a new one is inflated.
                        mContactListView.removeFooterView(mListFooterView);
                    }
                    // The list is passed as the parent so the footer gets proper layout params,
                    // but false keeps it from being attached here; addFooterView attaches it.
                    mListFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.contact_invite_empty_footer, mContactListView, false);
                    mContactListView.addFooterView(mListFooterView);
                    mAllContactAdapter.expandAll();
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Requires a non-null adapter, and it is only called after one is built. The 100 ms delay lets
     * the new text lay out before the scroll to the right end, so the latest name is visible.
     */
    private void setupInviteUserNameText() {
        // Toggle invite view
        mDisplaySelectedUserTextView.setText(mAllContactAdapter.getSelectedUserNameString());
        mDisplayNameScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDisplayNameScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100L);

        // Only code 0 uses the hint, so it is refreshed here together with the names strip.
        if (mActionCode == 0) {
            setupHintTextView();
        }
    }

    /**
     * The search, next and IME_NULL actions (IME_NULL comes from a hardware Enter) only hide the
     * keyboard and are consumed. Any other action returns false and gets the default handling.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_NULL) {
            Utils.hideSoftKeyboard(mContactSearchEditText);
            return true;
        }
        return false;
    }
}
