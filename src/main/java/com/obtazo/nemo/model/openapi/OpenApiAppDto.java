/*
 * Carries one app's id, display name and image URL in final fields. Jackson fills them through the
 * annotated constructor, and toString renders all three.
 */
package com.obtazo.nemo.model.openapi;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class OpenApiAppDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String openApiAppId;
    private final String name;
    private final String imageUrl;

    @JsonCreator
    public OpenApiAppDto(
            @JsonProperty("openApiAppId") String openApiAppId,
            @JsonProperty("name") String name,
            @JsonProperty("imageUrl") String imageUrl) {
        // Values are stored as given, with no null or format checks, so a JSON property that is
        // absent leaves its field null.
        this.openApiAppId = openApiAppId;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getOpenApiAppId() {
        return openApiAppId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        return "OpenApiAppDto{" + "openApiAppId=" + openApiAppId + ", "
                + "name=" + name + ", "
                + "imageUrl=" + imageUrl + "}";
    }
}
