/*
 * Shows the detail screen for inviting one contact to meet: their name, avatar, selected phone
 * number and country code, plus a button that sends the invite. The fragment binds the views and
 * forwards user actions, while an InviteDetailPresenterImpl holds the contact data and calls back
 * through InviteDetailViewInterface to refresh each view. The presenter is built in onAttach from
 * the arguments set by newInstance, so those arguments must exist before onCreateView asks it for
 * contact data. Backend results arrive through handleMessage, and the isSendingInvite flag blocks
 * a second send until a reply or onResume clears it.
 */
package com.zendenix.jink.map.invite;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;
import com.zendenix.jink.model.Const;

public class InviteDetailFragment extends AbstractJinkFragment implements InviteDetailViewInterface {

    public static final String BUNDLE_USER_NAME_KEY = "USER_NAME_BUNDLE_KEY";
    public static final String BUNDLE_USER_PHONE_KEY = "USER_PHONE_BUNDLE_KEY";
    public static final String BUNDLE_AVATAR_KEY = "AVATAR_BUNDLE_KEY";
    public static final String BUNDLE_CURRENT_FRAGMENT_KEY = "CURRENT_FRAGMENT_BUNDLE_KEY";

    private Button mBackButton;
    private ImageView mCountryFlag;
    private ImageView mDivider;
    private TextView mCountryCodeText;
    private RelativeLayout mCountryCodeRelativeLayout;
    private TextView mPhoneTextView;
    private ImageView mArrowImageView;
    private LinearLayout mPhoneLinearLayout;
    private TextView mNameTextView;
    private ImageView mAvatarView;
    private View mPhoneListLayout;
    private ListView mPhoneListView;

    private Button mMeetButton;

    private View mDetailInstructionLayout;

    /**
     * True while the phone-number list overlay is visible; openPhoneList sets it and closeList
     * clears it.
     */
    public boolean isListOpen = false;
    /**
     * Guards the meet button so repeated taps send only one invite; cleared on a backend reply in
     * handleMessage and on every onResume.
     */
    private boolean isSendingInvite = false;
    /**
     * Set only after a successful meet creation, so onDetach dismisses the progress dialog only on
     * that path.
     */
    private boolean isInviteSuccessful = false;

    private View view;

    InviteDetailPresenterImpl mPresenter = null;

