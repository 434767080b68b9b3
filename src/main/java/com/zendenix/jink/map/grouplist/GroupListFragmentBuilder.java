/*
 * Wraps a list of map users in an arguments Bundle under the key mapUsers and attaches that Bundle
 * to a GroupListFragment. injectArguments later reads the list back into the fragment's mMapUsers
 * field.
 */
package com.zendenix.jink.map.grouplist;

import android.os.Bundle;

import com.zendenix.jink.map.component.MapUser;

import java.util.ArrayList;

public final class GroupListFragmentBuilder {
  private final Bundle mArguments = new Bundle();

  public GroupListFragmentBuilder(ArrayList<MapUser> mapUsers) {
    mArguments.putParcelableArrayList("mapUsers", mapUsers);
  }

  public static GroupListFragment newGroupListFragment(ArrayList<MapUser> mapUsers) {
    return new GroupListFragmentBuilder(mapUsers).build();
  }

  /**
   * Throws IllegalStateException when the fragment has no arguments or the mapUsers key is absent.
   * If the key is present but holds a null list, that null is still assigned.
   */
  public static final void injectArguments(GroupListFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }

    if (!args.containsKey("mapUsers")) {
      throw new IllegalStateException("required argument mapUsers is not set");
    }
     fragment.mMapUsers = args.getParcelableArrayList("mapUsers");
  }

  public GroupListFragment build() {
    GroupListFragment fragment = new GroupListFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
  /**
   * Every build call on the same builder attaches the same Bundle instance to the fragment it
   * returns.
   */
  public <F extends GroupListFragment> F build(F fragment) {
    fragment.setArguments(mArguments);
    return fragment;
  }
}
