/*
 * Shows one event's detail screen: a header with cover, title, address, time and member counts, a
 * comment list with a composer, and, for users other than the host, a panel for answering going,
 * undecided or not going. onCreateView looks the event up locally; when it is missing, everything
 * waits for an ON_EVENT_DATA_LOADED message in handleMessage, which then builds the list. Each
 * answer is written to the EventTable, saved through createOrUpdateEvent and pushed with
 * firebaseChangeEventPresent. Sent comments come back through addComments. The edit, member and
 * contact-selection screens are child fragments on the child back stack, held in fields that
 * onClose uses to close the topmost one first.
 */
package com.zendenix.jink.map.event;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.dialog.DefaultDialogFragment;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.contact.SelectContactFragment;
import com.zendenix.jink.map.contact.SelectContactFragmentBuilder;
import com.zendenix.jink.model.dao.EventCommentTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.NotificationUtils;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Date;
import java.util.HashMap;

public class EventDetailFragment extends AbstractJinkFragment {

    /**
     * Filled from the fragment arguments; every lookup, listener, builder and message check here
     * keys on this id.
     */
    @Arg
    String mEventId = null;
    /**
     * Null until the event is found locally or arrives in handleMessage; most methods dereference
     * it without a check, so they must only run once it is set.
     */
    private EventTable mEventTable = null;
    private View mParentView = null;
    /**
     * Also serves as a marker: null means setupCommentList has not run yet, which is how
     * handleMessage decides to build or refresh.
     */
    private View mHeaderView = null;
    /**
     * Placeholder row shown only while there are no comments; it is removed when the first comment
     * is loaded or added.
     */
    private View mFooterEmptyView = null;

    private TextView mEventStatusTextView = null;
    private TextView mCommentTitleTextView = null;
    /**
     * True while the answer panel is shown; toggleActionLayout flips it as soon as an animation
     * starts, not when it ends.
     */
    private boolean isActionOpen = false;
    /**
     * Only looked up for users other than the host, so toggleActionLayout must never run for the
     * host.
     */
    private View mActionLayout = null;
    private ImageView mActionImage = null;

    private ListView mCommentListView = null;
    private EventDetailCommentAdapter mEventDetailCommentAdapter = null;
    private EditText mCommentInputEditText = null;
    private Button mCommentSendButton = null;
    /**
     * Each child fragment field is non-null while that screen is on the child back stack; the
     * setup methods use this to avoid adding a second copy, and onClose uses it to know what to
     * pop.
     */
    private EventMemberFragment mEventMemberFragment = null;
    private SelectContactFragment mSelectContactFragment = null;
    private EditEventFragment mEditEventFragment = null;
    /**
     * A new listener is created in each onResume and removed in onStop, so a resume never leaves
     * two listeners registered.
     */
    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener ;
    /**
     * Lets the layout listener react once per keyboard change instead of on every layout pass.
     */
    private boolean isKeyboardOpened = false;
    /**
     * Bottom margin saved by closeRecentDrawer and put back by restoreRecentDrawer; 0 until the
     * first close.
     */
    private int mLayoutMarginHolder = 0;
    private boolean isFirstLoading = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mParentView = inflater.inflate(R.layout.fragment_event_detail, container, false);
        DataHelper dataHelper = Utils.getDataHelper();
        // A null result means the event is not stored on the device yet; the branch below handles
        // that.
        mEventTable = dataHelper.getEventById(mEventId);
        Utils.printLog("EventDetailFragment", "eventId = " + mEventId);

        // If the event is not stored locally, a listener for this id is registered and the bare
        // layout is returned. The list, adapter and header fields stay null until the first update
        // for this id arrives.
        if (mEventTable == null) {
            Utils.printLog("EventDetailFragment", "cannot find event table");
            dataHelper.firebaseAddEventListener(mEventId, null);
            return mParentView;
        }

