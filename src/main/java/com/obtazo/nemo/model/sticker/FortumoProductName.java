package com.obtazo.nemo.model.sticker;

import java.io.Serializable;

/**
 * The product name given to Fortumo for one sticker purchase: the local purchase id, the buyer's
 * username, the sticker revision and the item's name suffix, written "id:username:revision:suffix".
 */
public class FortumoProductName implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String username;
    private final long stickerRevision;
    private final String suffix;

    public FortumoProductName(Long id, String username, long stickerRevision, String suffix) {
        this.id = id;
        this.username = username;
        this.stickerRevision = stickerRevision;
        this.suffix = suffix;
    }

    /**
     * Returns null for a string not made by encode().
     */
    public static FortumoProductName decode(String productName) {
        String[] parts = productName == null ? new String[0] : productName.split(":", 4);
        if (parts.length != 4) {
            return null;
        }
        try {
            Long id = "null".equals(parts[0]) ? null : Long.valueOf(parts[0]);
            return new FortumoProductName(id, parts[1], Long.parseLong(parts[2]), parts[3]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String encode() {
        return id + ":" + username + ":" + stickerRevision + ":" + suffix;
    }

    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FortumoProductName && encode().equals(((FortumoProductName) o).encode());
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }

    @Override
    public String toString() {
        return encode();
    }
}
