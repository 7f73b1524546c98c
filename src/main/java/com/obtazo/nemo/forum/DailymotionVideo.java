/*
 * Serializable value object for a video identified by an id string; the thumbnail and page URLs
 * are built by appending the id to fixed https paths. Equality and hash code depend only on the
 * id, and a null id equals only another null id.
 */
package com.obtazo.nemo.forum;

import java.io.Serializable;

public class DailymotionVideo implements Serializable{
    private static final long serialVersionUID = -2527977150434706311L;

    private final String id;

    public DailymotionVideo(String id) {
        this.id = id;
    }

    public final String getId() {
        return id;
    }

    public String getThumbnailUrl() {
        return "https://www.dailymotion.com/thumbnail/video/" + id;
    }

    public String getUrl() {
        return "https://www.dailymotion.com/video/" + id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DailymotionVideo that = (DailymotionVideo) o;

        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DailymotionVideo{" +
                "id='" + id + '\'' +
                '}';
    }
}
