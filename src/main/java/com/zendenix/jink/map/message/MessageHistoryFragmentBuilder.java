/*
 * Packs the three MessageHistoryFragment arguments into a Bundle under fixed keys and copies them
 * back into the fragment's fields. build or newMessageHistoryFragment creates the fragment with
 * those arguments, and injectArguments later reads them back, so the keys used in both places must
 * match.
 */
package com.zendenix.jink.map.message;

import android.os.Bundle;

public final class MessageHistoryFragmentBuilder {
    private final Bundle mArguments = new Bundle();

    public MessageHistoryFragmentBuilder(String eventId, boolean isGroup, String userName) {
        mArguments.putString("eventId", eventId);
        mArguments.putBoolean("isGroup", isGroup);
        mArguments.putString("userName", userName);
    }

    public static MessageHistoryFragment newMessageHistoryFragment(String eventId, boolean isGroup, String userName) {
        return new MessageHistoryFragmentBuilder(eventId, isGroup, userName).build();
    }

    /**
     * Every key must be present, including userName, whose value may be null. A missing bundle or
     * key throws IllegalStateException instead of leaving a field unset.
     */
    public static final void injectArguments(MessageHistoryFragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        }
        if (!args.containsKey("eventId")) {
            throw new IllegalStateException("required argument eventId is not set");
        }
        fragment.mEventId = args.getString("eventId");
        if (!args.containsKey("isGroup")) {
            throw new IllegalStateException("required argument isGroup is not set");
        }
        fragment.mIsGroup = args.getBoolean("isGroup");
        if (!args.containsKey("userName")) {
            throw new IllegalStateException("required argument userName is not set");
        }
        fragment.mUserName = args.getString("userName");
    }

    public MessageHistoryFragment build() {
        MessageHistoryFragment fragment = new MessageHistoryFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }

    /**
     * Sets the same Bundle on a fragment the caller supplies, such as a subclass instance.
     */
    public <F extends MessageHistoryFragment> F build(F fragment) {
        fragment.setArguments(mArguments);
        return fragment;
    }
}
