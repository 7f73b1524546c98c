/*
 * Reply body carrying text and picture urls plus optional thumbnails. It is immutable, and
 * withThumbnailUrls returns a copy with the new thumbnails. Its class name is stored as "@type" in
 * serialized replies and resolved back by the reply mappers.
 */
package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * IF YOU MODIFY THE CLASS NAME, OLD CLIENT DATA CAN NO LONGER BE DECODED<br>
 */
@JsonTypeInfo ( use = JsonTypeInfo . Id . NAME )
public class PictureReply implements IArticleReplyBody {

    private static final long serialVersionUID = -416639132451107372L;

    private final String content;

    private final List < String > pictureUrls;

    private final List < ThumbnailUrl > thumbnailUrls;

    @JsonCreator
    public PictureReply ( @JsonProperty ( "content" ) String content , @JsonProperty ( "pictureUrls" ) List < String > pictureUrls ,
			  @JsonProperty ( "thumbnailUrls" ) List < ThumbnailUrl > thumbnailUrls ) {
	super ();
	this . content = content;
	this . pictureUrls = pictureUrls;
	this . thumbnailUrls = thumbnailUrls;
    }

    @Override
    public boolean equals ( Object o ) {
	if ( this == o )
	    return true;
	// Uses instanceof rather than a class comparison, so an instance of a subclass with equal
	// content and pictureUrls also compares equal; thumbnailUrls are ignored here and in hashCode.
	if ( !( o instanceof PictureReply ) )
	    return false;

	PictureReply that = ( PictureReply ) o;

	if ( content != null ? !content . equals ( that . content ) : that . content != null )
	    return false;
	if ( pictureUrls != null ? !pictureUrls . equals ( that . pictureUrls ) : that . pictureUrls != null )
	    return false;

	return true;
    }

    @Override
    public int hashCode () {
	int result = content != null ? content . hashCode () : 0;
	result = 31 * result + ( pictureUrls != null ? pictureUrls . hashCode () : 0 );
	return result;
    }

    @Override
    @JsonIgnore
    public String getShortContent () {
	return content;
    }

    public String getContent () {
	return content;
    }

    public List < String > getPictureUrls () {
	return pictureUrls;
    }

    private List < ThumbnailUrl > getThumbnailUrls () {
	return thumbnailUrls;
    }

    public List < ThumbnailUrl > resolveThumbnailUrls () {
	List < ThumbnailUrl > list;
	// Only a null stored list triggers the fallback, so an empty stored list is returned as is. If
	// pictureUrls is null as well the result is a new empty list, and ["p.jpg"] gives one
	// ThumbnailUrl("p.jpg", null, null, null).
	if ( thumbnailUrls == null ) {
	    list = new ArrayList <> ();
	    if ( pictureUrls != null )
	    for ( String pictureUrl : pictureUrls ) {
		list . add ( new ThumbnailUrl ( pictureUrl , null , null , null ) );
	    }
	}
	else
	    list = thumbnailUrls;
	return list;
    }

    @Override
    public String toString () {
	return "PictureReply [content=" + content + ", pictureUrls=" + pictureUrls + "]";
    }

    public PictureReply withThumbnailUrls ( List < ThumbnailUrl > newUrls ) {
	return new PictureReply ( content , pictureUrls , newUrls );
    }
}
