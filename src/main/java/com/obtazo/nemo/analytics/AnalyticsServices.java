/*
 * A single app-wide instance, reached through getInstance, that adds a few named events on top of
 * its superclass. Each method passes track an event name, followed by alternating property names
 * and values.
 */
package com.obtazo.nemo.analytics;

/**
 * The app's analytics service: the Mixpanel events, plus the few events only this app-wide
 * instance sends.
 */
public class AnalyticsServices extends MixpanelAnalyticsService {
    private static final AnalyticsServices INSTANCE = new AnalyticsServices();

    public static AnalyticsServices getInstance() {
        return INSTANCE;
    }

    /**
     * The private constructor keeps INSTANCE the only object, so all of these events go through
     * one tracker.
     */
    private AnalyticsServices() {
    }

    public void acceptMedal(String medalCode) {
        track("accept_medal", "medal", medalCode);
    }

    public void changeFriendDisplayName() {
        track("change_friend_display_name");
    }

    public void enableAutoSyncContact(String from, boolean enable) {
        track("enable_auto_sync_contact", "from", from, "enable", enable);
    }

    public void enterSelectSuggestedBoard() {
        track("enter_select_suggested_board");
    }

    public void showShowcaseView(ShowCaseType showCaseType) {
        track("show_showcase_view", "type", showCaseType.name());
    }

    public void syncModifiedContacts(int count) {
        track("sync_contacts", "from", "modified", "count", count);
    }
}
