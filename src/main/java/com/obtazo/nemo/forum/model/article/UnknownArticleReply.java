/*
 * Placeholder reply body that ForumMapper builds around data it could not decode, so the raw text
 * is kept alongside the reply's info. It can be changed through setRaw, and its equality and hash
 * depend on raw alone, with null allowed.
 */
package com.obtazo.nemo.forum.model.article;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo (use = JsonTypeInfo . Id . NAME)
public class UnknownArticleReply
    implements IArticleReplyBody {

    private static final long serialVersionUID = -3120753459788125347L;

    // carries the original undecodable data
    private String raw;

    public UnknownArticleReply (@JsonProperty ("raw") String raw) {
        this . raw = raw;
    }

    @Override
    public boolean equals (Object o) {
        if ( this == o )
            return true;
        if ( o == null || getClass () != o . getClass () )
            return false;

        UnknownArticleReply that = ( UnknownArticleReply ) o;

        if ( raw != null ? !raw . equals ( that . raw ) : that . raw != null )
            return false;

        return true;
    }

    @Override
    public int hashCode () {
        return raw != null ? raw . hashCode () : 0;
    }

    public String getRaw () {
        return raw;
    }

    public void setRaw (String raw) {
        this . raw = raw;
    }
}
