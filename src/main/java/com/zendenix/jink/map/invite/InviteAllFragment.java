/*
 * Shows the address book as an expandable list of contact groups, with every group expanded, a
 * header button for the current user and a search box that narrows the list. Contacts arrive
 * through handleMessage as ON_ADDRESS_CONTACTS_LOADED, which builds an adapter over the full list
 * mContactGroup. Typing in the box runs the adapter's filter against that full list and swaps in a
 * new adapter over the matches. Every adapter swap is followed by expandAll, and
 * mContactListAdapter is kept on the adapter currently set on the list, so child clicks read what
 * is displayed. Pull-to-refresh forces a reload and stays disabled until finishRefreshContact
 * runs.
 */
package com.zendenix.jink.map.invite;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.model.ContactGroup;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.ArrayList;

public class InviteAllFragment extends AbstractJinkFragment implements TextView.OnEditorActionListener {

	/**
	 * Argument key telling the fragment whether to start loading contacts as soon as its view is
	 * built.
	 */
	private static final String FETCH_DATA_BUNDLE_KEY = "FETCH_DATA";

	private EditText mSearchView = null;
	private Button mSelfButton = null;
	private ExpandableListView mContactListView = null;

	private ArrayList<ContactGroup> mContactGroup= new ArrayList<ContactGroup>();
	private ContactListAdapter mContactListAdapter = null;
	private ArrayList<ContactGroup>  mFilterGroup = new ArrayList<ContactGroup>();

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView mNoResultText;

	private View view;

	/**
	 * Copied from the arguments in onCreate; it stays false when no arguments were set.
	 */
	private boolean mFetchedDataOnCreated = false;

	public InviteAllFragment() {
	}

