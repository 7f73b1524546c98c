/*
 * Holds the URLs of one image in four sizes and picks a fallback when a size is missing. Each
 * resolve method returns the sized URL if it is present and otherwise falls back toward original;
 * equality covers all four fields.
 */
package com.obtazo.nemo.model.thumbor;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ThumbnailUrl implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String original;
    private final String small;
    private final String small2;
    private final String medium;

    @JsonCreator
    public ThumbnailUrl(
            @JsonProperty("original") String original,
            @JsonProperty("small") String small,
            @JsonProperty("small2") String small2,
            @JsonProperty("medium") String medium) {
        this.original = original;
        this.small = small;
        this.small2 = small2;
        this.medium = medium;
    }

    public String getOriginal() {
        return original;
    }

    public String getSmall() {
        return small;
    }

    public String getSmall2() {
        return small2;
    }

    public String getMedium() {
        return medium;
    }

    public String resolveSmall() {
        // Falls back to original, which may itself be null.
        return small != null ? small : original;
    }

    public String resolveSmall2() {
        // Chains through resolveSmall, so with both small2 and small null it returns original. For
        // example, small2 null and small "s.png" return "s.png".
        return small2 != null ? small2 : resolveSmall();
    }

    public String resolveMedium() {
        // Skips small and small2 entirely, so a missing medium goes straight to original.
        return medium != null ? medium : original;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Arrays.equals(values(), ((ThumbnailUrl) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // equals and hashCode both read this array, so a field left out of it would be ignored by
        // both.
        return new Object[] {original, small, small2, medium};
    }

    @Override
    public String toString() {
        return "ThumbnailUrl{" + "original=" + original + ", "
                + "small=" + small + ", "
                + "small2=" + small2 + ", "
                + "medium=" + medium + "}";
    }
}
