/*
 * Holds a medal's code, icon, type text, name and description as read from JSON. The type stays
 * raw text and is mapped to MedalType only when resolveType is called, so an unknown type string
 * does not stop the JSON from being read.
 */
package com.obtazo.nemo.model.achievement;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class MedalDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final ThumbnailUrl iconUrl;
    private final String type;
    private final String name;
    private final String description;

    @JsonCreator
    public MedalDto(
            @JsonProperty("code") String code,
            @JsonProperty("iconUrl") ThumbnailUrl iconUrl,
            @JsonProperty("type") String type,
            @JsonProperty("name") String name,
            @JsonProperty("description") String description) {
        this.code = code;
        this.iconUrl = iconUrl;
        this.type = type;
        this.name = name;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public ThumbnailUrl getIconUrl() {
        return iconUrl;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only the exact, case-sensitive text PRIME gives PRIME. Null, "prime" in lower case, or any
     * other text falls back to NORMAL.
     */
    public MedalType resolveType() {
        return "PRIME".equals(type) ? MedalType.PRIME : MedalType.NORMAL;
    }

    @Override
    public String toString() {
        return "MedalDto{" + "code=" + code + ", "
                + "iconUrl=" + iconUrl + ", "
                + "type=" + type + ", "
                + "name=" + name + ", "
                + "description=" + description + "}";
    }
}
