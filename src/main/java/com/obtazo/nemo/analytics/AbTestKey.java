package com.obtazo.nemo.analytics;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * One A/B experiment: the groups it is on for, and whether it is still in development (then on
 * for every install outside production).
 */
public final class AbTestKey {
    private final boolean dev;
    private final Set<AbTestGroup> groups;

    public AbTestKey(boolean dev, AbTestGroup... groups) {
        this.dev = dev;
        this.groups = groups.length == 0 ? EnumSet.noneOf(AbTestGroup.class) : EnumSet.copyOf(Arrays.asList(groups));
    }

    public boolean isDev() {
        return dev;
    }

    public boolean isMatch(AbTestGroup group) {
        return groups.contains(group);
    }
}
