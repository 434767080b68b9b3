/*
 * Hosts the invite screen: a three-page ViewPager of recent, contacts and keypad fragments, driven
 * by three tab buttons with indicators, plus a back button that pops this fragment. Page changes
 * and button taps both restyle the tabs through setTabButton and store the chosen index, which
 * onCreateView reads back to reopen the last tab, or contacts by default. Fields hold the child
 * fragments and are kept current by the pager adapter's instantiateItem. Through them, page
 * selection opens or closes the keypad keyboard and reloads and resets the contacts list. A
 * PROGRESS_DIALOG_ANIMATION_DONE message shows a one-time contact instruction overlay.
 */
package com.zendenix.jink.map.invite;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.model.Const;

public class InviteBaseFragment extends AbstractJinkFragment {
	/**
	 * These indices are the pager positions and the values stored under KEY_LAST_VISIT_INDEX.
	 */
	public static final int TAB_INDEX_RECENT = 0;
	public static final int TAB_INDEX_CONTACTS = 1;
	public static final int TAB_INDEX_KEYPAD = 2;

	/**
	 * Data-helper key for the last tab. onCreateView reads it with contacts as the default.
	 */
	private final String KEY_LAST_VISIT_INDEX = "KEY_LAST_VISIT_INDEX";

	ViewPager mInviteViewPager = null;
	InviteFragmentPagerAdapter mTabAdapter = null;

	Button mRecentTabButton = null;
	Button mAllTabButton = null;
	Button mPhoneTabButton = null;

	ImageView mRecentTabIndicator;
	ImageView mAllTabIndicator;
	ImageView mPhoneTabIndicator;

	/**
	 * Null until the adapter creates or reattaches that page, and null again after onDestroyView;
	 * the listeners check for null before calling into these fragments.
	 */
	InviteRecentFragment mInviteRecentFragment = null;
	InviteAllFragment mInviteAllFragment = null;
	InvitePhoneFragment mInvitePhoneFragment = null;

	public InviteBaseFragment() {

	}

	public static final InviteBaseFragment newInstance() {
		return new InviteBaseFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_invite_base, container,
				false);

