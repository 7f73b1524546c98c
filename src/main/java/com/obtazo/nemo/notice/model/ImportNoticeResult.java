/*
 * Holds the result of one system-notice import: the notices stored by that import, kept apart from
 * the important version notice that calls for an upgrade, which may be null.
 */
package com.obtazo.nemo.notice.model;

import com.obtazo.nemo.notice.INotice;
import com.obtazo.nemo.notice.VersionNotice;

import java.util.List;

public class ImportNoticeResult {

    private final List<INotice> newNotices;

    private final VersionNotice requireUpgradeVersionNotice;

    public ImportNoticeResult(List<INotice> newNotices, VersionNotice requireUpgradeVersionNotice) {
        this.newNotices = newNotices;
        this.requireUpgradeVersionNotice = requireUpgradeVersionNotice;
    }

    public VersionNotice findUpgrade() {
        return requireUpgradeVersionNotice;
    }

    public List<INotice> getNewNotices() {
        return newNotices;
    }

    /**
     * True only when no notices were stored and no upgrade notice was found; newNotices must not
     * be null.
     */
    public boolean isEmpty() {
        return newNotices.isEmpty() && requireUpgradeVersionNotice == null;
    }
}
