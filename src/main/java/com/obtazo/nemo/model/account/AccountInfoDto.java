/*
 * Holds an account's profile text and cover picture URL, keyed by uid. Jackson builds it through
 * the annotated constructor, the fields never change afterwards, and only toString is overridden.
 */
package com.obtazo.nemo.model.account;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class AccountInfoDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String description;
    private final String coverUrl;

    /**
     * Each parameter is filled from the JSON key named in its annotation.
     */
    @JsonCreator
    public AccountInfoDto(
            @JsonProperty("uid") String uid,
            @JsonProperty("description") String description,
            @JsonProperty("coverUrl") String coverUrl) {
        this.uid = uid;
        this.description = description;
        this.coverUrl = coverUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getDescription() {
        return description;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    @Override
    public String toString() {
        // Like the other DTOs here, toString prints every field under its Java name.
        return "AccountInfoDto{" + "uid=" + uid + ", "
                + "description=" + description + ", "
                + "coverUrl=" + coverUrl + "}";
    }
}
