/*
 * Server payload announcing new stickers, with a title, a systemId, a publish time and a list of
 * category names. Jackson builds it through the annotated constructor, and NewStickerNotice.create
 * copies these fields into a stored notice. It does not override equals or hashCode, so two
 * instances compare by identity, unlike HtmlSystemNoticeDto.
 */
package com.obtazo.nemo.notice;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * The type name in the JSON lets a polymorphic decode choose this class before createFromDto
 * dispatches on it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class NewStickerSystemNoticeDto implements ISystemNoticeDto {

    private static final long serialVersionUID = -6285787724920698165L;

    private final String title;
    
    private final String systemId;

    /**
     * Epoch milliseconds, later passed to new Date(long) by the notice built from this payload.
     */
    private final long publishTime;

    private final List<String> stickerCategories;

    @JsonCreator
    public NewStickerSystemNoticeDto(@JsonProperty("title") String title, @JsonProperty("systemId") String systemId, 
            @JsonProperty("publishTime") long publishTime,
            @JsonProperty("stickerCategories") List<String> stickerCategories) {
        this.title = title;
        this.systemId = systemId;
        this.publishTime = publishTime;
        // Stores the given list reference unchecked, so it may be null.
        this.stickerCategories = stickerCategories;
    }

    @JsonProperty
    public long getPublishTime() {
        return publishTime;
    }

    @JsonProperty
    public List<String> getStickerCategories() {
        return stickerCategories;
    }

    @JsonProperty
    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    @JsonProperty
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "NewStickerSystemNoticeDto [title=" + title + ", systemId=" + systemId + ", publishTime=" + publishTime + ", stickerCategories="
                + stickerCategories + "]";
    }

}
