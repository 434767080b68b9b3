package com.zendenix.jink.map.contact;

import android.os.Bundle;

/**
 * Builder class for creating {@link SelectContactFragment}.
 * <p>Provides methods to create Fragments with arguments and the ability to inject
 * the argument properties into existing Fragments.</p>
 */
public final class SelectContactFragmentBuilder {
    /**
     * The "actionCode" key must match the one injectArguments reads.
     */
    private final Bundle mArguments = new Bundle();

    /**
     * Creates a builder for a {@link SelectContactFragment} with initialized arguments
     *
     * @param actionCode the action the fragment is opened for
     */
    public SelectContactFragmentBuilder(int actionCode) {
        mArguments.putInt("actionCode", actionCode);
    }

    /**
     * Creates a new Fragment of type {@link SelectContactFragment} with filled arguments
     */
    public static SelectContactFragment newSelectContactFragment(int actionCode) {
        return new SelectContactFragmentBuilder(actionCode)
            .build();
    }

    /**
     * Reads the arguments set on the given {@link SelectContactFragment} into its fields.
     *
     * @param f The fragment whose arguments will be injected
     * @throws java.lang.IllegalStateException if the arguments or the action code are missing
     */
    public static final void injectArguments(SelectContactFragment f) {
        // Throws rather than defaulting, because actionCode has no meaningful default. A fragment
        // created without this builder fails here.
        Bundle args = f.getArguments();
        if (args == null) {
          throw new IllegalStateException("No arguments set");
        }

        if (!args.containsKey("actionCode")) {
          throw new IllegalStateException("required argument actionCode is not set");
        }
        f.mActionCode = args.getInt("actionCode");
    }

    /**
     * Creates a new Fragment of type {@link SelectContactFragment} with filled arguments
     */
    public SelectContactFragment build() {
        SelectContactFragment fragment = new SelectContactFragment();
        // Fragments built from one builder share the same Bundle instance.
        fragment.setArguments(mArguments);
        return fragment;
    }

    /**
     * Sets the arguments of this builder on the given Fragment.
     * @param instance The Fragment to fill
     * @param <F> The type of the Fragment
     * @return The given Fragment, with its arguments filled
     */
    public <F extends SelectContactFragment> F build(F instance) {
        instance.setArguments(mArguments);
        return instance;
    }
}
