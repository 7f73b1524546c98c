/*
 * One banner item shown as a button with a title and an icon URL. As an IForumBoardBannerItemDto
 * subtype, its JSON carries the type name ButtonBannerItemDto, which lets Jackson choose this
 * class when it reads that interface.
 */
package com.obtazo.nemo.model.forum.banner;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ButtonBannerItemDto implements IForumBoardBannerItemDto {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String iconUrl;

    @JsonCreator
    public ButtonBannerItemDto(
            @JsonProperty("title") String title,
            @JsonProperty("iconUrl") String iconUrl) {
        this.title = title;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String toString() {
        return "ButtonBannerItemDto{" + "title=" + title + ", "
                + "iconUrl=" + iconUrl + "}";
    }
}
