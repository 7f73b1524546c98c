/*
 * The image-only banner item. Jackson chooses this class over ButtonBannerItemDto by the type name
 * written with each IForumBoardBannerItemDto, then fills imageUrl through the constructor.
 */
package com.obtazo.nemo.model.forum.banner;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ImageBannerItemDto implements IForumBoardBannerItemDto {

    private static final long serialVersionUID = 1L;

    private final String imageUrl;

    @JsonCreator
    public ImageBannerItemDto(
            @JsonProperty("imageUrl") String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        return "ImageBannerItemDto{" + "imageUrl=" + imageUrl + "}";
    }
}
