/*
 * Forum article body for a board vote. create copies the vote's id, title and icon from a
 * BoardVotingDto and also uses the icon as the single picture url, so every created instance
 * reports an image. Instances are immutable: withTitle and withThumbnailUrls return new copies
 * with one value replaced. The JsonTypeInfo name lets ForumMapper restore the class from the
 * "@type" field, and hashtags come from the title alone through the IArticleBody default.
 */
package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * @see {@link NormalArticle}
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class BoardVotingArticle implements IArticleBody, IPictureBody {

    private static final long serialVersionUID = -1890643492041394L;

    private final String title;

    private final List<String> pictureUrls; // media url

    private final String boardVotingId;

    private final String boardVotingTitle;

    private final String boardVotingIcon;

    private final List<ThumbnailUrl> thumbnailUrls;

    public static BoardVotingArticle create ( String title ,
					      BoardVotingDto boardVotingDto ) {
	// Collections.singletonList is immutable, so a created article's picture list cannot be
	// changed in place; thumbnailUrls starts as null, so resolveThumbnailUrls falls back to the
	// icon url.
	return new BoardVotingArticle ( title , Collections.singletonList ( boardVotingDto.getIcon () ) , boardVotingDto.getBoardVotingId () ,
					boardVotingDto.getTitle () , boardVotingDto.getIcon () , null );
    }

    /**
     * Private, so outside code gets instances only through create or the with methods, while
     * Jackson binds each JSON property to its parameter.
     */
    @JsonCreator
    private BoardVotingArticle ( @JsonProperty ( "title" ) String title , @JsonProperty ( "pictureUrls" ) List < String > pictureUrls ,
				 @JsonProperty ( "boardVotingId" ) String boardVotingId ,
				 @JsonProperty ( "boardVotingTitle" ) String boardVotingTitle ,
				 @JsonProperty ( "boardVotingIcon" ) String boardVotingIcon ,
				 @JsonProperty ( "thumbnailUrls" ) List < ThumbnailUrl > thumbnailUrls ) {
	super ();
	this.title = title;
	this.pictureUrls = pictureUrls;
	this.boardVotingId = boardVotingId;
	this.boardVotingTitle = boardVotingTitle;
	this.boardVotingIcon = boardVotingIcon;
	this.thumbnailUrls = thumbnailUrls;
    }

    @Override
    public List < String > getPictureUrls () {
	// A null list, for example from JSON without "pictureUrls", reads as empty, so hasImage and
	// resolveThumbnailUrls need no null checks.
	return pictureUrls == null ? Collections . < String > emptyList () : pictureUrls;
    }

    @Override
    public boolean hasImage () {
	return !getPictureUrls () . isEmpty ();
    }

    @Override
    public String getTitle () {
	return title;
    }

    @Override
    public IArticleBody withTitle ( String newTitle ) {
	return new BoardVotingArticle ( newTitle , pictureUrls , boardVotingId , boardVotingTitle , boardVotingIcon , thumbnailUrls );
    }

    private List < ThumbnailUrl > getThumbnailUrls () {
	return thumbnailUrls;
    }

    @Override
    public List < ThumbnailUrl > resolveThumbnailUrls () {
	List < ThumbnailUrl > thumbnailUrls;
	// A null or empty stored list falls back to one ThumbnailUrl per picture url with only the url
	// set; pictureUrls ["a.png"] yields a single ThumbnailUrl("a.png", null, null, null).
	// Otherwise the stored list itself is returned.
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
    public BoardVotingArticle withThumbnailUrls ( List < ThumbnailUrl > thumbnailUrls ) {
	return new BoardVotingArticle ( title , pictureUrls , boardVotingId , boardVotingTitle , boardVotingIcon , thumbnailUrls );
    }

    public String getBoardVotingTitle () {
	return boardVotingTitle;
    }

    public String getBoardVotingIcon () {
	return boardVotingIcon;
    }

    public String getBoardVotingId () {
	return boardVotingId;
    }

}
