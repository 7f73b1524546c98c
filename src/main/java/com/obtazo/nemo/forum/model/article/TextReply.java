/*
 * Carries the text of one reply; equality and hash follow the content, and a null content equals
 * only another null one.
 */
package com.obtazo.nemo.forum.model.article;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * IF YOU MODIFY THE CLASS NAME, OLD CLIENT DATA CAN NO LONGER BE DECODED<br>
 * A plain-text reply.
 */
@JsonTypeInfo ( use = JsonTypeInfo . Id . NAME )
public class TextReply implements IArticleReplyBody {

    private static final long serialVersionUID = 1L;

    private final String content;

    @JsonCreator
    public TextReply ( @JsonProperty ( "content" ) String content ) {
	this . content = content;
    }

    public String getContent () {
	return content;
    }

    // The short form is the whole content; JsonIgnore keeps it from being written as a second JSON
    // property beside "content".
    @Override
    @JsonIgnore
    public String getShortContent () {
	return content;
    }

    @Override
    public boolean equals ( Object o ) {
	if ( this == o )
	    return true;
	if ( o == null || getClass () != o . getClass () )
	    return false;
	TextReply that = ( TextReply ) o;
	return content != null ? content . equals ( that . content ) : that . content == null;
    }

    @Override
    public int hashCode () {
	// Null maps to 0, so the hash agrees with the null-safe equals above.
	return content != null ? content . hashCode () : 0;
    }

    @Override
    public String toString () {
	return "TextReply{content='" + content + "'}";
    }
}
