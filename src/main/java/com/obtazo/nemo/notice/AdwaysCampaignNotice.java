/*
 * Represents a notice that a campaign finished for a product, holding the product id, product name
 * and notice time. Jackson rebuilds it from JSON through the annotated constructor, and the
 * getters write the same three properties back out. The title puts the product name into a
 * localized format string, and a click opens the sticker shop.
 */
package com.obtazo.nemo.notice;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.R;
import com.obtazo.nemo.sticker.StickerShopActivity;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * The type name written into the JSON lets a polymorphic decode pick this class again.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class AdwaysCampaignNotice extends BaseNotice {

    private final String productId;

    private final String productName;

    private final Date noticeTime;

    @JsonCreator
    public AdwaysCampaignNotice(@JsonProperty("productId") String productId, @JsonProperty("productName") String productName, @JsonProperty("noticeTime") long noticeTime) {
        this.productId = productId;
        this.productName = productName;
        // Jackson writes a Date as epoch milliseconds by default, so the getter's output feeds
        // this long parameter on decode.
        this.noticeTime = new Date(noticeTime);
    }

    @Override
    public String getDisplayTitle(Context context) {
        return String.format(context.getString(R.string.adways_finish_campaign_success_title), productName);
    }

    @Override
    @JsonProperty
    public Date getNoticeTime() {
        return noticeTime;
    }

    @JsonProperty
    public final String getProductId() {
        return productId;
    }

    @JsonProperty
    public final String getProductName() {
        return productName;
    }

    @Override
    public void onNoticeClick(Context context) {
        Intent intent = new Intent(context, StickerShopActivity.class);
        context.startActivity(intent);
    }
}
