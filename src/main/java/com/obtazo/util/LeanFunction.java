/*
 * Declares a one-method interface that maps an F input to a T result.
 */
package com.obtazo.util;

public interface LeanFunction<F, T> {
    T apply(F input);
}
