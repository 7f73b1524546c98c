/*
 * Holds one custom sticker: its id, code, storage key path and endpoint, pixel size, and up to two
 * effect key paths with their placement. New stickers come from create, which builds a unique key
 * path from the user id and a random UUID. The thumbnail and animation frame paths are derived
 * from that key path by inserting a suffix before the extension. Identity rests on id alone:
 * equals and hashCode ignore every other field.
 */
package com.obtazo.nemo.sticker.custom.model;

import android.graphics.Bitmap;

import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CustomSticker {
    /**
     * The template is filled with user id, sticker code and extension, in that order.
     */
    private static final String CUSTOM_STICKER_BASE_KEYPATH = "cubie/custom_sticker/%s/%s_0.%s";
    public static final int WIDTH_IN_PIXEL = 256;
    public static final int WIDTH_IN_DP = 128;
    public static final int THUMB_WIDTH_IN_DP = 64;
    
    private final Long id;
    private final String customStickerCode;
    private final String keyPath;
    private final String s3endpoint;
    private final int width;
    private final int height;
    private final String effectKeyPath1;
    private final String effectKeyPath2;
    private final int effectOffsetX;
    private final int effectOffsetY;
    private final int effectWidth;
    private final int effectHeight;

    public static CustomSticker create(String userId, CustomStickerEffect customStickerEffect, Bitmap.CompressFormat format) {
        String ext;
        // Any format other than JPEG gets the png extension.
        if (format == Bitmap.CompressFormat.JPEG) {
            ext = "jpg";
        } else {
            ext = "png";
        }
        // The random UUID keeps each key path unique under its user, and the id passed below stays
        // null.
        String customStickerCode = UUID.randomUUID().toString();
        String keyPath = String.format(Locale.US, CUSTOM_STICKER_BASE_KEYPATH, userId, customStickerCode, ext);
        // Width and height are both WIDTH_IN_PIXEL (256), so new stickers are square; the effect
        // size is whatever the effect reports when merged at that width.
        return new CustomSticker(null, customStickerCode, keyPath, "s3.amazonaws.com", WIDTH_IN_PIXEL, WIDTH_IN_PIXEL,
                customStickerEffect.getFirstKeyPath(), customStickerEffect.getSecondKeyPath(),
                customStickerEffect.getOffsetX(), customStickerEffect.getOffsetY(),
                customStickerEffect.mergedWidth(WIDTH_IN_PIXEL), customStickerEffect.mergedHeight(WIDTH_IN_PIXEL));
    }

    public static List<LocalKeyPath> createAnimatedKeyPaths(String keyPath, int animationCount) {
        List<LocalKeyPath> paths = new ArrayList<LocalKeyPath>();
        // keyPath must contain a dot, or substring throws. Example: a/b_0.png with a count of 2
        // gives a/b_0_1.png and a/b_0_2.png; a count of 0 gives an empty list.
        String prefix = keyPath.substring(0, keyPath.lastIndexOf("."));
        String ext = keyPath.substring(keyPath.lastIndexOf("."));
        for (int i = 1; i <= animationCount; i++) {
            paths.add(new ExternalLocalKeyPath(prefix + "_" + i + ext));
        }
        return paths;
    }

    public CustomSticker(Long id, String customStickerCode, String keyPath, String s3endpoint, int width, int height, String customStickerKeyPath, String customStickerKeyPath2, int customStickerOffsetX, int customStickerOffsetY, int effectWidth, int effectHeight) {
        this.id = id;
        this.customStickerCode = customStickerCode;
        this.keyPath = keyPath;
        this.s3endpoint = s3endpoint;
        this.width = width;
        this.height = height;
        this.effectKeyPath1 = customStickerKeyPath;
        this.effectKeyPath2 = customStickerKeyPath2;
        this.effectOffsetX = customStickerOffsetX;
        this.effectOffsetY = customStickerOffsetY;
        this.effectWidth = effectWidth;
        this.effectHeight = effectHeight;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only id, matching equals, so all stickers with a null id, as create returns, hash
        // and compare alike.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CustomSticker other = (CustomSticker) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public List<LocalKeyPath> getAnimatedKeyPaths() {
        // Gives one frame path per non-null effect key path, so 0, 1 or 2 frames.
        return createAnimatedKeyPaths(this.keyPath, getEffectKeyPaths().size());
    }

    public String getCustomStickerCode() {
        return customStickerCode;
    }

    public int getEffectHeight() {
        return effectHeight;
    }

    public String getEffectKeyPath1() {
        return effectKeyPath1;
    }

    public String getEffectKeyPath2() {
        return effectKeyPath2;
    }

    public List<String> getEffectKeyPaths() {
        // Null paths are skipped, so the list holds 0 to 2 entries, first path before second.
        List<String> list = new ArrayList<String>();
        if (effectKeyPath1 != null) {
            list.add(effectKeyPath1);
        }
        if (effectKeyPath2 != null) {
            list.add(effectKeyPath2);
        }
        return list;
    }

    public int getEffectOffsetX() {
        return effectOffsetX;
    }

    public int getEffectOffsetY() {
        return effectOffsetY;
    }

    public int getEffectWidth() {
        return effectWidth;
    }

    public int getHeight() {
        return height;
    }

    public Long getId() {
        return id;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public LocalKeyPath getLocalKeyPath() {
        return new ExternalLocalKeyPath(keyPath);
    }

    public RemoteKeyPath getRemoteKeyPath(int screenWidth) {
        return RemoteKeyPath.createRegionKeyPath(s3endpoint, keyPath);
    }

    public String getS3endpoint() {
        return s3endpoint;
    }

    public LocalKeyPath getThumbKeyPath() {
        // Example: a/b_0.png becomes a/b_0_thumb.png; keyPath needs a dot here too.
        String prefix = keyPath.substring(0, keyPath.lastIndexOf("."));
        String ext = keyPath.substring(keyPath.lastIndexOf("."));
        return new ExternalLocalKeyPath(prefix + "_thumb" + ext);
    }

    public int getWidth() {
        return width;
    }

}
