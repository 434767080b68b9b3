/*
 * Builds GroupChatMemberFragment instances whose arguments Bundle holds the chat room id under
 * "chatroomId". injectArguments copies that id back into mChatroomId and throws
 * IllegalStateException when the Bundle or the key is missing.
 */
package com.zendenix.jink.map.chat;

import android.os.Bundle;

public final class GroupChatMemberFragmentBuilder {
  /**
   * One Bundle per builder; every fragment built from the same builder is given this same object.
   */
  private final Bundle mArguments;

  public GroupChatMemberFragmentBuilder(String chatroomId) {
    mArguments = new Bundle();
    mArguments.putString("chatroomId", chatroomId);
  }

  public static GroupChatMemberFragment newGroupChatMemberFragment(String chatroomId) {
    return new GroupChatMemberFragmentBuilder(chatroomId).build();
  }

  public static final void injectArguments(GroupChatMemberFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    // Only the key's presence is checked, so a null id stored under it passes and sets mChatroomId
    // to null.
    if (!args.containsKey("chatroomId")) {
      throw new IllegalStateException("required argument chatroomId is not set");
    }
    fragment.mChatroomId = args.getString("chatroomId");
  }

  public GroupChatMemberFragment build() {
    GroupChatMemberFragment fragment = new GroupChatMemberFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }

  public <F extends GroupChatMemberFragment> F build(F fragment) {
    fragment.setArguments(mArguments);
    return fragment;
  }
}
