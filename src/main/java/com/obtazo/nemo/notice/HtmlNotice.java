/*
 * System notice that carries an HTML body. It is built either from the server DTO or from raw
 * values, and the DTO's publishTime becomes the notice time. A click opens the HTML viewer and
 * passes the notice's row id.
 */
package com.obtazo.nemo.notice;

import android.content.Context;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class HtmlNotice extends BaseSystemNotice {

    public static HtmlNotice create(HtmlSystemNoticeDto htmlSystemNoticeDto) {
        // The DTO names its time publishTime, and the notice stores that value as noticeTime.
        return create(htmlSystemNoticeDto.getTitle(), htmlSystemNoticeDto.getSystemId(),
                htmlSystemNoticeDto.getPublishTime(), 
                htmlSystemNoticeDto.getHtmlContent());
    }
    
    public static HtmlNotice create(String title, String systemId, long noticeTime, String htmlContent) {
        return new HtmlNotice(title, systemId, noticeTime, htmlContent);
    }

    private final String htmlContent;

    @JsonCreator
    private HtmlNotice(@JsonProperty("title") String title, @JsonProperty("systemId") String systemId, 
            @JsonProperty("noticeTime") long noticeTime, @JsonProperty("htmlContent") String htmlContent) {
        super(title, systemId, noticeTime);
        this.htmlContent = htmlContent;
    }

    @JsonProperty
    public String getHtmlContent() {
        return htmlContent;
    }

    @Override
    public void onNoticeClick(Context context) {
        // Passes the row id, not the systemId. The id is set only by fromCursor, so a notice that
        // was never loaded from a row passes 0.
        context.startActivity(ViewHtmlNoticeActivity.createIntent(context, getId()));
    }

}
