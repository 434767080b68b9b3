/*
 * Tracks the fragments placed in the activity's container in a stack of tag strings that mirrors
 * the fragment manager. Each add, put and pop commits its transaction at once and then pushes or
 * pops the tag, so the stack and the manager stay in step. Every operation returns either this
 * transactor or a shared locked instance whose calls do nothing, so a chain such as
 * ifExist(tag).pop() stops quietly once a check fails. OpenAction turns each screen into one
 * tagged add, and eventDetail and chatHistory first pop back to the root fragment.
 */
package com.zendenix.jink.components.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zendenix.jink.R;
import com.zendenix.jink.components.context.LogFragment;
import com.zendenix.jink.components.fragment.CountryChooserFragment;
import com.zendenix.jink.map.MapEventFragment;
import com.zendenix.jink.map.chat.ChatHistoryFragment;
import com.zendenix.jink.map.chat.ChatHistoryFragmentBuilder;
import com.zendenix.jink.map.contact.SelectContactFragmentBuilder;
import com.zendenix.jink.map.event.CreateEventFragment;
import com.zendenix.jink.map.event.CreateEventPlace;
import com.zendenix.jink.map.event.EventDetailFragment;
import com.zendenix.jink.map.event.EventDetailFragmentBuilder;
import com.zendenix.jink.map.event.SearchPlaceFragment;
import com.zendenix.jink.map.invite.InviteDetailFragment;
import com.zendenix.jink.map.setting.FeedbackFragment;
import com.zendenix.jink.map.setting.SettingsFragment;
import com.zendenix.jink.map.setting.WebviewFragment;
import com.zendenix.jink.map.setting.WebviewFragmentBuilder;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.onboarding.OnboardingPhoneFragment;
import com.zendenix.jink.onboarding.OnboardingPhoneFragmentBuilder;
import com.zendenix.jink.onboarding.OnboardingPinFragment;
import com.zendenix.jink.tutorial.TutorialFragment;
import com.zendenix.jink.tutorial.TutorialPagerFragment;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Keeps track of the fragments added to the activity's container.
 * A locked transactor ignores all operations.
 */
public class FragmentTransactor {

    /**
     * Shared no-op target returned by every chainable method when it refuses or fails. It is built
     * with a null activity, so asking it for a fragment manager throws.
     */
    private static final FragmentTransactor mLockedTransactor = new FragmentTransactor(true);

    private final OpenAction mOpenAction;

    private final String TAG = FragmentTransactor.class.getSimpleName();
	/**
	 * Only the boolean constructor sets this, and no method clears it.
	 */
	private boolean mLocked = false;
    /**
     * Tags in push order; index 0 is the root fragment added by addSolo or resetSolo, and peek()
     * is the fragment on top.
     */
    private Stack<String> mTags;
    /**
     * Soft reference, so the activity can be collected; once it is, every fragment-manager call
     * below throws.
     */
    private SoftReference<FragmentActivity> mActivity;

    public FragmentTransactor(FragmentActivity activity) {
    	mActivity = new SoftReference<>(activity);
        mTags = new Stack<>();
        mOpenAction = new OpenAction();
	}

	/**
	 * Chains to the activity constructor with null, so a locked instance has no activity.
	 */
	public FragmentTransactor(boolean locked) {
		this(null);
		mLocked = locked;
	}

    public FragmentManager getFragmentManager() {
        try {
            // A collected or null activity makes get() return null; the NullPointerException is
            // printed and then rethrown, not swallowed.
            return mActivity.get().getSupportFragmentManager();
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw e;
        }
    }

	private boolean isLocked() {
		return mLocked;
	}

    /**
     * Controller for opening fragment.
     */

    public class OpenAction {

        /**
         * addSolo clears every tracked fragment first, so the map becomes the only root entry.
         */
        public void map() {
            addSolo(MapEventFragment.newInstance(), "FRAGMENT_MAP");
        }

        public void feedback() {
            put(FeedbackFragment.newInstance(), "FRAGMENT_FEEDBACK");
        }

