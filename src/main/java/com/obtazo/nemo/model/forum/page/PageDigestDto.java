/*
 * Sums up a page by its URL, title and image URL, read from JSON through the annotated
 * constructor. The fields are final and not checked, so a missing key leaves its field null and
 * the getter passes that null on.
 */
package com.obtazo.nemo.model.forum.page;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class PageDigestDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final String title;
    private final String imageUrl;

    @JsonCreator
    public PageDigestDto(
            @JsonProperty("url") String url,
            @JsonProperty("title") String title,
            @JsonProperty("imageUrl") String imageUrl) {
        this.url = url;
        this.title = title;
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        return "PageDigestDto{" + "url=" + url + ", "
                + "title=" + title + ", "
                + "imageUrl=" + imageUrl + "}";
    }
}
