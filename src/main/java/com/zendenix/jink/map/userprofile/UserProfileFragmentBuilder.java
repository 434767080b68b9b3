/*
 * Carries UserProfileFragment's required "isGroup" flag in an argument Bundle and copies it back
 * into the fragment's mIsGroup field. A builder instance or newUserProfileFragment attaches the
 * Bundle, and injectArguments later reads it, throwing IllegalStateException if there are no
 * arguments or the key is absent.
 */
package com.zendenix.jink.map.userprofile;

import android.os.Bundle;

public final class UserProfileFragmentBuilder {
  private final Bundle mArguments = new Bundle();

  public UserProfileFragmentBuilder(boolean isGroup) {
    mArguments.putBoolean("isGroup", isGroup);
  }

  public static UserProfileFragment newUserProfileFragment(boolean isGroup) {
    return new UserProfileFragmentBuilder(isGroup).build();
  }

  public static final void injectArguments(UserProfileFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    {
      String argumentName = "isGroup";
      if (!args.containsKey(argumentName)) {
        throw new IllegalStateException("required argument " + argumentName + " is not set");
      }
      fragment.mIsGroup = args.getBoolean(argumentName);
    }
  }

  public UserProfileFragment build() {
    UserProfileFragment fragment = new UserProfileFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
  /**
   * Attaches the same arguments to a fragment the caller supplies, which may be a subclass, and
   * returns it with the caller's type.
   */
  public <F extends UserProfileFragment> F build(F fragment) {
    fragment.setArguments(mArguments);
    return fragment;
  }
}
