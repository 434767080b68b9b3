package com.zendenix.jink.tutorial;

import android.os.Bundle;

/**
 * Class TutorialFragmentBuilder
 */
public final class TutorialFragmentBuilder {

  /** The arguments passed to the built fragment. */
  private final Bundle mArgument;

  /**
   * Instantiates a new tutorial fragment builder.
   *
   * @param firstRun the first run
   */
  public TutorialFragmentBuilder(boolean firstRun) {
    mArgument = new Bundle();
    // This key must match the one that injectArguments checks and reads.
    mArgument.putBoolean("firstRun", firstRun);
  }


  /**
   * New tutorial fragment.
   *
   * @param firstRun the first run
   * @return the tutorial fragment
   */
  public static TutorialFragment newTutorialFragment(boolean firstRun) {
    return new TutorialFragmentBuilder(firstRun).build();
  }

  /**
   * Inject arguments.
   *
   * @param fragment the fragment
   */
  public static final void injectArguments(TutorialFragment fragment) {
    // The fragment must have been given this builder's bundle through build. Otherwise an
    // IllegalStateException is thrown.
    Bundle bundle = fragment.getArguments();
    if (bundle == null) {
      throw new IllegalStateException("No arguments set");
    }

    if (!bundle.containsKey("firstRun")) {
      throw new IllegalStateException("required argument firstRun is not set");
    }

    fragment.mFirstRun = bundle.getBoolean("firstRun");

  }

  /**
   * Builds the fragment.
   *
   * @return the tutorial fragment
   */
  public TutorialFragment build() {
    TutorialFragment fragment_ = new TutorialFragment();
    // Every fragment built from one builder shares the same Bundle instance.
    fragment_.setArguments(mArgument);
    return fragment_;
  }

  /**
   * Builds the given fragment.
   *
   * @param <F> the generic type
   * @param fragment the fragment
   * @return the fragment
   */
  public <F extends TutorialFragment> F build(F fragment) {
    // Any arguments the fragment already had are replaced by the shared bundle.
    fragment.setArguments(mArgument);
    return fragment;
  }


}