		view.findViewById(R.id.invite_back_to_map).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Navigator.fragment().pop();
					}
				});

		mInviteViewPager = (ViewPager) view.findViewById(R.id.invite_viewpager);
		mTabAdapter = new InviteFragmentPagerAdapter();
		mInviteViewPager.setAdapter(mTabAdapter);
		mInviteViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				// Restyles the tabs for swipes as well as for button taps.
				setTabButton(index);
				// Only the keypad page keeps the keyboard open; moving to any other page closes
				// it.
				if (index == TAB_INDEX_KEYPAD) {
					if (mInvitePhoneFragment != null) {
						mInvitePhoneFragment.openKeyboard();
					}
				} else {
					if (mInvitePhoneFragment != null) {
						mInvitePhoneFragment.closeKeyboard();
					}
				}
				
				if (TAB_INDEX_CONTACTS == index) {
					if (mInviteAllFragment != null) {
						// Requests a non-forced load, then init clears any leftover search so that
						// the full list shows.
						mInviteAllFragment.fetchAddressBook(false);
						mInviteAllFragment.init();						
					}
				}
				
				// Stored so that the next visit opens on this tab.
				getDataHelper().writeData(KEY_LAST_VISIT_INDEX, index);
			}
		});

		mRecentTabButton = (Button) view.findViewById(R.id.invite_recent_button);
		mRecentTabButton.setEnabled(false);
		mRecentTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button selects the page, stores the index and restyles the tabs itself,
				// without relying on the page listener.
				mInviteViewPager.setCurrentItem(TAB_INDEX_RECENT);
				getDataHelper().writeData(KEY_LAST_VISIT_INDEX, TAB_INDEX_RECENT);
				setTabButton(TAB_INDEX_RECENT);
			}
		});

		mRecentTabIndicator = (ImageView) view
				.findViewById(R.id.invite_recent_indicator_imageview);

		mAllTabButton = (Button) view.findViewById(R.id.invite_all_button);
		mAllTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInviteViewPager.setCurrentItem(TAB_INDEX_CONTACTS);
				getDataHelper().writeData(KEY_LAST_VISIT_INDEX,
						TAB_INDEX_CONTACTS);
				if (mInviteAllFragment != null) {
					// Also requests a non-forced load; unlike page selection, this does not reset
					// the search.
					mInviteAllFragment.fetchAddressBook(false);
				}
				setTabButton(TAB_INDEX_CONTACTS);
			}
		});

		mAllTabIndicator = (ImageView) view
				.findViewById(R.id.invite_all_indicator_imageview);

		mPhoneTabButton = (Button) view.findViewById(R.id.invite_phone_button);
		mPhoneTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInviteViewPager.setCurrentItem(TAB_INDEX_KEYPAD);
				getDataHelper()
						.writeData(KEY_LAST_VISIT_INDEX, TAB_INDEX_KEYPAD);
				setTabButton(TAB_INDEX_KEYPAD);
			}
		});
		mPhoneTabIndicator = (ImageView) view
				.findViewById(R.id.invite_phone_indicator_imageview);

		// On a first visit nothing is stored, so the contacts tab opens.
		int lastVisitedIndex = getDataHelper().readInt(KEY_LAST_VISIT_INDEX,
				TAB_INDEX_CONTACTS);
		mInviteViewPager.setCurrentItem(lastVisitedIndex);
		// getItem creates a fragment only when its field is null. Instances made here are
		// therefore handed to the pager, with the contacts fetch or keypad keyboard already
		// requested, unless the child manager still holds that tab's fragment.
		if (lastVisitedIndex == TAB_INDEX_CONTACTS) {
			// Created with true so that the contacts load starts as soon as its view is built.
			mInviteAllFragment = InviteAllFragment.newInstance(true);
		} else if (lastVisitedIndex == TAB_INDEX_KEYPAD) {
			mInvitePhoneFragment = new InvitePhoneFragment();
			// The keyboard is requested up front, as onPageSelected does on later visits to the
			// keypad.
			mInvitePhoneFragment.openKeyboard();
		}
		return view;
	}

	/**
	 * Shows the overlay only while the "INSTRUCTION_CONTACT" flag is unset, and needs getView() to
	 * be non-null. The flag is written at once, so the overlay appears only once even if it is
	 * never tapped away.
	 */
	private void checkContactInstrcution() {
		if (!getDataHelper().readBoolean("INSTRUCTION_CONTACT")) {
			final View inviteContactInstructionLayout = getView().findViewById(
					R.id.invite_contact_instruction_layout);
			inviteContactInstructionLayout.setVisibility(View.VISIBLE);
			inviteContactInstructionLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							inviteContactInstructionLayout.setVisibility(View.GONE);
						}
					});
			getDataHelper().writeData("INSTRUCTION_CONTACT",
					true);

		}
	}

	@Override
	public void onDestroyView() {
		// Drops the child references with the view. After a rebuild, instantiateItem assigns them
		// to the fragments the pager actually attaches, and getItem makes new ones where none
		// exist.
		mInvitePhoneFragment = null;
		mInviteAllFragment = null;
		mInviteRecentFragment = null;
		super.onDestroyView();
	}

	/**
	 * Pages belong to this fragment's child fragment manager, so they are managed with it rather
	 * than with the activity.
	 */
	public class InviteFragmentPagerAdapter extends FragmentPagerAdapter {

		/**
		 * One page per TAB_INDEX constant, positions 0 to 2.
		 */
		final int PAGE_COUNT = 3;

		public InviteFragmentPagerAdapter() {
			super(InviteBaseFragment.this.getChildFragmentManager());
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Keeps the fields on the fragments the pager actually shows, including reattached ones.
			Object item = super.instantiateItem(container, position);
			switch (position) {
			case TAB_INDEX_RECENT:
				mInviteRecentFragment = (InviteRecentFragment) item;
				break;
			case TAB_INDEX_CONTACTS:
				mInviteAllFragment = (InviteAllFragment) item;
				break;
			case TAB_INDEX_KEYPAD:
				mInvitePhoneFragment = (InvitePhoneFragment) item;
				break;
			}
			return item;
		}

		@Override
		public Fragment getItem(int position) {

			AbstractJinkFragment fragment = null;
			switch (position) {
			case TAB_INDEX_RECENT:
				if (mInviteRecentFragment == null) {
					mInviteRecentFragment = InviteRecentFragment
							.newInstance();
				}
				fragment = mInviteRecentFragment;
				break;
			case TAB_INDEX_CONTACTS:
				if (mInviteAllFragment == null) {
					mInviteAllFragment = InviteAllFragment.newInstance(false);
				}
				fragment = mInviteAllFragment;
				break;
			case TAB_INDEX_KEYPAD:
				if (mInvitePhoneFragment == null) {
					mInvitePhoneFragment = InvitePhoneFragment.newInstance();
				}
				fragment = mInvitePhoneFragment;
				break;
			}
			return fragment;
		}
	}

	/**
	 * The selected tab is disabled so it cannot be tapped again, and it gets the focused icon,
	 * divider-coloured text and a visible indicator. The other two are enabled, with the normal
	 * icon, gray text and a hidden indicator. Any other index leaves the buttons unchanged.
	 */
	private void setTabButton(int index) {
		switch (index) {
		case TAB_INDEX_RECENT:
			mRecentTabButton.setEnabled(false);
			mAllTabButton.setEnabled(true);
			mPhoneTabButton.setEnabled(true);

			mRecentTabButton.setTextColor(getResources().getColor(
					R.color.tab_bar_divider));
			mRecentTabButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.invite_btn_tab_recent_order_focused),
							null, null);
			mRecentTabIndicator.setVisibility(View.VISIBLE);

			mAllTabButton.setTextColor(getResources().getColor(
					R.color.tab_bar_background_gray));
			mAllTabButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.invite_btn_tab_all_order_normal),
							null, null);
			mAllTabIndicator.setVisibility(View.INVISIBLE);

			mPhoneTabButton.setTextColor(getResources().getColor(
					R.color.tab_bar_background_gray));
			mPhoneTabButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.invite_btn_tab_keypad_order_normal),
							null, null);
			mPhoneTabIndicator.setVisibility(View.INVISIBLE);
			break;
		case TAB_INDEX_CONTACTS:
			mRecentTabButton.setEnabled(true);
			mAllTabButton.setEnabled(false);
			mPhoneTabButton.setEnabled(true);

			mRecentTabButton.setTextColor(getResources().getColor(
					R.color.tab_bar_background_gray));
			mRecentTabButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.invite_btn_tab_recent_order_normal),
							null, null);
			mRecentTabIndicator.setVisibility(View.INVISIBLE);

			mAllTabButton.setTextColor(getResources().getColor(R.color.tab_bar_divider));
			mAllTabButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.invite_btn_tab_all_order_focused),
							null, null);
			mAllTabIndicator.setVisibility(View.VISIBLE);

			mPhoneTabButton.setTextColor(getResources().getColor(
					R.color.tab_bar_background_gray));
			mPhoneTabButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.invite_btn_tab_keypad_order_normal),
							null, null);
			mPhoneTabIndicator.setVisibility(View.INVISIBLE);
			break;
		case TAB_INDEX_KEYPAD:
			mRecentTabButton.setEnabled(true);
			mAllTabButton.setEnabled(true);
			mPhoneTabButton.setEnabled(false);

			mRecentTabButton.setTextColor(getResources().getColor(
					R.color.tab_bar_background_gray));
			mRecentTabButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.invite_btn_tab_recent_order_normal),
							null, null);
			mRecentTabIndicator.setVisibility(View.INVISIBLE);
			mAllTabButton.setTextColor(getResources().getColor(
					R.color.tab_bar_background_gray));
			mAllTabButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.invite_btn_tab_all_order_normal),
							null, null);
			mAllTabIndicator.setVisibility(View.INVISIBLE);
			mPhoneTabButton.setTextColor(getResources().getColor(R.color.tab_bar_divider));
			mPhoneTabButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.invite_btn_tab_keypad_order_focused),
							null, null);
			mPhoneTabIndicator.setVisibility(View.VISIBLE);

			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Request to show the contact instruction overlay
		case Const.PROGRESS_DIALOG_ANIMATION_DONE:
			checkContactInstrcution();
			break;
		}
		return false;
	}

}
