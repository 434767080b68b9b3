/*
 * Hosts the tutorial pages in a ViewPager whose adapter creates them and stores each page it
 * creates or reattaches in mPages by position. The page-change listener walks mPages, restarting
 * the selected page's animation and hiding the components of every other page that has a view. It
 * then sets the done button to start on the last page and to skip on the others. A click on the
 * button calls tutorialDone from any page.
 */
package com.zendenix.jink.tutorial;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;

/**
 * Pages through TutorialFragment1 to TutorialFragment6. The button skips the tutorial, or
 * finishes it on the last page; either way tutorialDone() is called.
 */
public class TutorialFragment extends AbstractJinkFragment {

    private static final int PAGE_COUNT = 6;

    /**
     * False when the tutorial is shown again after the first run; page 6 then shows the settings
     * introduction.
     */
    @Arg
    boolean mFirstRun;

    /**
     * One slot per pager position; a slot stays null until the adapter has created or reattached
     * that page.
     */
    private final TutorialBaseFragment[] mPages = new TutorialBaseFragment[PAGE_COUNT];
    private Button mDoneButton = null;

    public static TutorialFragment newInstance() {
        // Passes true as mFirstRun, the only @Arg of this class.
        return new TutorialFragmentBuilder(true).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_host, container, false);

        mDoneButton = (Button) view.findViewById(R.id.tutorial_host_done_button);
        mDoneButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                tutorialDone();
            }
        });

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.tutorial_host_viewpager);
        // All pages are kept, so hideComponents never reaches a page without its views.
        viewPager.setOffscreenPageLimit(PAGE_COUNT - 1);
        viewPager.setAdapter(new TutorialPagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                for (int i = 0; i < PAGE_COUNT; i++) {
                    TutorialBaseFragment page = mPages[i];
                    // Pages not yet created, or whose view is gone, are skipped so that neither
                    // call runs without views.
                    if (page != null && page.getView() != null) {
                        if (i == index) {
                            page.restartAnimation();
                        } else {
                            page.hideComponents();
                        }
                    }
                }
                mDoneButton.setText(index == PAGE_COUNT - 1
                        ? R.string.tutorial_host_start : R.string.tutorial_host_skip);
            }
        });
        return view;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    private class TutorialPagerAdapter extends FragmentPagerAdapter {

        TutorialPagerAdapter() {
            // The child fragment manager nests the pages in this fragment, so they are saved and
            // restored along with it.
            super(TutorialFragment.this.getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            TutorialBaseFragment page;
            switch (position) {
                case 0:
                    page = TutorialFragment1.newInstance();
                    break;
                case 1:
                    page = TutorialFragment2.newInstance();
                    break;
                case 2:
                    page = TutorialFragment3.newInstance();
                    break;
                case 3:
                    page = TutorialFragment4.newInstance();
                    break;
                case 4:
                    page = TutorialFragment5.newInstance();
                    break;
                // Position 5 under getCount; the final page is the only one that receives
                // mFirstRun.
                default:
                    page = TutorialFragment6.newInstance(mFirstRun);
                    break;
            }
            mPages[position] = page;
            return page;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter calls getItem only when no fragment is attached for the
            // position, and otherwise returns the existing one, such as one restored from saved
            // state; recording it here keeps mPages pointing at the live page.
            TutorialBaseFragment page = (TutorialBaseFragment) super.instantiateItem(container, position);
            mPages[position] = page;
            return page;
        }
    }
}