        public void tutorial() {
            TutorialFragment f = TutorialFragment.newInstance();
            addSolo(f, "FRAGMENT_TUTORIAL");
        }

        public void tutorialPager() {
            TutorialPagerFragment f = TutorialPagerFragment.newInstance();
            addSolo(f, "FRAGMENT_TUTORIAL_PAGER");
        }

        public void setting() {
            putWithAnimation(
                    SettingsFragment.newInstance(),
                    "FRAGMENT_SETTING",
                    R.anim.fragment_scale_in,
                    R.anim.fragment_scale_out
            );
        }

        public void webview(int page) {
            WebviewFragment f = new WebviewFragmentBuilder(page).build();
            put(f, "FRAGMENT_WEBVIEW");
        }

        public void countryCodeChooser() {
            put(new CountryChooserFragment(), "FRAGMENT_COUNTRY_CODE");
        }

        public void onBoardingPhone(String oldPhone) {
            OnboardingPhoneFragment f = new OnboardingPhoneFragmentBuilder(oldPhone).build();
            addSolo(f, "FRAGMENT_PHONE");
        }

        public void onBoardingPin() {
            put(OnboardingPinFragment.newInstance(), "FRAGMENT_PIN");
        }

        public void createEvent() {
            put(CreateEventFragment.newInstance(), "FRAGMENT_CREATE_EVENT");
        }

        public void eventDetail(String eventId, boolean isShouldAnimate) {
            // Both flags are read before popUntilSolo, because popping removes these fragments and
            // they would then always read as not visible.
            final boolean isEventDetailVisible = isVisible("FRAGMENT_EVENT_DETAIL");
            final boolean isChatVisible = isVisible("FRAGMENT_CHAT_HISTORY");

            // Pops everything above the root, so detail and chat screens never stack on top of
            // each other.
            FragmentTransactor.this.popUntilSolo();
            MapEventFragment mapEventFragment = (MapEventFragment) find("FRAGMENT_MAP");
            if (mapEventFragment != null)
                mapEventFragment.onEventDetailOpen(eventId);
            EventDetailFragment eventDetailFragment = new EventDetailFragmentBuilder(eventId).build();

            // Only animates when the user is arriving from neither detail nor chat and the caller
            // asked for it; for example, replacing one event detail with another skips the scale
            // animation.
            if (isEventDetailVisible || isChatVisible || !isShouldAnimate)
                put(eventDetailFragment, "FRAGMENT_EVENT_DETAIL");
            else
                putWithAnimation(
                        eventDetailFragment,
                        "FRAGMENT_EVENT_DETAIL",
                        R.anim.fragment_scale_in,
                        R.anim.fragment_scale_out
                );
        }

        public void chatHistory(String chatRoomId, boolean isShouldAnimate) {
            final boolean isChatVisible = isVisible("FRAGMENT_CHAT_HISTORY");
            final boolean isEventDetailVisible = isVisible("FRAGMENT_EVENT_DETAIL");

            FragmentTransactor.this.popUntilSolo();
            MapEventFragment mapEventFragment = (MapEventFragment) find("FRAGMENT_MAP");
            if (mapEventFragment != null)
                mapEventFragment.onChatOpen(chatRoomId);
            ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragmentBuilder(chatRoomId).build();

            // The same rule as eventDetail, but with the bottom-anchored scale animations.
            if (isChatVisible || isEventDetailVisible || !isShouldAnimate)
                put(chatHistoryFragment, "FRAGMENT_CHAT_HISTORY");
            else
                putWithAnimation(
                        chatHistoryFragment,
                        "FRAGMENT_CHAT_HISTORY",
                        R.anim.fragment_scale_in_bottom,
                        R.anim.fragment_scale_out_bottom
                );
        }

        public void openContact(int action) {
            put(new SelectContactFragmentBuilder(action).build(), "FRAGMENT_ALL_CONTACT");
        }

        public void inviteDetail(ContactInfo contactInfo, int currentTab, byte[] avatar) {
            put(InviteDetailFragment.newInstance(contactInfo, currentTab, avatar), "FRAGMENT_INVITE_DETAIL");
        }

