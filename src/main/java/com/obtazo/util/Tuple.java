/*
 * Holds two values fixed at construction; the fields are public and final, and the getters return
 * them unchanged.
 */
package com.obtazo.util;

/**
 * Immutable pair of two values.
 */
public class Tuple<A, B> {
    public final A first;
    public final B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
