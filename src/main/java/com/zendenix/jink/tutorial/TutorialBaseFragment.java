/*
 * Abstract tutorial page: each page must replay its animation and reset its views on request.
 */
package com.zendenix.jink.tutorial;

import android.annotation.SuppressLint;

import com.zendenix.jink.components.fragment.AbstractJinkFragment;

@SuppressLint("ValidFragment")
public abstract class TutorialBaseFragment extends AbstractJinkFragment {
    public abstract void restartAnimation();
    public abstract void hideComponents();
}
