package com.hannesdorfmann.fragmentargs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The injector that FragmentArgs.inject loads by this name. For the fragment's class, or the
 * nearest superclass that has one, it calls the builder {@code <FragmentClass>Builder}'s static
 * injectArguments(fragment), which sets the fragment's @Arg fields from its arguments bundle.
 */
public class AutoFragmentArgInjector implements FragmentArgsInjector {

    @Override
    public void inject(Object target) {
        for (Class<?> type = target.getClass(); type != null && type != Object.class;
                type = type.getSuperclass()) {
            Method injectArguments;
            try {
                Class<?> builder = Class.forName(type.getName() + "Builder", true,
                        type.getClassLoader());
                injectArguments = builder.getMethod("injectArguments", type);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                continue;
            }
            try {
                injectArguments.invoke(null, target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause
                        : new RuntimeException(cause);
            }
            return;
        }
    }
}
