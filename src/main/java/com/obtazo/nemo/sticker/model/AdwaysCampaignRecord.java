/*
 * Immutable, serializable value holding a campaign's identifiers, product name, package code,
 * thumbnail path and creation time. Jackson builds it through the annotated constructor and writes
 * it back through the annotated getters under the same property names, so a JSON round trip keeps
 * every field. equals and hashCode both cover all six fields. isExpired measures the record's age
 * against the current clock.
 */
package com.obtazo.nemo.sticker.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class AdwaysCampaignRecord implements Serializable {

    /**
     * The fixed serialVersionUID keeps Java-serialized instances readable after unrelated edits to
     * the class; changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = -7601434294539582963L;

    /**
     * 1000*60*60*24 = 86,400,000 ms, well inside int range, and widened to long in the comparison
     * in isExpired.
     */
    private static final int EXPIRE_IN_ONE_DAY = 1000*60*60*24; // milliseconds

    private final String campaignId;
    private final String productId;
    private final String productName;
    private final String packageCode;
    private final String thumbnailPath;
    /**
     * Must be in the same unit and epoch as System.currentTimeMillis, because isExpired subtracts
     * it from that clock.
     */
    private final long createTime;

    /**
     * Jackson maps JSON keys to parameters by these names; any string field can end up null, which
     * equals and hashCode handle.
     */
    @JsonCreator
    public AdwaysCampaignRecord(
            @JsonProperty("campaignId") String campaignId,
            @JsonProperty("productId") String productId,
            @JsonProperty("productName") String productName,
            @JsonProperty("packageCode") String packageCode,
            @JsonProperty("thumbnailPath") String thumbnailPath,
            @JsonProperty("createTime") long createTime) {
        this.campaignId = campaignId;
        this.productId = productId;
        this.productName = productName;
        this.packageCode = packageCode;
        this.thumbnailPath = thumbnailPath;
        this.createTime = createTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a plain record.
        if (getClass() != obj.getClass())
            return false;
        AdwaysCampaignRecord other = (AdwaysCampaignRecord) obj;
        // Each field follows the same pattern: two nulls are equal, and a null never equals a
        // non-null value.
        if (campaignId == null) {
            if (other.campaignId != null)
                return false;
        } else if (!campaignId.equals(other.campaignId))
            return false;
        if (createTime != other.createTime)
            return false;
        if (packageCode == null) {
            if (other.packageCode != null)
                return false;
        } else if (!packageCode.equals(other.packageCode))
            return false;
        if (productId == null) {
            if (other.productId != null)
                return false;
        } else if (!productId.equals(other.productId))
            return false;
        if (productName == null) {
            if (other.productName != null)
                return false;
        } else if (!productName.equals(other.productName))
            return false;
        if (thumbnailPath == null) {
            if (other.thumbnailPath != null)
                return false;
        } else if (!thumbnailPath.equals(other.thumbnailPath))
            return false;
        return true;
    }

    @JsonProperty
    public String getCampaignId() {
        return campaignId;
    }

    @JsonProperty
    public long getCreateTime() {
        return createTime;
    }

    @JsonProperty
    public String getPackageCode() {
        return packageCode;
    }

    @JsonProperty
    public String getProductId() {
        return productId;
    }

    @JsonProperty
    public String getProductName() {
        return productName;
    }

    @JsonProperty
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /**
     * Combines exactly the fields equals compares, so equal records always share a hash code.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((campaignId == null) ? 0 : campaignId.hashCode());
        // Folds the 64-bit time into 32 bits by XORing its high and low halves.
        result = prime * result + (int) (createTime ^ (createTime >>> 32));
        result = prime * result + ((packageCode == null) ? 0 : packageCode.hashCode());
        result = prime * result + ((productId == null) ? 0 : productId.hashCode());
        result = prime * result + ((productName == null) ? 0 : productName.hashCode());
        result = prime * result + ((thumbnailPath == null) ? 0 : thumbnailPath.hashCode());
        return result;
    }

    /**
     * True only when strictly more than a day has passed. With createTime = now - 86,400,001 the
     * result is true, and with now - 86,400,000 it is false. A future createTime gives a negative
     * age and is never expired, while createTime 0 is always expired.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - getCreateTime() > EXPIRE_IN_ONE_DAY;
    }

    @Override
    public String toString() {
        return "AdwaysCampaignRecord [campaignId=" + campaignId + ", productId=" + productId + ", productName=" + productName + ", packageCode=" + packageCode + ", thumbnailPath="
                + thumbnailPath + ", createTime=" + createTime + "]";
    }

}