        setupCommentList();
        return mParentView;
    }

    /**
     * The header and footer are added before setAdapter, as older ListView versions require.
     * setupView, setupCommentView and loadComments then run in that order, since they need the
     * header, the adapter and the footer that were just created.
     */
    private void setupCommentList() {
        mCommentListView = (ListView) (mParentView.findViewById(R.id.event_detail_body_listview));
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.event_detail_header_layout, mCommentListView, false);
        mCommentListView.addHeaderView(mHeaderView);

        mFooterEmptyView = LayoutInflater.from(getActivity()).inflate(R.layout.event_detail_footer_layout, mCommentListView, false);
        mCommentListView.addFooterView(mFooterEmptyView);

        mEventDetailCommentAdapter = new EventDetailCommentAdapter(getActivity());
        mCommentListView.setAdapter(mEventDetailCommentAdapter);
        setupView();
        setupCommentView();
        loadComments();
    }

    private void setupView() {
        final DataHelper dataHelper = Utils.getDataHelper();
        // Compares the host id with the current user to pick the host layout or the answer-panel
        // layout. This method runs again on each matching data update, and setOnClickListener
        // replaces the previous listeners.
        boolean isHost = mEventTable.getHostId().equals(dataHelper.getCurrentUserId());

        setupHeaderView();
        mParentView.findViewById(R.id.event_detail_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareText = getString(R.string.event_detail_share);
                // ACTION_SEND with plain text leaves the choice of target app to the system; the
                // shared text is a fixed string resource.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        if (isHost) {
            mParentView.findViewById(R.id.event_detail_status_layout).setVisibility(View.GONE);

            mParentView.findViewById(R.id.event_detail_edit_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The null check stops a second tap from stacking another edit screen;
                    // closeEditEventFragment clears the field again.
                    if (mEditEventFragment == null) {
                        mEditEventFragment = EditEventFragment.newInstance();
                        mEditEventFragment.setEventTable(mEventTable);
                        getChildFragmentManager().beginTransaction().add(R.id.event_detail_container_layout, mEditEventFragment, "TAG_FRAGMENT_EDIT_EVENT").addToBackStack("TAG_FRAGMENT_EDIT_EVENT").commit();
                    }
                }
            });
        } else {
            mParentView.findViewById(R.id.event_detail_edit_button).setVisibility(View.GONE);
            // Other users cannot invite people to a private event; the host keeps the invite
            // button in every case.
            if (!mEventTable.isPublic()) {
                mHeaderView.findViewById(R.id.event_detail_header_invite_button).setVisibility(View.GONE);
            }

            mActionLayout = mParentView.findViewById(R.id.event_detail_action_layout);
            mActionImage = (ImageView) mParentView.findViewById(R.id.event_detail_action_imageview);
            mParentView.findViewById(R.id.event_detail_status_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleActionLayout();
                }
            });
            mEventStatusTextView = (TextView) mParentView.findViewById(R.id.event_detail_status_textview);
            setupStatusTextView();

            mParentView.findViewById(R.id.event_detail_action_accept_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling first folds the panel away even when the choice does not change.
                    toggleActionLayout();

                    // 1 = going
                    int currentResponeseState = mEventTable.getUserResponseState();
                    // Already going, or checkActivity fails: nothing is saved, because the steps
                    // below cast the activity to MainActivity.
                    if (currentResponeseState == 1 || !checkActivity()) {
                        return;
                    }

                    // The map marker and recent-drawer entry are added and the flags and state are
                    // set before the local save, so the stored row matches the screen before the
                    // state is pushed to firebase.
                    MainActivity activity = (MainActivity) getActivity();
                    activity.addEventMarker(mEventTable);
                    activity.addEventToRecentDrawer(mEventTable);
                    mEventTable.setIsShownOnRecent(true);
                    mEventTable.setIsSaveToMap(true);
                    mEventTable.setUserResponseState(1);
                    mEventTable.setHasUserResponse(true);
                    NotificationUtils.createEventAlarmNotification(getActivity(), mEventTable);
                    dataHelper.createOrUpdateEvent(mEventTable);
                    dataHelper.firebaseChangeEventPresent(mEventTable.getObjectId(), 1);
                    setupStatusTextView();

                    // After accepting, the user is offered the invite selector; only the positive
                    // button leads to setupSelectContactFragment.
                    final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(DefaultDialogFragment.THEME_CONFIRM_WITH_ICON);
                    dialog.setText(getString(R.string.event_detail_share_dialog_title))
                            .setDescription(getString(R.string.event_detail_share_dialog_description))
                            .setPositiveButtonText(getString(R.string.event_detail_share_dialog_ok))
                            .setNegativeButtonText(getString(R.string.event_detail_share_dialog_no))
                            .setOnPositiveClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    setupSelectContactFragment();
                                }
                            });
                    dialog.show(getChildFragmentManager(), "EventDetailShare");
                }
            });

            mParentView.findViewById(R.id.event_detail_action_undecide_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleActionLayout();
                    // 0 = undecided
                    int currentResponeseState = mEventTable.getUserResponseState();
                    // Only the answer state changes here; the map, recent and alarm flags keep the
                    // values they already had, and no activity call is made, so no checkActivity
                    // check is needed.
                    if (currentResponeseState == 0) {
                        return;
                    }
                    mEventTable.setUserResponseState(0);
                    mEventTable.setHasUserResponse(true);
                    dataHelper.createOrUpdateEvent(mEventTable);

                    dataHelper.firebaseChangeEventPresent(mEventTable.getObjectId(), 0);
                    setupStatusTextView();
                }
            });

            mParentView.findViewById(R.id.event_detail_action_decline_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleActionLayout();

                    // 2 = not going
                    int currentResponeseState = mEventTable.getUserResponseState();

                    if (currentResponeseState == 2 || !checkActivity()) {
                        return;
                    }
                    MainActivity activity = (MainActivity) getActivity();
                    // Reverses what accepting does: the flags are cleared, the row is saved, the
                    // alarm is removed, state 2 is pushed and the marker is taken off the map.
                    mEventTable.setIsShownOnRecent(false);
                    mEventTable.setIsSaveToMap(false);
                    mEventTable.setUserResponseState(2);
                    mEventTable.setHasUserResponse(true);
                    dataHelper.createOrUpdateEvent(mEventTable);
                    NotificationUtils.removeEventAlarmNotification(getActivity(), mEventTable);
                    dataHelper.firebaseChangeEventPresent(mEventTable.getObjectId(), 2);
                    activity.removeEventFromMap(mEventTable.getObjectId());
                    setupStatusTextView();
                }
            });

            // When the event is first shown to a user who has not answered, the panel opens by
            // itself.
            if(!mEventTable.hasUserResponse()) {
                // Open the action layout while the user has not responded yet
                toggleActionLayout();
            }
        }
    }

    /**
     * Closing plays slide_up and only hides the layout and resets the arrow when the animation
     * ends. Opening makes the layout visible first, so slide_down has something to animate, then
     * turns the arrow 180 degrees. For example, a closed panel (false) becomes visible and the
     * flag becomes true; the next call starts slide_up, sets the flag to false, and hides the
     * panel when the animation ends.
     */
    private void toggleActionLayout() {
        if (isActionOpen) {
            Animation slideUpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
            slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mActionImage.setRotation(0);
                    mActionLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mActionLayout.startAnimation(slideUpAnim);

        } else {
            mActionLayout.setVisibility(View.VISIBLE);
            Animation slideDownAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
            slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mActionImage.setRotation(180);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mActionLayout.startAnimation(slideDownAnim);
        }
        isActionOpen = !isActionOpen;
    }

    private void setupHeaderView() {
        TextView headerTitle = (TextView) (mHeaderView.findViewById(R.id.event_detail_header_title_textview));
        // The title is shown in upper case; a null title would throw here.
        headerTitle.setText(mEventTable.getTitle().toUpperCase());
        ImageView headerImage = (ImageView) (mHeaderView.findViewById(R.id.event_detail_header_image));
        // The event id is stored on the view so the asynchronous load callback can check which
        // event the view belongs to.
        headerImage.setTag(mEventId);
        // Stored cover bytes take priority over the URL. After a download, the bytes are saved on
        // the event, so later openings take this branch. With neither bytes nor a URL, the image
        // is left as laid out.
        if (mEventTable.getCoverImg() != null && mEventTable.getCoverImg().length > 0) {
            headerImage.setBackgroundResource(R.color.transparent);
            headerImage.setImageBitmap(BitmapUtils.convertByteArrayToBitmap(mEventTable.getCoverImg()));
        } else if (mEventTable.getCoverUrl() != null) {
            ImageLoader.getInstance().displayImage(mEventTable.getCoverUrl(), headerImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Loading finishes later; the bitmap is applied and cached only if the tagged
                    // id still equals the current event's id.
                    String eventId = (String) view.getTag();
                    if (eventId.equals(mEventTable.getObjectId())) {
                        ((ImageView) view).setImageBitmap(loadedImage);
                        view.setBackgroundResource(R.color.transparent);
                        mEventTable.setCoverImg(BitmapUtils.convertBitmapToByteArray(loadedImage));
                        Utils.getDataHelper().createOrUpdateEvent(mEventTable);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
        String destinationAddress = mEventTable.getDestinationAddress();
        // Falls back to the destination name when the address is null or holds the literal text
        // "null".
        if (destinationAddress == null || destinationAddress.equals("null")) {
            destinationAddress = mEventTable.getDestinationName();
        }
        ((TextView) (mHeaderView.findViewById(R.id.event_detail_header_address_textview))).setText(destinationAddress);
        ((TextView) (mHeaderView.findViewById(R.id.event_detail_header_time_textview))).setText(StringUtils.convertEventStartTimeString(mEventTable.getStartAt()));

        mCommentTitleTextView = (TextView) (mHeaderView.findViewById(R.id.event_detail_header_lastest_comment_textview));
        // At this point the adapter is still empty, so the title first shows a count of 0;
        // loadComments updates it afterwards.
        setupCommentTitleView();

        TextView inviteStatusTitle = (TextView) (mHeaderView.findViewById(R.id.event_detail_header_invite_status_textview));
        // The going count is formatted into the string resource; the total count below is shown as
        // plain text and opens the member list when tapped.
        inviteStatusTitle.setText(String.format(getString(R.string.event_detail_invited_going), mEventTable.getActiveUserCount()));

        mHeaderView.findViewById(R.id.event_detail_header_invite_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupSelectContactFragment();
            }
        });

        TextView headerStatusTextView = (TextView) (mHeaderView.findViewById(R.id.event_detail_header_invited_textview));
        headerStatusTextView.setText(mEventTable.getTotalUserCount() + "");
        headerStatusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupEventMemberFragment();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is detected by comparing the root view height with the visible window
        // frame. For example, a root of 1920 and a frame from 0 to 1100 give 820, which counts as
        // open; a gap of 60 counts as closed.
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mParentView.getWindowVisibleDisplayFrame(r);
                int heightDiff = mParentView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) { // a height difference above 100px is treated as the soft keyboard being shown
                    // Acts only on a change from closed to open, so the drawer and scroll steps
                    // run once per opening.
                    if (!isKeyboardOpened) {
                        isKeyboardOpened = true;
                        closeRecentDrawer();

                        // The list is null while the event has not been loaded, so there is
                        // nothing to scroll.
                        if (mCommentListView != null) {
                            // Posting runs the scroll after the pending layout, so it applies to
                            // the list at its new, smaller height.
                            mCommentListView.post(new Runnable() {
                                public void run() {
                                    mCommentListView.smoothScrollByOffset(mCommentListView.getHeight());
                                }
                            });
                        }
                    }
                } else if (isKeyboardOpened) {
                    isKeyboardOpened = false;
                    restoreRecentDrawer();
                }
            }
        };

        // Registered on the fragment's root view; onStop removes this same instance.
        mParentView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

    }

    /**
     * Saves the current bottom margin and sets it to 0, so the detail view reaches down to the
     * keyboard while the recent drawer is hidden. For example, a margin of 120 is stored, set to
     * 0, and later restored. The cast requires the root's layout params to be
     * FrameLayout.LayoutParams.
     */
    public void closeRecentDrawer () {
        if (checkActivity()) {
            ((MainActivity) getActivity()).notifyMapHideRecentDrawer();
            FrameLayout.LayoutParams eventDetailParam = (FrameLayout.LayoutParams) mParentView.getLayoutParams();
            mLayoutMarginHolder = eventDetailParam.bottomMargin;
            eventDetailParam.bottomMargin = 0;
            mParentView.setLayoutParams(eventDetailParam);
        }
    }

    /**
     * Puts back the margin saved by closeRecentDrawer and shows the drawer again; both steps are
     * skipped when checkActivity fails.
     */
    public void restoreRecentDrawer () {
        if (checkActivity()) {
            ((MainActivity) getActivity()).notifyMapShowRecentDrawer();
            FrameLayout.LayoutParams eventDetailParam = (FrameLayout.LayoutParams) mParentView.getLayoutParams();
            eventDetailParam.bottomMargin = mLayoutMarginHolder;
            mParentView.setLayoutParams(eventDetailParam);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Checked because onStop can run without onResume having created a listener.
        if (mOnGlobalLayoutListener != null) {
            mParentView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        }
    }

    /**
     * Adds at most one member list; closeEventMemberFragment clears the field so it can be opened
     * again.
     */
    private void setupEventMemberFragment() {
        if (mEventMemberFragment == null) {
            mEventMemberFragment = new EventMemberFragmentBuilder(mEventId).build();
            getChildFragmentManager().beginTransaction().add(R.id.event_detail_container_layout, mEventMemberFragment, "FRAGMENT_EVENT_MEMBER").addToBackStack("FRAGMENT_EVENT_MEMBER").commit();
        }
    }

    /**
     * Invite variant: the selector gets the accepted, unanswered and declined lists and the host
     * id, so it knows who is already involved. It shares the tag and field with the edit variant
     * below, so only one selector exists at a time.
     */
    public void setupSelectContactFragment() {
        if (mSelectContactFragment == null) {
            mSelectContactFragment = new SelectContactFragmentBuilder(3).build();
            mSelectContactFragment.setEventInviteData(mEventId, mEventTable.getAcceptUserList(),mEventTable.getNoReponseUserList(), mEventTable.getDeclineUserList(), mEventTable.getHostId());
            getChildFragmentManager().beginTransaction().add(R.id.event_detail_container_layout, mSelectContactFragment, "FRAGMENT_ALL_CONTACT").addToBackStack("FRAGMENT_ALL_CONTACT").commit();
        }
    }

    /**
     * Edit variant: it is built with 5 instead of 3 and also receives the contacts picked so far.
     */
    public void setupSelectContactFragment(HashMap<String, String> mInvitedContact) {
        if (mSelectContactFragment == null) {
            mSelectContactFragment = new SelectContactFragmentBuilder(5).build();
            mSelectContactFragment.setEventEditData(mEventId, mEventTable.getAcceptUserList(),mEventTable.getNoReponseUserList(), mEventTable.getDeclineUserList(), mEventTable.getHostId(), mInvitedContact);
            getChildFragmentManager().beginTransaction().add(R.id.event_detail_container_layout, mSelectContactFragment, "FRAGMENT_ALL_CONTACT").addToBackStack("FRAGMENT_ALL_CONTACT").commit();
        }
    }

    private void setupCommentTitleView() {
        // The count comes from the adapter, so this may only run after setupCommentList has
        // created it.
        mCommentTitleTextView.setText(String.format(getString(R.string.event_detail_comment_title), mEventDetailCommentAdapter.getCount()));
    }

    private void setupStatusTextView() {
        // 0, 1 and 2 are undecided, going and not going, as the answer buttons set them. Undecided
        // uses the decline colour, and any other value leaves the text unchanged.
        switch (mEventTable.getUserResponseState()) {
            case 0:
                mEventStatusTextView.setText(getString(R.string.event_detail_member_invited));
                mEventStatusTextView.setTextColor(getResources().getColor(R.color.event_detail_decline));
                break;
            case 1:
                mEventStatusTextView.setText(getString(R.string.event_detail_member_going));
                mEventStatusTextView.setTextColor(getResources().getColor(R.color.event_detail_going));
                break;
            case 2:
                mEventStatusTextView.setText(getString(R.string.event_detail_member_not_going));
                mEventStatusTextView.setTextColor(getResources().getColor(R.color.event_detail_decline));
                break;
        }
    }

    private void setupCommentView() {
        mCommentInputEditText = (EditText) (mParentView.findViewById(R.id.event_detail_comment_text));
        // Looks up the same list view that setupCommentList already stored, so the field keeps the
        // same view.
        mCommentListView = (ListView) (mParentView.findViewById(R.id.event_detail_body_listview));
        mCommentSendButton = (Button) (mParentView.findViewById(R.id.event_detail_comment_send_button));

        mCommentInputEditText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                // Text made only of spaces keeps the send button disabled.
                String removeSpacesText = editable.toString().trim();
                mCommentSendButton.setEnabled(removeSpacesText.length() > 0);
            }
        });

        mCommentSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog shown here is dismissed in addComments when the user's own
                // comment comes back, or on message ON_BACKEND_EVENT_INVITE_SUCCESS.
                Utils.showProgressDialog();
                Utils.hideSoftKeyboard(mCommentInputEditText);
                String removeSpacesText =  mCommentInputEditText.getText().toString().trim();
                if(removeSpacesText.length() > 0) {
                    // The text is sent exactly as typed, including surrounding spaces; trimming
                    // only decides whether to send.
                    getDataHelper().backendAddEventComment(mEventId, mCommentInputEditText.getText().toString());
                } else {
                    mCommentInputEditText.setText("");
                }
            }
        });
    }

    private void loadComments() {
        // Replaces the adapter's list with the comments stored locally for this event.
        mEventDetailCommentAdapter.setCommentList(getDataHelper().getEventComments(mEventId));
        setupCommentTitleView();
        // Having any comments both removes the empty placeholder and counts as reading them, which
        // updates the read time and the badge.
        if (mEventDetailCommentAdapter.getCount() > 0) {
            mCommentListView.removeFooterView(mFooterEmptyView);
            updateEventReadTime();
        }
    }

    public void addComments(EventCommentTable eventComment) {
        // A count of 0 before adding means this is the first comment, so the placeholder row is
        // removed now.
        if (mEventDetailCommentAdapter.getCount() == 0) {
            mCommentListView.removeFooterView(mFooterEmptyView);
        }

        mEventDetailCommentAdapter.addComment(eventComment);
        setupCommentTitleView();
        // Only the user's own comment moves the list to its last row, clears the input and ends
        // the progress dialog; comments from others just appear.
        if (eventComment.getSender().equals(getDataHelper().getCurrentUserId())) {
            mCommentListView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the selection is applied after the list has laid out the new row.
                    mCommentListView.setSelection(mCommentListView.getCount());
                }
            });
            mCommentInputEditText.setText("");
            Utils.dismissProgressDialog();
        }
        // Each new comment counts as read while this screen is open.
        updateEventReadTime();
    }

    private void updateEventReadTime () {
        // Stores the current time in milliseconds since the epoch, saves the event, then asks
        // MainActivity to refresh the unread badge.
        mEventTable.setMessageReadTime((new Date()).getTime());
        getDataHelper().createOrUpdateEvent(mEventTable);
        if (checkActivity()) {
            ((MainActivity) getActivity()).updateEventBadge();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Const.ON_EVENT_DATA_LOADED: {
                EventTable updateEvent = (EventTable) message.obj;
                // Updates for other events are ignored.
                if (mEventId.equals(updateEvent.getObjectId())) {
                    mEventTable = updateEvent;
                    if (mHeaderView == null) {
                        // The event was not stored locally when the view was created, so the list,
                        // header, footer and adapter are built now.
                        setupCommentList();
                    } else {
                        setupView();
                    }
                }
            }
            break;
            case Const.ON_BACKEND_EVENT_INVITE_SUCCESS: {
                // A successful invite ends the progress dialog and closes the contact selector if
                // it is open.
                Utils.dismissProgressDialog();
                closeSelectContactFragment();
            }
            break;
        }

        // Returns false for both cases handled here and for any other message.
        return false;
    }

    public void setSelectedPlace (CreateEventPlace createEventPlace) {
        // Place and contact picks are passed on only while the edit screen is open; otherwise they
        // are dropped.
        if (mEditEventFragment != null) {
            mEditEventFragment.setSelectedPlace(createEventPlace);
        }
    }

    public void setSelectedContact (HashMap<String, String> mInvitedContact) {
        if (mEditEventFragment != null) {
            mEditEventFragment.setSelectedContact(mInvitedContact);
        }
    }

    public void closeEditEventFragment () {
        if(mEditEventFragment != null) {
            // popBackStack removes the top entry of the child back stack, so this assumes the edit
            // screen is the topmost entry; the same holds for the two close methods below.
            getChildFragmentManager().popBackStack();
            mEditEventFragment = null;
        }
    }

    public void closeSelectContactFragment () {
        if(mSelectContactFragment != null) {
            getChildFragmentManager().popBackStack();
            mSelectContactFragment = null;
        }
    }

    public void closeEventMemberFragment () {
        if(mEventMemberFragment != null) {
            getChildFragmentManager().popBackStack();
            mEventMemberFragment = null;
        }
    }

    // Hides the keyboard and closes the event detail right away
    public void forceClose() {
        // Unlike onClose, this pops no child screen and does not save the recent flag.
        Utils.hideSoftKeyboard(mCommentInputEditText);
        if (checkActivity()) {
            ((MainActivity) getActivity()).notifyEventDetailClose(false);
        }
    }

    // Closes the top child fragment, or the event detail itself when none is open; returns true in the latter case
    public boolean onClose() {
        boolean fragmentClosed = false;

        // The selector is closed first, then the edit screen, then the member list; one call
        // closes at most one of them.
        if (mSelectContactFragment != null) {
            closeSelectContactFragment();
        } else if (mEditEventFragment != null) {
            closeEditEventFragment();
        } else if (mEventMemberFragment != null) {
            closeEventMemberFragment();
        } else {
            if (mEventTable == null) {
                // An event that was never loaded locally has nothing to remove or save.
            } else if (mEventTable.getUserResponseState() == 2) {
                // A declined event asks the map to remove it; otherwise the event is marked to
                // show on the recent list and saved.
                if (checkActivity()) {
                    ((MainActivity) getActivity()).notifyMapEventRemove(mEventId);
                }
            } else {
                mEventTable.setIsShownOnRecent(true);
                Utils.getDataHelper().createOrUpdateEvent(mEventTable);
            }

            if (checkActivity()) {
                ((MainActivity) getActivity()).notifyEventDetailClose(false);
            }
            fragmentClosed = true;
        }

        return fragmentClosed;
    }

    public String getDisplayEventId() {
        // Returns the argument id even when the event itself has not been loaded yet.
        return mEventId;
    }
}
