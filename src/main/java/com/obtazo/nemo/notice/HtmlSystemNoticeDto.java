/*
 * Server payload for an HTML system notice, carrying a title, a systemId, a publish time and the
 * HTML content. Jackson builds it through the annotated constructor. equals and hashCode cover all
 * four fields, so two payloads match only when every field matches, with null matching null.
 * HtmlNotice.create copies these fields into a stored notice.
 */
package com.obtazo.nemo.notice;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * The type name in the JSON lets a polymorphic decode choose this class before
 * BaseSystemNotice.createFromDto dispatches on it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class HtmlSystemNoticeDto implements ISystemNoticeDto {

    private static final long serialVersionUID = -8437576999672078226L;

    private final String title;
    
    private final String systemId;

    /**
     * Epoch milliseconds, since the notice built from this payload passes the value to new
     * Date(long).
     */
    private final long publishTime;
    
    private final String htmlContent;

    @JsonCreator
    public HtmlSystemNoticeDto(@JsonProperty("title") String title, @JsonProperty("systemId") String systemId, 
            @JsonProperty("publishTime") long publishTime,
            @JsonProperty("htmlContent") String htmlContent) {
        this.title = title;
        this.systemId = systemId;
        this.publishTime = publishTime;
        this.htmlContent = htmlContent;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        HtmlSystemNoticeDto other = (HtmlSystemNoticeDto) obj;
        // Each reference field is compared the same way: null equals only null, and otherwise
        // String.equals decides.
        if (htmlContent == null) {
            if (other.htmlContent != null) return false;
        } else if (!htmlContent.equals(other.htmlContent)) return false;
        if (publishTime != other.publishTime) return false;
        if (systemId == null) {
            if (other.systemId != null) return false;
        } else if (!systemId.equals(other.systemId)) return false;
        if (title == null) {
            if (other.title != null) return false;
        } else if (!title.equals(other.title)) return false;
        return true;
    }

    @JsonProperty
    public String getHtmlContent() {
        return htmlContent;
    }

    @JsonProperty
    public long getPublishTime() {
        return publishTime;
    }

    @Override
    @JsonProperty
    public String getSystemId() {
        return systemId;
    }

    @Override
    @JsonProperty
    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((htmlContent == null) ? 0 : htmlContent.hashCode());
        // Folds the 64-bit time into an int by XORing its high and low halves, matching the exact
        // long comparison in equals.
        result = prime * result + (int) (publishTime ^ (publishTime >>> 32));
        result = prime * result + ((systemId == null) ? 0 : systemId.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "HtmlSystemNoticeDto [title=" + title + ", systemId=" + systemId + ", publishTime=" + publishTime + ", htmlContent="
                + htmlContent + "]";
    }

}
