/*
 * Lists article deletion reasons. Each constant carries a requireTongZhi flag, which is true for
 * every constant except BY_AUTHOR, and the enum offers a parser and an i18n key builder.
 */
package com.obtazo.nemo.model.forum;

import java.util.Locale;

public enum ForumArticleDeleteReason {
    BY_BOARD_CREATOR(true),
    BY_AUTHOR(false),
    BY_ABUSE_REPORT(true),
    UNKNOWN(true);

    private final boolean requireTongZhi;

    /**
     * A null value returns null rather than UNKNOWN. A non-null string with no exact,
     * case-sensitive name match returns UNKNOWN.
     */
    public static ForumArticleDeleteReason tryParse(String value) {
        if (value == null) {
            return null;
        }
        ForumArticleDeleteReason[] values = ForumArticleDeleteReason.values();
        for (ForumArticleDeleteReason reason : values) {
            if (reason.name().equals(value)) {
                return reason;
            }
        }
        return UNKNOWN;
    }

    ForumArticleDeleteReason(boolean requireTongZhi) {
        this.requireTongZhi = requireTongZhi;
    }

    public String i18NKey() {
        return "article_delete_reason_" + name().toLowerCase(Locale.US);
    }

    public boolean isRequireTongZhi() {
        return requireTongZhi;
    }
}