	/**
	 * The flag goes into the arguments bundle so that it survives the framework recreating the
	 * fragment through the no-argument constructor.
	 */
	public static InviteAllFragment newInstance(boolean fetchDataOnCreated) {
		InviteAllFragment f = new InviteAllFragment();
		Bundle b = new Bundle(1);
		b.putBoolean(FETCH_DATA_BUNDLE_KEY, fetchDataOnCreated);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mFetchedDataOnCreated = bundle.getBoolean(FETCH_DATA_BUNDLE_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_invite_contact_all,
				container, false);

		mSearchView = (EditText) view
				.findViewById(R.id.invite_contact_all_searchview);
		mNoResultText = (TextView) view
				.findViewById(R.id.invite_contact_all_no_result_text);

		FrameLayout mSelfLayout = (FrameLayout) View.inflate(getActivity(),
				R.layout.btn_invite_contact_all_self, null);
		mSelfButton = (Button) mSelfLayout
				.findViewById(R.id.invite_contact_all_self_button);
		// The label has the form "name:phone"; handleMessage rebuilds it on
		// ON_LOCAL_USER_DATA_UPDATED.
		mSelfButton.setText(getDataHelper().getCurrentUserName() + ":"
				+ getDataHelper().getCurrentUserPhone());

		mSelfButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				Navigator.openFragment().setting();
				Utils.hideSoftKeyboard(mSearchView);
			}
		});

		mContactListView = (ExpandableListView) view
				.findViewById(R.id.invite_contact_all_listview);

		mContactListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(
							ExpandableListView parent, View v, int groupPosition,
							int childPosition, long id) {
						// Reads from the current adapter, so while a search is active the
						// positions refer to the filtered groups.
						ContactInfo contactInfo = mContactListAdapter.getChild(
								groupPosition, childPosition);
						Navigator.openFragment().inviteDetail(contactInfo, InviteBaseFragment.TAB_INDEX_CONTACTS, null);
						Utils.hideSoftKeyboard(mSearchView);
				
						return false;
					}

				});


		mContactListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Asks the enclosing layouts not to intercept this gesture, so the list keeps the
				// scroll. Returning false leaves normal list handling in place.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				Utils.hideSoftKeyboard(mSearchView);
				mSearchView.clearFocus();
				return false;
			}
		});
		
		// The self button becomes the list's first row. It is added here, before handleMessage
		// sets any adapter.
		mContactListView.addHeaderView(mSelfLayout);
		mContactListView.setTextFilterEnabled(true);

		mSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mContactListAdapter != null) {
					// Skipped until the first contacts have loaded, because no adapter exists
					// before then.
					mContactListAdapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only hides the self button; publishResults shows it again once the box is empty.
				if (!TextUtils.isEmpty(s)) {
					mSelfButton.setVisibility(View.GONE);
				}
			}
		});
		
		// The list is filled only when handleMessage later receives ON_ADDRESS_CONTACTS_LOADED.
		if (mFetchedDataOnCreated) { 
			fetchAddressBook(false);
		}

		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swiperefresh);

		mSwipeRefreshLayout.setColorScheme(R.color.swipe_color_1,
				R.color.swipe_color_2, R.color.swipe_color_3,
				R.color.swipe_color_4);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Disabled so that another pull cannot start while the forced reload runs;
				// finishRefreshContact turns it back on.
				mSwipeRefreshLayout.setEnabled(false);
				fetchAddressBook(true);
			}
		});
	
		// The spinner shows from the start until a contacts load reaches finishRefreshContact.
		mSwipeRefreshLayout.setRefreshing(true);

		return view;
	}

	/**
	 * Ends both the initial load and a pull-to-refresh. The activity is told only while the
	 * fragment is still attached.
	 */
	private void finishRefreshContact() {
		mSwipeRefreshLayout.setRefreshing(false);
		mSwipeRefreshLayout.setEnabled(true);

		if (getActivity() != null)
			((MainActivity)getActivity()).onProgressAnimationEnd();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Search, next and unspecified actions are consumed by just hiding the keyboard, since
		// filtering already happens on every keystroke.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_NEXT
				|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
			Utils.hideSoftKeyboard(mSearchView);
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Address book groups delivered in msg.obj
		case Const.ON_ADDRESS_CONTACTS_LOADED:
			// A message without groups is ignored, and the spinner keeps running.
			if (msg.obj != null) {
				mContactGroup = (ArrayList<ContactGroup>) msg.obj;
				mContactListAdapter = new ContactListAdapter(mContactGroup);
				mContactListView.setAdapter(mContactListAdapter);
				expandAll();
				getProgressDialog().dismiss();
				finishRefreshContact();
				Utils.hideSoftKeyboard(mSearchView);
				// Clearing the search text goes through the TextWatcher, which filters with an
				// empty constraint and rebuilds the adapter over the full list.
				init();
			}
			break;
		// Current user's name or phone changed
		case Const.ON_LOCAL_USER_DATA_UPDATED:
			mSelfButton.setText(getDataHelper().getCurrentUserName() + ":"
					+ getDataHelper().getCurrentUserPhone());
			break;
		}
		return false;
	}

	/**
	 * Asks the data helper for the address book, forcing a reload when forceRefresh is true.
	 */
	public void fetchAddressBook(boolean forceRefresh) {
		if (getDataHelper() != null || forceRefresh) {
			if(!getDataHelper().getAddressBook(forceRefresh)){
			}
		}
		
	}

	/**
	 * Resets the search state. It runs after each load and when the parent selects the contacts
	 * tab.
	 */
	public void init() {
		mSearchView.setText("");
		mNoResultText.setVisibility(View.GONE);
	}

	/**
	 * Shows one snapshot of groups. A new instance is made for each load and each filter result
	 * instead of updating an existing one.
	 */
	private class ContactListAdapter extends BaseExpandableListAdapter 
		implements Filterable{
		LayoutInflater mInflater;
		private DataFilter  mFilter = null;
		/**
		 * Filled once in the constructor, so later changes to the passed list, such as
		 * mFilterGroup being cleared, do not change what this adapter shows.
		 */
		private ArrayList<ContactGroup> mDisplayList = new ArrayList<ContactGroup>();
		
		public ContactListAdapter(ArrayList<ContactGroup> list) {
			mDisplayList.addAll(list);
			mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getGroupCount() {
			return mDisplayList.size();
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return mDisplayList.get(groupPosition).contactInfoList.size();
		}
		@Override
		public ContactGroup getGroup(int groupPosition) {
			return mDisplayList.get(groupPosition);
		}
		@Override
		public ContactInfo getChild(int groupPosition, int childPosition) {
			return mDisplayList.get(groupPosition).contactInfoList
					.get(childPosition);
		}
		/**
		 * Every group and child reports id 0 and hasStableIds returns false, so these ids carry no
		 * identity.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates only otherwise; in both cases
			// the text is bound again.
			View view = convertView;
			TextView t;

			if (view == null) {
				view = mInflater.inflate(R.layout.invite_all_header, null);
			}

			t = (TextView) view.findViewById(R.id.invite_all_header_textview);
			t.setText(mDisplayList.get(groupPosition).title.trim());

			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;
			TextView t;

			if (view == null) {
				view = mInflater.inflate(R.layout.invite_all_item, null);
			}

			t = (TextView) view.findViewById(R.id.invite_all_item_textview);
			t.setText(mDisplayList.get(groupPosition).contactInfoList
					.get(childPosition).name);

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public Filter getFilter() {
			if (mFilter == null)
				mFilter = new DataFilter();
			return mFilter;
		}

		private class DataFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if (constraint != null && constraint.length() != 0) {
					ArrayList<ContactGroup> tempList = new ArrayList<ContactGroup>();
					String constraintString = constraint.toString()
							.toLowerCase();
					for (ContactGroup contact : mContactGroup) {
						ContactGroup group = new ContactGroup();
						group.title = contact.title;

						// A name match adds the contact and skips the phone check, so each contact
						// is added at most once.
						for (ContactInfo item : contact.contactInfoList) {
							String contactName = item.name.toLowerCase();
							if (contactName.contains(constraintString)) {
								group.contactInfoList.add(item);
								continue;
							}
							for (String s : item.phoneNumbers) {
								if (contactName.contains(constraintString)
										|| s.contains(constraintString)) {
									group.contactInfoList.add(item);
									break;
								}
							}
						}

						// Groups with no match are dropped, so no empty header is shown.
						if (group.contactInfoList.size() != 0)
							tempList.add(group);
					}
					results.count = tempList.size();
					results.values = tempList;
				} else {
					// A null or empty constraint returns the full list object itself.
					results.count = mContactGroup.size();
					results.values = mContactGroup;
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread and decides visibility from the box's current text, not
				// the constraint. Empty box: hides the no-result text and shows the self button.
				// Text with zero groups: shows the no-result text and hides the self button.
				// Otherwise: hides the no-result text and leaves the self button as
				// afterTextChanged set it.
				if (TextUtils.isEmpty(mSearchView.getText())) {
					mNoResultText.setVisibility(View.GONE);
					mSelfButton.setVisibility(View.VISIBLE);
				} else if (results.count == 0) {
					mNoResultText.setVisibility(View.VISIBLE);
					mSelfButton.setVisibility(View.GONE);
				} else {
					mNoResultText.setVisibility(View.GONE);
				}

				if (results.values != null) {
					mFilterGroup.clear();
					// mFilterGroup is only staging: the constructor copies it again, so the new
					// adapter holds a list of its own.
					mFilterGroup.addAll((ArrayList<ContactGroup>) results.values);
					mContactListAdapter = new ContactListAdapter(mFilterGroup);

					mContactListView.setAdapter(mContactListAdapter);
					mContactListView.postInvalidate();
					// A newly set adapter starts with its groups collapsed, so they are expanded
					// again.
					expandAll();
				}
			}
		}
	}

	/**
	 * Reads mContactListAdapter, so it must run after each setAdapter to expand the groups of the
	 * adapter now shown.
	 */
	private void expandAll() {
		int count = mContactListAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			mContactListView.expandGroup(i);
		}
	}
}
