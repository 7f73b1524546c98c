/*
 * Holds the top-level sticker state for one revision: the categories, plus which package codes may
 * be sent and which may only be seen. canSend searches every list in canSends, and canVisible
 * widens that result with the canVisibles list.
 */
package com.obtazo.nemo.model.sticker;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StickerRootDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final long revision;
    private final List<StickerCategoryDto> categories;
    /**
     * Holds lists of package codes grouped under string keys; canSend never consults the keys.
     */
    private final Map<String, List<String>> canSends;
    private final List<String> canVisibles;

    @JsonCreator
    public StickerRootDto(
            @JsonProperty("revision") long revision,
            @JsonProperty("categories") List<StickerCategoryDto> categories,
            @JsonProperty("canSends") Map<String, List<String>> canSends,
            @JsonProperty("canVisibles") List<String> canVisibles) {
        this.revision = revision;
        this.categories = categories;
        this.canSends = canSends;
        this.canVisibles = canVisibles;
    }

    public long getRevision() {
        return revision;
    }

    public List<StickerCategoryDto> getCategories() {
        return categories;
    }

    public Map<String, List<String>> getCanSends() {
        return canSends;
    }

    public List<String> getCanVisibles() {
        return canVisibles;
    }

    public boolean canSend(String packageCode) {
        // Scans each list until it finds a match; canSends is used without a null check. For
        // example, {"a": ["p1"], "b": ["p2"]} returns true for "p2" whatever its key.
        for (List<String> codes : canSends.values()) {
            if (codes.contains(packageCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A package that can be sent can also be seen.
     */
    public boolean canVisible(String packageCode) {
        // For example, a code that is in canVisibles but in no canSends list returns true; a null
        // canVisibles only means there are no extra visible codes.
        return canSend(packageCode) || (canVisibles != null && canVisibles.contains(packageCode));
    }

    @Override
    public String toString() {
        return "StickerRootDto{" + "revision=" + revision + ", "
                + "categories=" + categories + ", "
                + "canSends=" + canSends + ", "
                + "canVisibles=" + canVisibles + "}";
    }
}
