/*
 * Base for notices published by the server, each with a title, a systemId and a notice time stored
 * as a Date. createFromDto turns a server DTO into the matching notice subclass by checking its
 * runtime type. Equality adds a systemId comparison to the base check on class and row id. The
 * hash starts from the base hash and adds the systemId. The displayed title is the stored title,
 * unchanged.
 */
package com.obtazo.nemo.notice;

import android.content.Context;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class BaseSystemNotice extends BaseNotice {

    /**
     * Tests the DTO against each known kind in turn. For example, an HtmlSystemNoticeDto becomes
     * an HtmlNotice, and an UnknownNoticeDto falls back to a plain notice.
     */
    public static BaseSystemNotice createFromDto(ISystemNoticeDto systemNoticeDto) {
        BaseSystemNotice baseSystemNotice;
        if (systemNoticeDto instanceof NewStickerSystemNoticeDto) {
            baseSystemNotice = NewStickerNotice.create((NewStickerSystemNoticeDto) systemNoticeDto);
        } else if (systemNoticeDto instanceof UrlSystemNoticeDto) {
            baseSystemNotice = UrlNotice.create((UrlSystemNoticeDto) systemNoticeDto);
        } else if (systemNoticeDto instanceof HtmlSystemNoticeDto) {
            baseSystemNotice = HtmlNotice.create((HtmlSystemNoticeDto) systemNoticeDto);
        } else if (systemNoticeDto instanceof StickerThumbnailSystemNoticeDto) {
            baseSystemNotice = StickerThumbnailNotice.create((StickerThumbnailSystemNoticeDto) systemNoticeDto);
        } else if (systemNoticeDto instanceof ReactivationStickerSystemNoticeDto) {
            baseSystemNotice = ReactivationStickerNotice.create((ReactivationStickerSystemNoticeDto) systemNoticeDto);
        } else if (systemNoticeDto instanceof VersionSystemNoticeDto) {
            baseSystemNotice = VersionNotice.create((VersionSystemNoticeDto) systemNoticeDto);
        } else if (systemNoticeDto instanceof UnknownNoticeDto) {
            baseSystemNotice = PlainNotice.fallback((UnknownNoticeDto) systemNoticeDto);
        } else {
            // A DTO of any other class ends here. A null DTO fails every instanceof test and
            // reaches this line too, where getClass() throws a NullPointerException before this
            // message is built.
            throw new RuntimeException("unexpected notice dto class: " + systemNoticeDto.getClass().getSimpleName());
        }
        return baseSystemNotice;
    }

    private final String title;

    private final String systemId;

    private final Date noticeTime;

    protected BaseSystemNotice(String title, String systemId, long noticeTime) {
        this.title = title;
        this.systemId = systemId;
        this.noticeTime = new Date(noticeTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base equals already requires the same class and the same row id, so this line only
        // adds the systemId comparison that follows.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BaseSystemNotice other = (BaseSystemNotice) obj;
        // Two null systemIds count as equal, and a null systemId never equals a non-null one.
        if (systemId == null) {
            if (other.systemId != null)
                return false;
        } else if (!systemId.equals(other.systemId))
            return false;
        return true;
    }

    @Override
    public String getDisplayTitle(Context context) {
        // The context is not used, because the stored title is shown as received.
        return getTitle();
    }

    @Override
    @JsonProperty
    public Date getNoticeTime() {
        return noticeTime;
    }

    @JsonProperty
    public String getSystemId() {
        return systemId;
    }

    @JsonProperty
    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the base id hash, so notices that are equal here also get equal hashes.
        int result = super.hashCode();
        result = prime * result + ((systemId == null) ? 0 : systemId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "BaseSystemNotice [title=" + title + ", systemId=" + systemId + ", noticeTime=" + noticeTime + ", getId()=" + getId() + ", getNoticeType()="
                + getNoticeType() + ", isHidden()=" + isHidden() + ", isRead()=" + isRead() + "]";
    }
}
