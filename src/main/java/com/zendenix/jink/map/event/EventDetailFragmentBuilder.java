/*
 * Builds EventDetailFragment instances whose arguments Bundle carries a required eventId, and
 * reads that value back into the fragment's mEventId field.
 */
package com.zendenix.jink.map.event;

import android.os.Bundle;

public final class EventDetailFragmentBuilder {
  private final Bundle mArguments;

  public EventDetailFragmentBuilder(String eventId) {
    mArguments = new Bundle();
    mArguments.putString("eventId", eventId);
  }

  public static EventDetailFragment newEventDetailFragment(String eventId) {
    return new EventDetailFragmentBuilder(eventId).build();
  }

  public static final void injectArguments(final EventDetailFragment target) {
    final Bundle extras = target.getArguments();
    // A missing Bundle or a missing eventId key throws IllegalStateException. A key that is
    // present with a null value passes and sets mEventId to null.
    if (extras == null) {
      throw new IllegalStateException("No arguments set");
    }

    // Extract all extras and throw exception if required extras are missing.
    if (!extras.containsKey("eventId")) {
      throw new IllegalStateException("required argument eventId is not set");
    }
    target.mEventId  = extras.getString("eventId");
  }

  public EventDetailFragment build() {
    final EventDetailFragment fragment = new EventDetailFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }

  /**
   * Puts the same arguments on a fragment the caller created, such as a subclass instance.
   */
  public <F extends EventDetailFragment> F build(F fragment) {
    fragment.setArguments(mArguments);
    return fragment;
  }
}
