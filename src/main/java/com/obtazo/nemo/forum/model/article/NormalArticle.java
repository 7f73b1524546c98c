/*
 * Standard forum article body with a title, content, picture urls, a width and height, and
 * optional thumbnails. It is immutable: the factories and Jackson's creator build instances,
 * withTitle and withThumbnailUrls return changed copies, and getPictureUrls and
 * resolveThumbnailUrls fill in defaults for absent lists. Its class name is written as "@type",
 * which ForumMapper and ForumArticleDataMapper resolve back to this class.
 */
package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * NOTE! The class name is stored in the serialized data, never change it.
 */
@JsonTypeInfo ( use = JsonTypeInfo . Id . NAME )
public class NormalArticle implements IArticleBody , IPictureBody {

    private static final long serialVersionUID = -1052812643492041394L;

    private final String title;

    private final String content;

    private final List < String > pictureUrls; // media url

    private final int width;

    private final int height;

    private final List < ThumbnailUrl > thumbnailUrls;

    public static NormalArticle create ( String title , String content , List < String > pictureUrls , int width , int height ) {
	// thumbnailUrls starts null, so resolveThumbnailUrls derives thumbnails from the picture urls
	// until withThumbnailUrls supplies real ones.
	return new NormalArticle ( title , content , pictureUrls , width , height , null );
    }

    public static NormalArticle createWithoutPicture ( String title , String content ) {
	// Zero width and height go with the empty picture list, and hasImage returns false.
	return new NormalArticle ( title , content , Collections . < String > emptyList () , 0 , 0 , null );
    }

    // Public and annotated, so Jackson binds JSON properties to these parameters; an absent
    // "width" or "height" becomes 0 and an absent list becomes null.
    @JsonCreator
    public NormalArticle ( @JsonProperty ( "title" ) String title , @JsonProperty ( "content" ) String content ,
			   @JsonProperty ( "pictureUrls" ) List < String > pictureUrls , @JsonProperty ( "width" ) int width ,
			   @JsonProperty ( "height" ) int height , @JsonProperty ( "thumbnailUrls" ) List < ThumbnailUrl > thumbnailUrls ) {
	super ();
	this . title = title;
	this . content = content;
	this . pictureUrls = pictureUrls;
	this . width = width;
	this . height = height;
	this . thumbnailUrls = thumbnailUrls;
    }

    public String getContent () {
	return content;
    }

    public int getHeight () {
	return height;
    }

    @Override
    public List < String > getPictureUrls () {
	return pictureUrls == null ? Collections . < String > emptyList () : pictureUrls;
    }

    @Override
    public boolean hasImage () {
	return !getPictureUrls () . isEmpty ();
    }

    // Compares title, content, pictureUrls, width and height but not thumbnailUrls, so a copy made
    // by withThumbnailUrls equals its source. A null list and an empty list differ here, although
    // getPictureUrls treats them alike.
    @Override
    public boolean equals ( Object o ) {
	if ( this == o )
	    return true;
	if ( o == null || getClass () != o . getClass () )
	    return false;

	NormalArticle that = ( NormalArticle ) o;

	if ( height != that . height )
	    return false;
	if ( width != that . width )
	    return false;
	if ( content != null ? !content . equals ( that . content ) : that . content != null )
	    return false;
	if ( pictureUrls != null ? !pictureUrls . equals ( that . pictureUrls ) : that . pictureUrls != null )
	    return false;
	if ( title != null ? !title . equals ( that . title ) : that . title != null )
	    return false;

	return true;
    }

    @Override
    public int hashCode () {
	int result = title != null ? title . hashCode () : 0;
	result = 31 * result + ( content != null ? content . hashCode () : 0 );
	result = 31 * result + ( pictureUrls != null ? pictureUrls . hashCode () : 0 );
	result = 31 * result + width;
	result = 31 * result + height;
	return result;
    }

    @Override
    public String getTitle () {
	return title;
    }

    @Override
    public Set < String > resolveAllHashtags () {
	// Scans both title and content, where the interface default reads only the title.
	return Paragraphs . deepResolveHashtags ( Arrays . asList ( title , content ) , null );
    }

    @Override
    public IArticleBody withTitle ( String newTitle ) {
	return new NormalArticle ( newTitle , content , pictureUrls , width , height , thumbnailUrls );
    }

    public int getWidth () {
	return width;
    }

    @Override
    public String toString () {
	return "NormalArticle [title=" + title + ", content=" + content + ", pictureUrls=" + pictureUrls + ", width=" + width + ", height=" + height + "]";
    }

    private List < ThumbnailUrl > getThumbnailUrls () {
	return thumbnailUrls;
    }

    @Override
    public List < ThumbnailUrl > resolveThumbnailUrls () {
	List < ThumbnailUrl > thumbnailUrls;
	// An empty stored list counts as absent, and each picture url becomes a ThumbnailUrl with only
	// the url set, so two urls give two such entries. With no pictures the result is a new empty
	// list.
	if ( this . thumbnailUrls == null || this . thumbnailUrls . isEmpty () ) {
	    thumbnailUrls = new ArrayList <> ();
	    for ( String pictureUrl : getPictureUrls () ) {
		thumbnailUrls . add ( new ThumbnailUrl ( pictureUrl , null , null , null ) );
	    }
	}
	else
	    thumbnailUrls = this . thumbnailUrls;
	return thumbnailUrls;
    }

    @Override
    public NormalArticle withThumbnailUrls ( List < ThumbnailUrl > thumbnailUrls ) {
	return new NormalArticle ( title , content , pictureUrls , width , height , thumbnailUrls );
    }
}
