/*
 * Pairs an account uid with its thumbnail URL data. Jackson builds it through the annotated
 * constructor, and AccountDto creates it in toAccountThumbnail. equals and hashCode both use
 * values(), so two instances are equal when their uid and their ThumbnailUrl both are equal.
 */
package com.obtazo.nemo.model.account;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class AccountThumbnail implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final ThumbnailUrl thumbnailUrl;

    /**
     * Jackson reads "uid" and "thumbnailUrl" into these parameters, building ThumbnailUrl through
     * its own mapping.
     */
    @JsonCreator
    public AccountThumbnail(
            @JsonProperty("uid") String uid,
            @JsonProperty("thumbnailUrl") ThumbnailUrl thumbnailUrl) {
        this.uid = uid;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getUid() {
        return uid;
    }

    public ThumbnailUrl getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Compares uid and thumbnailUrl in order. A null in the same slot on both sides counts as
        // a match.
        return Arrays.equals(values(), ((AccountThumbnail) o).values());
    }

    @Override
    public int hashCode() {
        // Built from the same array as equals, so the two stay consistent.
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // Any field added to the class must be added here too, or equals and hashCode will ignore
        // it.
        return new Object[] {uid, thumbnailUrl};
    }

    @Override
    public String toString() {
        return "AccountThumbnail{" + "uid=" + uid + ", "
                + "thumbnailUrl=" + thumbnailUrl + "}";
    }
}
