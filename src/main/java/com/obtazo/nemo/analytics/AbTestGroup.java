package com.obtazo.nemo.analytics;

/**
 * The A/B test bucket of an install.
 */
public enum AbTestGroup {
    A, B;

    /**
     * The same install id always gives the same group. The hundreds and up of the hash are used,
     * so the group does not follow the sampling of MixpanelAnalyticsService (hash % 100).
     */
    public static AbTestGroup getInstance(String installId) {
        return values()[Math.abs(installId.hashCode() / 100) % values().length];
    }
}
