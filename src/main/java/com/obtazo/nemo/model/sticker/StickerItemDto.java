/*
 * Describes one item in the sticker shop: its display text, owner details, image paths,
 * availability flags and Fortumo billing settings, all bound from JSON through the annotated
 * constructor. Each of the seventeen fields is final and read through a getter, and equals,
 * hashCode and toString each cover all seventeen. Boolean getters use the is prefix, so Jackson
 * derives the same property names, such as canBuy, that the constructor binds.
 */
package com.obtazo.nemo.model.sticker;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StickerItemDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String productId;
    private final String title;
    private final String summary;
    private final String owner;
    private final String ownerUrl;
    private final String ownerUrlTitle;
    private final String shopNote;
    private final String thumbnailPath;
    /**
     * Stored as the list reference that was passed in, so a caller that changes the list also
     * changes this item's equality and hash code.
     */
    private final List<String> sampleImagePaths;
    /**
     * These are five independent flags; the class enforces no relation between them, so owned and
     * canBuy, for example, may both be true.
     */
    private final boolean owned;
    private final boolean purchased;
    private final boolean canBuy;
    private final boolean canFree;
    private final boolean canLimitedTimeOffer;
    /**
     * Both Fortumo values are plain strings taken from JSON as given, and each is null when the
     * JSON omits it.
     */
    private final String fortumoServiceId;
    private final String fortumoInAppSecret;

    /**
     * Jackson matches each parameter to its JSON property by the annotation name, not by position,
     * so the order of keys in the JSON does not matter.
     */
    @JsonCreator
    public StickerItemDto(
            @JsonProperty("code") String code,
            @JsonProperty("productId") String productId,
            @JsonProperty("title") String title,
            @JsonProperty("summary") String summary,
            @JsonProperty("owner") String owner,
            @JsonProperty("ownerUrl") String ownerUrl,
            @JsonProperty("ownerUrlTitle") String ownerUrlTitle,
            @JsonProperty("shopNote") String shopNote,
            @JsonProperty("thumbnailPath") String thumbnailPath,
            @JsonProperty("sampleImagePaths") List<String> sampleImagePaths,
            @JsonProperty("owned") boolean owned,
            @JsonProperty("purchased") boolean purchased,
            @JsonProperty("canBuy") boolean canBuy,
            @JsonProperty("canFree") boolean canFree,
            @JsonProperty("canLimitedTimeOffer") boolean canLimitedTimeOffer,
            @JsonProperty("fortumoServiceId") String fortumoServiceId,
            @JsonProperty("fortumoInAppSecret") String fortumoInAppSecret) {
        // Only references are assigned: lists and strings are kept as passed, and missing values
        // get no defaults.
        this.code = code;
        this.productId = productId;
        this.title = title;
        this.summary = summary;
        this.owner = owner;
        this.ownerUrl = ownerUrl;
        this.ownerUrlTitle = ownerUrlTitle;
        this.shopNote = shopNote;
        this.thumbnailPath = thumbnailPath;
        this.sampleImagePaths = sampleImagePaths;
        this.owned = owned;
        this.purchased = purchased;
        this.canBuy = canBuy;
        this.canFree = canFree;
        this.canLimitedTimeOffer = canLimitedTimeOffer;
        this.fortumoServiceId = fortumoServiceId;
        this.fortumoInAppSecret = fortumoInAppSecret;
    }

    public String getCode() {
        return code;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getOwner() {
        return owner;
    }

    public String getOwnerUrl() {
        return ownerUrl;
    }

    public String getOwnerUrlTitle() {
        return ownerUrlTitle;
    }

    public String getShopNote() {
        return shopNote;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public List<String> getSampleImagePaths() {
        return sampleImagePaths;
    }

    public boolean isOwned() {
        return owned;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public boolean isCanBuy() {
        return canBuy;
    }

    public boolean isCanFree() {
        return canFree;
    }

    public boolean isCanLimitedTimeOffer() {
        return canLimitedTimeOffer;
    }

    public String getFortumoServiceId() {
        return fortumoServiceId;
    }

    public String getFortumoInAppSecret() {
        return fortumoInAppSecret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Returns true only when the other object has exactly this class and all seventeen values
        // match, with lists compared element by element.
        return Arrays.equals(values(), ((StickerItemDto) o).values());
    }

    @Override
    public int hashCode() {
        // Uses Arrays.hashCode over the same array that equals compares, which keeps hash codes
        // consistent with equals.
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // equals and hashCode both read this array, so a field left out of it is ignored by both.
        return new Object[] {code, productId, title, summary, owner, ownerUrl, ownerUrlTitle, shopNote, thumbnailPath, sampleImagePaths, owned, purchased, canBuy, canFree, canLimitedTimeOffer, fortumoServiceId, fortumoInAppSecret};
    }

    @Override
    public String toString() {
        // Prints all seventeen fields in declaration order, with lists rendered through their own
        // toString.
        return "StickerItemDto{" + "code=" + code + ", "
                + "productId=" + productId + ", "
                + "title=" + title + ", "
                + "summary=" + summary + ", "
                + "owner=" + owner + ", "
                + "ownerUrl=" + ownerUrl + ", "
                + "ownerUrlTitle=" + ownerUrlTitle + ", "
                + "shopNote=" + shopNote + ", "
                + "thumbnailPath=" + thumbnailPath + ", "
                + "sampleImagePaths=" + sampleImagePaths + ", "
                + "owned=" + owned + ", "
                + "purchased=" + purchased + ", "
                + "canBuy=" + canBuy + ", "
                + "canFree=" + canFree + ", "
                + "canLimitedTimeOffer=" + canLimitedTimeOffer + ", "
                + "fortumoServiceId=" + fortumoServiceId + ", "
                + "fortumoInAppSecret=" + fortumoInAppSecret + "}";
    }
}
