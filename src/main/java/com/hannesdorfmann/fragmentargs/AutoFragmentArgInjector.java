package com.hannesdorfmann.fragmentargs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The injector that the FragmentArgs annotation processor would generate next to the checked-in
 * XFragmentBuilder classes. FragmentArgs.inject(fragment) (AbstractJinkFragment.onCreate) loads it
 * by name; it hands the fragment to the static injectArguments method of the builder named after
 * the fragment's class, which fills the @Arg fields from the arguments. A fragment without a
 * builder is left as it is.
 */
public final class AutoFragmentArgInjector implements FragmentArgsInjector {

    @Override
    public void inject(Object target) {
        Class<?> targetClass = target.getClass();
        Method injectArguments;
        try {
            Class<?> builder = Class.forName(targetClass.getName() + "Builder", true, targetClass.getClassLoader());
            injectArguments = builder.getMethod("injectArguments", targetClass);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return;
        }
        try {
            injectArguments.invoke(null, target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // The builder's own failure (missing arguments) is passed on unchanged.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }
}
