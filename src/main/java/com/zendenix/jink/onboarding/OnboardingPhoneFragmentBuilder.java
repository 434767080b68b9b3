/*
 * Creates OnboardingPhoneFragment instances carrying the required phone argument in a Bundle, and
 * copies that argument back into the fragment's mPhone field when injectArguments is called on it.
 */
package com.zendenix.jink.onboarding;

import android.os.Bundle;

public final class OnboardingPhoneFragmentBuilder {
  private final Bundle mArguments = new Bundle();

  /**
   * Throws IllegalStateException when the arguments are missing or lack the phone key; a key that
   * is present with a null value is still accepted.
   */
  public static final void injectArguments(OnboardingPhoneFragment fragment) {
    Bundle arguments = fragment.getArguments();
    if (arguments == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (!arguments.containsKey("phone")) {
      throw new IllegalStateException("required argument phone is not set");
    }
    fragment.mPhone = arguments.getString("phone");
  }

  public OnboardingPhoneFragmentBuilder(String phone) {
    mArguments.putString("phone", phone);
  }

  public static OnboardingPhoneFragment newOnboardingPhoneFragment(String phone) {
    return new OnboardingPhoneFragmentBuilder(phone).build();
  }

  public OnboardingPhoneFragment build() {
    OnboardingPhoneFragment fragment = new OnboardingPhoneFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }

  /**
   * Every build call hands over the same mArguments Bundle, so fragments built from one builder
   * share it.
   */
  public <F extends OnboardingPhoneFragment> F build(F fragment) {
    fragment.setArguments(mArguments);
    return fragment;
  }
}
