/*
 * Passes a chat room id to ChatHistoryFragment through its arguments Bundle under the key
 * "chatroomId". build and build(F) attach the Bundle. injectArguments reads the value back into
 * the fragment's mChatroomId and throws IllegalStateException if the Bundle or the key is missing.
 */
package com.zendenix.jink.map.chat;

import android.os.Bundle;

public final class ChatHistoryFragmentBuilder {
  private final Bundle mArguments;

  public ChatHistoryFragmentBuilder(String chatroomId) {
    mArguments = new Bundle();
    mArguments.putString("chatroomId", chatroomId);
  }

  public static ChatHistoryFragment newChatHistoryFragment(String chatroomId) {
    return new ChatHistoryFragmentBuilder(chatroomId).build();
  }

  /**
   * A key that is present with a null value passes the check and sets mChatroomId to null.
   */
  public static final void injectArguments(ChatHistoryFragment target) {
    Bundle args = target.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (!args.containsKey("chatroomId")) {
      throw new IllegalStateException("required argument chatroomId is not set");
    }
    target.mChatroomId = args.getString("chatroomId");
  }

  public ChatHistoryFragment build() {
    ChatHistoryFragment fragment = new ChatHistoryFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }

  /**
   * Lets a subclass of ChatHistoryFragment receive the same arguments. Every fragment built by one
   * builder is given the same Bundle instance.
   */
  public <F extends ChatHistoryFragment> F build(F fragment) {
    fragment.setArguments(mArguments);
    return fragment;
  }
}