        public void searchPlace(CreateEventPlace createEventPlace) {
            SearchPlaceFragment fragment = SearchPlaceFragment.newInstance();
            // The selected place is set on the fragment before it is added, so it is present when
            // the fragment is created.
            fragment.setCurrentSelectedPlace(createEventPlace);
            put(fragment, "FRAGMENT_SEARCH_PLACE");
        }

        // Just for developer:
        public void log() {
            if (!"MASTER".equalsIgnoreCase("MASTER"))
                put(LogFragment.newInstance(), "FRAGMENT_LOG");
        }

    }

    /**
     * Has no body, so every pre_ and post_ debug call in this class and in Navigator does nothing.
     */
    void debug(String action, String tagString) {
    }

    /**
     * True only when exactly one tag is tracked, as after addSolo.
     */
    public boolean isSolo() {
        return mTags.size() == 1;
    }

	/**
	 * Add fragment with no animation
	 * @param f a fragment to be added
	 */
	public FragmentTransactor addSolo(Fragment f, String tagString) {
		// A null fragment is treated like a locked transactor: nothing changes.
		if (isLocked() || f == null) return mLockedTransactor;
        debug("pre_addSolo", tagString);
		FragmentManager fm = getFragmentManager();
		// The transaction is begun before popAll runs, but it is committed only after popAll has
		// removed the old fragments.
		FragmentTransaction ft = fm.beginTransaction();
        // If the transaction does not allow back stack entries, nothing is added and the chain
        // stops.
        if (!ft.isAddToBackStackAllowed())
            return mLockedTransactor;
        popAll();
        // Note that the add is not added to backstack.
        ft.add(R.id.container, f, tagString).commitAllowingStateLoss();
		fm.executePendingTransactions();
		// After popAll the stack should be empty, so this tag becomes the root at index 0 and
		// isSolo returns true.
		mTags.push(tagString);

        debug("post_addSolo", tagString);
        return this;
	}

    /**
     * Re-adds the root fragment after clearing everything else; with no tracked tags it does
     * nothing and returns the locked transactor.
     */
    public FragmentTransactor resetSolo() {
        if (isLocked()) return mLockedTransactor;
        if (mTags.size() > 0) {
            String tagString = mTags.get(0);
            debug("pre_resetSolo", tagString);
            // The root fragment is looked up before popAll removes it, so the same instance is
            // added back.
            Fragment f = find(tagString);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (!ft.isAddToBackStackAllowed())
                return mLockedTransactor;
            popAll();
            // Note that the add is not added to backstack.
            ft.add(R.id.container, f, tagString).commitAllowingStateLoss();
            fm.executePendingTransactions();
            mTags.push(tagString);

            debug("post_resetSolo", tagString);
            return this;
        }
        return mLockedTransactor;
    }

	/**
	 * Add fragment with no animation
	 * @param f a fragment to be added
	 */
	public FragmentTransactor add(Fragment f, String tagString) {
		// Unlike put, add does not check for an existing tag, so the same tag can be pushed twice.
		if (isLocked() || f == null) return mLockedTransactor;
        debug("pre_add", tagString);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
        if (!ft.isAddToBackStackAllowed())
            return mLockedTransactor;

		// The back stack entry is named after the tag, and a later pop relies on fm.popBackStack
		// to undo it.
		ft.add(R.id.container, f, tagString)
		  .addToBackStack(tagString)
		  .commitAllowingStateLoss();
		fm.executePendingTransactions();
		mTags.push(tagString);

        debug("post_add", tagString);
        return this;
	}

    /**
     * Adds the fragment only if no fragment with the same tag exists yet.
     */
    public FragmentTransactor put(Fragment f, String tagString) {
        if (isLocked() || f == null) return mLockedTransactor;
        debug("pre_put", tagString);
        // isExist needs the tag both in the stack and in the manager; if it is already present,
        // the new fragment is dropped.
        if (isExist(tagString)) return mLockedTransactor;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (!ft.isAddToBackStackAllowed())
            return mLockedTransactor;

        ft.add(R.id.container, f, tagString)
                .addToBackStack(tagString)
                .commitAllowingStateLoss();
        fm.executePendingTransactions();
        mTags.push(tagString);

        debug("post_put", tagString);
        return this;
    }

