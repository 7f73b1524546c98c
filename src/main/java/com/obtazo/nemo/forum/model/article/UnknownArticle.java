package com.obtazo.nemo.forum.model.article;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Article data this client cannot decode, kept as it came so nothing is lost; shown as needing a
 * newer app.
 */
@JsonTypeInfo (use = JsonTypeInfo . Id . NAME)
public class UnknownArticle implements IArticleBody {

    private static final long serialVersionUID = 1L;

    private final String raw;

    public UnknownArticle (@JsonProperty ("raw") String raw) {
        this . raw = raw;
    }

    public String getRaw () {
        return raw;
    }

    @Override
    public String getTitle () {
        return "";
    }

    /**
     * The data cannot be edited, so the title stays as it is.
     */
    @Override
    public IArticleBody withTitle (String newTitle) {
        return this;
    }

    @Override
    public boolean equals (Object o) {
        if ( this == o )
            return true;
        if ( o == null || getClass () != o . getClass () )
            return false;
        UnknownArticle that = ( UnknownArticle ) o;
        return raw != null ? raw . equals ( that . raw ) : that . raw == null;
    }

    @Override
    public int hashCode () {
        return raw != null ? raw . hashCode () : 0;
    }
}
