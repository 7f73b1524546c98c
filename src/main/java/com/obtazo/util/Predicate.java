/*
 * A generic boolean test applied to a single value of type T.
 */
package com.obtazo.util;

public interface Predicate<T> {
    boolean apply(T input);
}
