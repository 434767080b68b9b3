package com.zendenix.jink.map.event;

import android.os.Bundle;

/**
 * Builds EventMemberFragment with its required event id stored under "eventId". This key must
 * match the one injectArguments reads.
 */
public final class EventMemberFragmentBuilder {

    private final Bundle mArguments = new Bundle();

    /**
     * Sets the argument eventId in the intent of {@link com.zendenix.jink.map.event.EventMemberFragmentBuilder#build()}.
     */
	public EventMemberFragmentBuilder(String eventId) {
		mArguments.putString("eventId", eventId);
	}

    /**
     * The regular newInstance() creator for 'EventMemberFragment', that will populate
     * 'EventMemberFragment's member fields (the arguments) with the given values (via a Bundle).
     */
    public static EventMemberFragment newEventMemberFragment(String eventId) {
        return new EventMemberFragmentBuilder(eventId)
                .build();
    }

    /**
     * Injects the arguments to the fragment, throwing if they are missing. This can be used in the
     * fragment's onCreate() method.
     */
    public static final void injectArguments(EventMemberFragment fragment) {
        // Throws if the fragment was not built through this class. containsKey only checks that
        // the key is present, so a null id still gets through.
        Bundle args = fragment.getArguments();
		if (args == null) {
			throw new IllegalStateException("No arguments set");
		}
		if (!args.containsKey("eventId")) {
			throw new IllegalStateException("required argument eventId is not set");
		}
		fragment.mEventId = args.getString("eventId");
    }

    /**
     * Create the {@link com.zendenix.jink.map.event.EventMemberFragment} with given arguments.
     */
	public EventMemberFragment build() {
		EventMemberFragment fragment = new EventMemberFragment();
		fragment.setArguments(mArguments);
		return fragment;
	}

    /**
     * Injects the created arguments into the given fragment. This can be used if
     * you are still create the fragment.
     */
	public <F extends EventMemberFragment> F build(F fragment) {
		// Every fragment built from one builder gets the same Bundle instance.
		fragment.setArguments(mArguments);
		return fragment;
	}
}
