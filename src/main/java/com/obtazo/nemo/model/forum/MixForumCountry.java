/*
 * Ordered set of forum countries that a forum shows, where the first entry is the primary country.
 * The belong factories build it: ARAB and GLOBAL each stand alone, and any other country is paired
 * with GLOBAL as a fallback. The remaining methods answer questions about the primary entry or
 * return copies of the list.
 */
package com.obtazo.nemo.model.forum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MixForumCountry {
    private final List<ForumCountry> supported;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MixForumCountry that = (MixForumCountry) o;

        return !(supported != null ? !supported.equals(that.supported) : that.supported != null);

    }

    @Override
    public int hashCode() {
        return supported != null ? supported.hashCode() : 0;
    }

    private MixForumCountry(List<ForumCountry> supported) {
        this.supported = supported;
    }

    /**
     * Turns the string into a ForumCountry and then applies the same grouping as the enum
     * overload.
     */
    public static MixForumCountry belong(String forumCountry) {
        return belong(ForumCountry.belong(forumCountry));
    }

    public static MixForumCountry belong(ForumCountry forumCountry) {

        if (forumCountry == ForumCountry.ARAB) {
            return new MixForumCountry(Collections.singletonList(forumCountry));
        }

        if (forumCountry == ForumCountry.GLOBAL) {
            return new MixForumCountry(Collections.singletonList(forumCountry));
        }

        // For a country X other than ARAB or GLOBAL this gives [X, GLOBAL], so toForumCountry
        // returns X and resolveSupportedCountries returns both entries.
        return new MixForumCountry(Arrays.asList(forumCountry, ForumCountry.GLOBAL));
    }

    public ForumCountry toForumCountry() {
        // Never fails on an empty list, because every factory stores at least one element.
        return supported.get(0);
    }

    public List<ForumCountry> resolveSupportedCountries() {
        // Returns a new modifiable copy, since the stored lists from singletonList and
        // Arrays.asList are fixed-size and must not change.
        return new ArrayList<>(supported);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "mix:%s", supported);
    }

    public String name() {
        return toForumCountry().name();
    }

    public boolean isLocalOnly() {
        return toForumCountry() == ForumCountry.ARAB;
    }

    public boolean isGlobalOnly() {
        return toForumCountry() == ForumCountry.GLOBAL;
    }

    /**
     * Drops any GLOBAL fallback and keeps just the primary country.
     */
    public MixForumCountry toPrimaryOnly() {
        return new MixForumCountry(Collections.singletonList(toForumCountry()));
    }

}
