/*
 * Holds a forum campaign's text content, an image URL and a target URL, filled from JSON through
 * the annotated constructor and never changed afterwards. No value is checked or normalized here,
 * so any of the three is null when its key is missing.
 */
package com.obtazo.nemo.model.forum.campaign;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ForumCampaignDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String content;
    private final String imageUrl;
    private final String url;

    @JsonCreator
    public ForumCampaignDto(
            @JsonProperty("content") String content,
            @JsonProperty("imageUrl") String imageUrl,
            @JsonProperty("url") String url) {
        this.content = content;
        this.imageUrl = imageUrl;
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "ForumCampaignDto{" + "content=" + content + ", "
                + "imageUrl=" + imageUrl + ", "
                + "url=" + url + "}";
    }
}
