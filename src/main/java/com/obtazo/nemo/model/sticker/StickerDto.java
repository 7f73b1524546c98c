/*
 * Describes one sticker in a package: its code, size, frame list and GIF flags, bound from JSON
 * through the annotated constructor. It builds the key paths of its frame images and its thumbnail
 * from a package code, its own code and a decoration the caller supplies. Two stickers are equal
 * only when all six fields match.
 */
package com.obtazo.nemo.model.sticker;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StickerDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final int width;
    private final int height;
    /**
     * Only the size of this list is used here, to count frame images; the Integer values
     * themselves are never read by this class.
     */
    private final List<Integer> frames;
    private final boolean gif;
    private final boolean oneFrameGif;

    @JsonCreator
    public StickerDto(
            @JsonProperty("code") String code,
            @JsonProperty("width") int width,
            @JsonProperty("height") int height,
            @JsonProperty("frames") List<Integer> frames,
            @JsonProperty("gif") boolean gif,
            @JsonProperty("oneFrameGif") boolean oneFrameGif) {
        this.code = code;
        this.width = width;
        this.height = height;
        this.frames = frames;
        this.gif = gif;
        this.oneFrameGif = oneFrameGif;
    }

    public String getCode() {
        return code;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Integer> getFrames() {
        return frames;
    }

    public boolean isGif() {
        return gif;
    }

    public boolean isOneFrameGif() {
        return oneFrameGif;
    }

    /**
     * One key path per frame: "sticker/{packageCode}/{code}/{index}{decoration}.png".
     */
    public List<String> resolvePaths(String packageCode, String decoration) {
        List<String> paths = new ArrayList<String>();
        // A null or empty frame list still yields one path, with index 0; otherwise there is one
        // path per element. For example, frames [80, 80, 120] give a count of 3.
        int count = frames == null || frames.isEmpty() ? 1 : frames.size();
        for (int i = 0; i < count; i++) {
            paths.add("sticker/" + packageCode + "/" + code + "/" + i + decoration + ".png");
        }
        return paths;
    }

    public String resolveThumbnailPath(String packageCode, String decoration) {
        return "sticker/" + packageCode + "/" + code + "/thumbnail" + decoration + ".png";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Arrays.equals(values(), ((StickerDto) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // Primitives are boxed so that Arrays.equals compares them by value, and frames is
        // compared element by element through List.equals; equals and hashCode both depend on this
        // content.
        return new Object[] {code, width, height, frames, gif, oneFrameGif};
    }

    @Override
    public String toString() {
        return "StickerDto{" + "code=" + code + ", "
                + "width=" + width + ", "
                + "height=" + height + ", "
                + "frames=" + frames + ", "
                + "gif=" + gif + ", "
                + "oneFrameGif=" + oneFrameGif + "}";
    }
}
