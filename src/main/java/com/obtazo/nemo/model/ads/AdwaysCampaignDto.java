/*
 * Carries one ad campaign entry with its point value, id, name, icon, location, detail and remark,
 * each read from the JSON key of the same name through the annotated constructor. Every field is
 * final and set once, and the getters return them unchanged.
 */
package com.obtazo.nemo.model.ads;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class AdwaysCampaignDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so a campaign sent without a point value keeps null rather than zero. Unboxing it to
     * int in that case throws NullPointerException.
     */
    private final Integer advertisementPoint;
    private final String id;
    private final String name;
    private final String icon;
    private final String location;
    private final String detail;
    private final String remark;

    @JsonCreator
    public AdwaysCampaignDto(
            @JsonProperty("advertisementPoint") Integer advertisementPoint,
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("icon") String icon,
            @JsonProperty("location") String location,
            @JsonProperty("detail") String detail,
            @JsonProperty("remark") String remark) {
        this.advertisementPoint = advertisementPoint;
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.location = location;
        this.detail = detail;
        this.remark = remark;
    }

    public Integer getAdvertisementPoint() {
        return advertisementPoint;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getLocation() {
        return location;
    }

    public String getDetail() {
        return detail;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order through string concatenation, so null fields
        // print as the text null.
        return "AdwaysCampaignDto{" + "advertisementPoint=" + advertisementPoint + ", "
                + "id=" + id + ", "
                + "name=" + name + ", "
                + "icon=" + icon + ", "
                + "location=" + location + ", "
                + "detail=" + detail + ", "
                + "remark=" + remark + "}";
    }
}
