/*
 * System notice that carries a list of sticker category names. It is built either from the server
 * DTO, where publishTime becomes the notice time, or from raw values. A click opens the sticker
 * shop no matter which categories the notice lists.
 */
package com.obtazo.nemo.notice;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.sticker.StickerShopActivity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class NewStickerNotice extends BaseSystemNotice {

    public static NewStickerNotice create(NewStickerSystemNoticeDto newStickerNoticeDto) {
        return new NewStickerNotice(newStickerNoticeDto.getTitle(), newStickerNoticeDto.getSystemId(), 
                newStickerNoticeDto.getPublishTime(), newStickerNoticeDto.getStickerCategories());
    }
    
    /**
     * The parameter named text becomes the notice title.
     */
    public static NewStickerNotice create(String text, String systemId, long noticeTime, List<String> stickerCategories) {
        return new NewStickerNotice(text, systemId, noticeTime, stickerCategories);
    }
    
    private final List<String> stickerCategories;

    @JsonCreator
    private NewStickerNotice(@JsonProperty("title") String title, @JsonProperty("systemId") String systemId, 
            @JsonProperty("noticeTime") long noticeTime, @JsonProperty("stickerCategories") List<String> stickerCategories) {
        super(title, systemId, noticeTime);
        // Keeps the list reference it is given, so later changes to that list show through
        // getStickerCategories. A null list is accepted without a check.
        this.stickerCategories = stickerCategories;
    }

    @JsonProperty
    public List<String> getStickerCategories() {
        return stickerCategories;
    }

    @Override
    public void onNoticeClick(Context context) {
        context.startActivity(new Intent(context, StickerShopActivity.class));
    }

}