    /**
     * Packs the contact name, phone list, source screen and avatar bytes into the arguments
     * bundle, which the presenter reads in onAttach.
     */
    public static InviteDetailFragment newInstance(ContactInfo userContactInfo, int currentFragment, byte[] avatar) {
        InviteDetailFragment fragment = new InviteDetailFragment();
        Bundle bundle = new Bundle(4);
        bundle.putString(BUNDLE_USER_NAME_KEY, userContactInfo.name);
        bundle.putStringArrayList(BUNDLE_USER_PHONE_KEY, userContactInfo.phoneNumbers);
        bundle.putInt(BUNDLE_CURRENT_FRAGMENT_KEY, currentFragment);
        bundle.putByteArray(BUNDLE_AVATAR_KEY, avatar);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Utils.printLog(getActivity().getPackageName(), "onAttach");
        // The presenter is created here rather than in onCreateView, because onCreateView calls
        // initUI and getUserContactInfo on it.
        mPresenter = new InviteDetailPresenterImpl(this);
        if (getArguments() == null) {
            printLog("bundle is no any data");
        } else {
            mPresenter.initData(getActivity(), getArguments());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Without a successful invite the dialog is left as it is; onResume dismisses it
        // separately.
        if (isInviteSuccessful && checkDismissCondition())
            Utils.dismissProgressDialog();
    }

    /**
     * The progress dialog is dismissed unless the list instruction
     * has been shown and the event list fragment exists.
     */
    private boolean checkDismissCondition() {
        return !(getDataHelper().readBoolean("INSTRUCTION_LIST") && Navigator.fragment().isExist("FRAGMENT_EVENT_LIST"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.printLog(getActivity().getPackageName(), "InviteDetail onCreateView");
        // Every view must be bound before initUI below, since the view-interface methods at the
        // end of this class write to these fields.
        view = inflater.inflate(R.layout.fragment_invite_detail, container, false);

        mBackButton = (Button) view.findViewById(R.id.invite_detail_back_button);
        mCountryFlag = (ImageView) view.findViewById(R.id.invite_detail_country_code_flag);
        mDivider = (ImageView) view.findViewById(R.id.invite_detail_divider_imageview);
        mCountryCodeText = (TextView) view.findViewById(R.id.invite_detail_country_code_text_textview);
        mCountryCodeRelativeLayout = (RelativeLayout) view.findViewById(R.id.invite_detail_country_code_relative);
        mPhoneTextView = (TextView) view.findViewById(R.id.invite_detail_phone_textview);
        mArrowImageView = (ImageView) view.findViewById(R.id.invite_detail_arrow);
        mPhoneLinearLayout = (LinearLayout) view.findViewById(R.id.invite_detail_phone_linearlayout);
        mNameTextView = (TextView) view.findViewById(R.id.invite_detail_username_textview);
        mMeetButton = (Button) view.findViewById(R.id.invite_detail_meet_button);
        mAvatarView = (ImageView) view.findViewById(R.id.invite_detail_avatar_imageview);
        mPhoneListLayout = view.findViewById(R.id.invite_detail_phone_listview_layout);
        mPhoneListView = (ListView) view.findViewById(R.id.invite_detail_phone_listview);
        mDetailInstructionLayout = view.findViewById(R.id.invite_detail_instruction_layout);

        mPresenter.initUI();

        mBackButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                Navigator.fragment().pop();
            }
        });

        mCountryCodeText.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                openCountryCodeChooser();
            }
        });

        mCountryFlag.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                openCountryCodeChooser();
            }
        });

        // The phone row opens the list only when the count is not exactly one; with three numbers
        // it opens, and with one it stays inert while isOneNumber hides the arrow.
        if (mPresenter.getUserContactInfo().phoneNumbers.size() != 1) {
            mPhoneLinearLayout.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    openPhoneList();
                }
            });
        }

        mMeetButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                // The flag is set before sendJink, so a second tap made while the request is
                // pending does nothing.
                if (!isSendingInvite) {
                    isSendingInvite = true;
                    mPresenter.sendJink();
                }
            }
        });

        checkInviteDetailInstruction();

        return view;
    }

    private void openCountryCodeChooser() {
        Navigator.openFragment().countryCodeChooser();
    }

    /**
     * Shows the one-time instruction overlay; the flag is saved as soon as the overlay is shown,
     * not when it is tapped away, so it never returns on later visits.
     */
    private void checkInviteDetailInstruction() {
        if (!getDataHelper().readBoolean("INSTRUCTION_DETAIL")) {
            mDetailInstructionLayout.setVisibility(View.VISIBLE);
            mDetailInstructionLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDetailInstructionLayout.setVisibility(View.GONE);
                }
            });

            getDataHelper().writeData("INSTRUCTION_DETAIL", true);
        }
    }

    private void openPhoneList() {
        isListOpen = true;
        mPhoneListLayout.setVisibility(View.VISIBLE);
        // A new adapter is built on each open, so the list reflects the presenter's current phone
        // numbers.
        mPhoneListView.setAdapter(new InvitePhoneListAdapter(getActivity(), mPresenter));

        mPhoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                ContactInfo userInfo = mPresenter.getUserContactInfo();
                // A position equal to the number count is the row after the last number, for
                // example position 3 with three numbers; it only closes the list without changing
                // the phone.
                if (position == userInfo.phoneNumbers.size()) {
                    closeList();
                } else {
                    // Stores the chosen number and lets the presenter refresh the phone row before
                    // the overlay is hidden.
                    mPresenter.setPhone(userInfo.phoneNumbers.get(position));
                    mPresenter.recheckPhoneLayoutUI();
                    closeList();
                }
            }
        });
    }

    public void closeList() {
        isListOpen = false;
        mPhoneListLayout.setVisibility(View.GONE);
    }

    /**
     * Called from outside this class with the chosen country; the presenter updates its country
     * and then reformats the shown number for it.
     */
    public void setCountryCode(String countryName) {
        Utils.printLog(getActivity().getPackageName(), "inviteDetail");
        mPresenter.setCountryInfo(countryName);
        mPresenter.updatePhoneNumberUI();
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // On a created meet, the presenter takes the reply object, the jink count is raised,
            // and the first-jink dialog appears only while that flag is unset. The send guard is
            // then released and the screen moves on to the map.
            case Const.ON_BACKEND_MEET_CREATED:
                DataHelper dataHelper = getDataHelper();

                mPresenter.updateCallbackUserInfo(message.obj);

                // update user's jinks count
                Utils.incrementJinkCount();

                // show the first jink dialog if needed
                if (!dataHelper.readBoolean("FIRST_JINK_SUCCESS")) {
                    mPresenter.showFirstJinkDialog(getActivity());
                }

                isSendingInvite = false;
                isInviteSuccessful = true;

                moveToMapFromInvite();
                break;

            // This message code only releases the send guard, so the meet button works again.
            case 805306376:
                isSendingInvite = false;
                break;

            case Const.ON_POST_FIRST_JINK_UPDATE_NAME_SUCCESS:
                // Resends the invite after the first-jink name update succeeds; isSendingInvite is
                // not touched here.
                mPresenter.sendJink();
                break;

            default:
                break;
        }
        // Returns false for every message, including the handled ones.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to this screen always re-enables sending and clears any progress dialog left
        // open.
        isSendingInvite = false;
        Utils.dismissProgressDialog();
    }

    @Override
    public void updatePhoneText(String text) {
        mPhoneTextView.setText(text);
    }

    @Override
    public void updateAvatarView() {
        // The presenter's bitmap is used directly for its size, so it must not be null here.
        Bitmap photo = mPresenter.getAvatar();
        mAvatarView.setImageDrawable(new RoundedAvatarDrawable(photo, photo.getHeight(), photo.getWidth()));
    }

    /**
     * The three init*UI methods pick the back-button background that matches the screen the user
     * came from.
     */
    @Override
    public void initKeypadUI() {
        mBackButton.setBackgroundResource(R.drawable.btn_back_keypad_order_selector);
    }

    @Override
    public void initRecentUI() {
        mBackButton.setBackgroundResource(R.drawable.btn_back_recent_order_selector);
    }

    @Override
    public void initContactbookUI() {
        mBackButton.setBackgroundResource(R.drawable.btn_back_all_order_selector);
    }

    @Override
    public void hasPlusSign(boolean hasPlus) {
        // When the number already carries a plus sign, the country code picker and its divider are
        // hidden, since no code needs to be chosen.
        if (hasPlus) {
            mCountryCodeRelativeLayout.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);
        } else {
            mCountryCodeRelativeLayout.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void isOneNumber(boolean isOne) {
        if (isOne) {
            mArrowImageView.setVisibility(View.GONE);
            // A single number is shown in a different text color, without the arrow that signals a
            // choosable list.
            mPhoneTextView.setTextColor(getResources().getColor(R.color.group_list_item_status));
        } else {
            mArrowImageView.setVisibility(View.VISIBLE);
            mPhoneTextView.setTextColor(getResources().getColor(R.color.tab_bar_divider));
        }
    }

    @Override
    public void updateNameText() {
        mNameTextView.setText(mPresenter.getName());
    }

    @Override
    public void updateCountryFlag() {
        Resources res = getResources();
        // The flag drawable is looked up by name, using the presenter's country name as the
        // resource name in this app's package.
        int id = res.getIdentifier(mPresenter.getCountryName(), "drawable", getActivity().getPackageName());
        Bitmap smallFlagIcon = BitmapFactory.decodeResource(getResources(), id);
        mCountryFlag.setImageDrawable(new RoundedAvatarDrawable(smallFlagIcon, smallFlagIcon.getHeight(), smallFlagIcon.getWidth()));
    }

    @Override
    public void updateCountryCodeText() {
        // Prefixes the numeric code with a plus sign, so 44 shows as "+44".
        mCountryCodeText.setText("+" + mPresenter.getCountryCode());
    }

    @Override
    public String getCountryCodeText() {
        // Returns the shown text, including the leading plus sign set by updateCountryCodeText.
        return mCountryCodeText.getText().toString();
    }
}
