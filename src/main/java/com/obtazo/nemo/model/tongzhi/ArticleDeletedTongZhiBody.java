/*
 * Immutable notification body for a deleted article: a title digest and the delete reason as raw
 * text. Jackson builds it through the annotated constructor. The text becomes a
 * ForumArticleDeleteReason only when resolveDeleteReason is called.
 */
package com.obtazo.nemo.model.tongzhi;

import com.obtazo.nemo.model.forum.ForumArticleDeleteReason;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class ArticleDeletedTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String titleDigest;
    /**
     * Kept as a String, so any reason text in the JSON deserializes without being checked here.
     */
    private final String deleteReason;

    @JsonCreator
    public ArticleDeletedTongZhiBody(
            @JsonProperty("titleDigest") String titleDigest,
            @JsonProperty("deleteReason") String deleteReason) {
        this.titleDigest = titleDigest;
        this.deleteReason = deleteReason;
    }

    public String getTitleDigest() {
        return titleDigest;
    }

    public String getDeleteReason() {
        return deleteReason;
    }

    /**
     * Parses again on every call and returns whatever ForumArticleDeleteReason.tryParse gives for
     * the stored text, including when that text is null.
     */
    public ForumArticleDeleteReason resolveDeleteReason() {
        return ForumArticleDeleteReason.tryParse(deleteReason);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Arrays.equals(values(), ((ArticleDeletedTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * Uses the raw text, not the parsed reason, so two bodies with different texts are unequal
     * even if both parse to the same reason.
     */
    private Object[] values() {
        return new Object[] {titleDigest, deleteReason};
    }

    @Override
    public String toString() {
        return "ArticleDeletedTongZhiBody{" + "titleDigest=" + titleDigest + ", "
                + "deleteReason=" + deleteReason + "}";
    }
}
