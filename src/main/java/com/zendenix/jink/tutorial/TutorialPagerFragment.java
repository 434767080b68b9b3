package com.zendenix.jink.tutorial;

/**
 * The same tutorial pages opened again after the first run (tag FRAGMENT_TUTORIAL_PAGER).
 */
public class TutorialPagerFragment extends TutorialFragment {

    public static TutorialPagerFragment newInstance() {
        return new TutorialFragmentBuilder(false).build(new TutorialPagerFragment());
    }
}