    /**
     * Adds the fragment with custom animations, only if no fragment with the same tag exists yet.
     */
    public FragmentTransactor putWithAnimation(
            Fragment f,
            String tagString,
            int animationIn,
            int animationOut
    ) {
        if (isLocked() || f == null) return mLockedTransactor;
        debug("pre_put", tagString);
        if (isExist(tagString))
            return mLockedTransactor;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The same pair is used for enter, exit, pop enter and pop exit, so closing the fragment
        // plays the same animations as opening it.
        ft.setCustomAnimations(
                animationIn,
                animationOut,
                animationIn,
                animationOut
        );
        if (!ft.isAddToBackStackAllowed())
            return mLockedTransactor;

        ft.add(R.id.container, f, tagString)
                .addToBackStack(tagString)
                .commitAllowingStateLoss();
        fm.executePendingTransactions();
        mTags.push(tagString);

        debug("post_put", tagString);
        return this;
    }

	/**
	 * Remove the fragment, then popBackStack()
	 */
    public FragmentTransactor pop() {
    	if (isLocked()) return mLockedTransactor;
        debug("pre_pop", "N/A");
        // With an empty stack, pop does nothing and still returns this, not the locked transactor.
        if (mTags.size() > 0) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Only the top tag is taken; the stack is changed only after the commit and the back
            // stack pop both succeed.
            String tagString = mTags.peek();
            Fragment f = find(tagString);
            // An IllegalStateException here leaves the stack unchanged and returns the locked transactor.
			try {
                if (f != null) {
                    // An explicit remove is committed as well, so the fragment is removed even if
                    // it was added without a back stack entry, as addSolo does.
                    ft.remove(f).commitAllowingStateLoss();
                }
			    fm.popBackStack();
				fm.executePendingTransactions();
				mTags.pop();
				debug("post_pop", tagString);
			} catch (IllegalStateException e) {
				e.printStackTrace();
                return mLockedTransactor;
			}
        }
        return this;
    }

    /**
     * Pops all fragments from the stack, then removes any fragment left in the fragment manager.
     * Returns the locked transactor if an IllegalStateException is thrown.
     */
    public FragmentTransactor popAll() {
    	if (isLocked()) return mLockedTransactor;
        // The size is taken before the loop because each pop shrinks mTags; the loop ignores
        // whether a pop failed.
        final int tagSize = mTags.size();
        if (tagSize > 0) {
        	debug("pre_popAll", mTags.get(0));
        	for (int tagIndex = 0; tagIndex < tagSize; tagIndex++) {
        		pop();
        	}
            try {
                FragmentManager fm = getFragmentManager();
                // A second pass removes any fragment the manager still holds, including ones that
                // were never tracked; a null list skips it.
                List<Fragment> fragments = fm.getFragments();
                if (fragments != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    for (Fragment f : fragments) {
                        if (f != null) {
                            ft.remove(f);
                        }
                    }
                    ft.commitAllowingStateLoss();
                    fm.executePendingTransactions();
                }
                debug("post_popAll", "N/A");
            } catch (IllegalStateException e) {
            	e.printStackTrace();
                return mLockedTransactor;
            }
        }
        return this;
    }

    public FragmentTransactor popUntilSolo() {
        if (isLocked()) return mLockedTransactor;

        if (mTags.size() > 0)
            return popUntil(mTags.get(0));

        return mLockedTransactor;
    }

	/**
	 * Pops down to the nearest entry below the top whose tag matches, keeping that entry. For [A,
	 * B, C, D] and "B", D and C go on the list, then B matches, so pop runs twice, leaving [A, B].
	 */
	public FragmentTransactor popUntil(String popUntilTag) {
		if (isLocked()) return mLockedTransactor;
		debug("pre_popUntil", popUntilTag);
		List<String> removeList = new ArrayList<>();
		int tagSize = mTags.size();
		String tag;
		String prevTag = null;
		boolean found = false;
		// The search runs from the top down and stops at the first match, so with duplicate tags
		// the highest one below the top wins.
		for (int tagIndex = tagSize - 1; tagIndex >= 0 && !found; tagIndex--) {
			tag = mTags.get(tagIndex);
			// The top entry can never match, because prevTag is still null at the first step. For
			// [A, B] and "B", no match is found and nothing is popped.
			if (prevTag != null && popUntilTag.equals(tag)) {
				found = true;
			} else {
				prevTag = tag;
				removeList.add(prevTag);
			}
		}
		// If no match is found, nothing is popped, yet this is still returned, not the locked
		// transactor.
		if (found) {
			int removeSize = removeList.size();
			for (int removeIndex = 0; removeIndex < removeSize; removeIndex++) {
				pop();
			}
			debug("post_popUntil", popUntilTag);
		}
		return this;
	}

	public FragmentTransactor hide(String tagString) {
		if (isLocked()) return mLockedTransactor;
		FragmentManager fm = getFragmentManager();
		// Looks up by tag in the manager only, without checking mTags, unlike find and isExist.
		Fragment f = fm.findFragmentByTag(tagString);
		if (f != null) {
			fm.beginTransaction().hide(f).commitAllowingStateLoss();
		} else {
			return mLockedTransactor;
		}
		return this;
	}

	public FragmentTransactor show(String tagString) {
		if (isLocked()) return mLockedTransactor;
		FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag(tagString);
		if (f != null) {
			fm.beginTransaction().show(f).commitAllowingStateLoss();
		} else {
			return mLockedTransactor;
		}
		return this;
    }

    /**
     * Needs both records to agree: the tag must be tracked here and the manager must still hold a
     * fragment with it.
     */
    public boolean isExist(String tagString) {
        return mTags.contains(tagString) && getFragmentManager().findFragmentByTag(tagString) != null;
    }

    /**
     * Guard for chaining, for example ifExist(tag).pop() pops only when the fragment is present.
     */
    public FragmentTransactor ifExist(String tag) {
        if (isLocked()) return mLockedTransactor;
        if (!isExist(tag)) return mLockedTransactor;
        return this;
    }
    
    public FragmentTransactor ifNotExist(String tag) {
        if (isLocked()) return mLockedTransactor;
        if (isExist(tag)) return mLockedTransactor;
        return this;
    }

    /**
     * Returns null for a tag that is not tracked, even if the manager holds a fragment with that
     * tag.
     */
    public Fragment find(String tagString) {
        return mTags.contains(tagString) ? getFragmentManager().findFragmentByTag(tagString) : null;
    }

    /**
     * Class.cast throws ClassCastException if the fragment found is of another type; a null lookup
     * result is returned as null.
     */
    public <T extends Fragment> T find(String tag, Class<T> fragmentClass) {
    	return mTags.contains(tag) ? fragmentClass.cast(getFragmentManager().findFragmentByTag(tag)) : null;
    }

    /**
     * The assignment inside the condition runs only after the tag check passes, so the manager is
     * queried only for tracked tags.
     */
    public boolean isVisible(String tagString) {
        Fragment f;
        return mTags.contains(tagString)
                && (f = getFragmentManager().findFragmentByTag(tagString)) != null
                && f.isVisible();
    }

    public FragmentTransactor ifVisible(String tag) {
        if (isLocked()) return mLockedTransactor;
        if (!isVisible(tag)) return mLockedTransactor;
        return this;
    }

    public FragmentTransactor ifNotVisible(String tag) {
        if (isLocked()) return mLockedTransactor;
        if (isVisible(tag)) return mLockedTransactor;
        return this;
    }

    /**
     * One OpenAction per transactor, created in the constructor, so its calls act on this
     * transactor's stack.
     */
    public OpenAction getOpenAction() {
        return mOpenAction;
    }

}
