package com.obtazo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The few list helpers the app needs.
 */
public final class CollectionsLean {
    private CollectionsLean() {
    }

    /**
     * @return a new list holding function applied to each element of from, in order
     */
    public static <F, T> List<T> transform(List<F> from, Function<? super F, ? extends T> function) {
        List<T> result = new ArrayList<T>(from.size());
        for (F input : from) {
            result.add(function.apply(input));
        }
        return result;
    }

    public static <T> boolean hasAny(Collection<T> collection, Predicate<? super T> predicate) {
        for (T input : collection) {
            if (predicate.apply(input)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits list into consecutive sublists of size elements each; the last may be smaller.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        DesignContract.preCondition(size > 0, "partition size must be > 0");
        List<List<T>> result = new ArrayList<List<T>>();
        for (int i = 0; i < list.size(); i += size) {
            result.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return result;
    }

    /**
     * @return true when the two collections share at least one element
     */
    public static boolean containsAny(Collection<?> collection, Collection<?> candidates) {
        for (Object candidate : candidates) {
            if (collection.contains(candidate)) {
                return true;
            }
        }
        return false;
    }
}
