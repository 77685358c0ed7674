/*
 * An optional value in which null means none, and get on none throws.
 */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * Stand-in for the Marketplace licence service's optional value: a value or none.
 */
public final class Option<T> {

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

}
