/*
 * Immutable reply body describing a sticker by version, code, size, frames, picture urls and two
 * gif flags, all bound from JSON through the annotated constructor and read back through getters.
 * It keeps the interface's empty short content, and equals and hashCode cover all eight values.
 */
package com.obtazo.nemo.forum.model.article;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo ( use = JsonTypeInfo.Id.NAME )
public class StickerReply implements IArticleReplyBody {

    private final int stickerVersion;

    private final String code;

    private final int width;

    private final int height;

    private final List < Integer > frames;

    private final List < String > pictureUrls;

    private final boolean gif;

    private final boolean oneFrameGif;

    // An absent numeric or boolean property arrives as 0 or false and an absent list as null; the
    // lists are stored as given.
    @JsonCreator
    public StickerReply ( @JsonProperty ( "stickerVersion" ) int stickerVersion , @JsonProperty ( "code" ) String code , @JsonProperty ( "width" ) int width ,
			  @JsonProperty ( "height" ) int height , @JsonProperty ( "frames" ) List < Integer > frames ,
			  @JsonProperty ( "pictureUrls" ) List < String > pictureUrls , @JsonProperty ( "gif" ) boolean gif ,
			  @JsonProperty ( "oneFrameGif" ) boolean oneFrameGif ) {
	super ();
	this . stickerVersion = stickerVersion;
	this . code = code;
	this . width = width;
	this . height = height;
	this . frames = frames;
	this . pictureUrls = pictureUrls;
	this . gif = gif;
	this . oneFrameGif = oneFrameGif;
    }

    public boolean isOneFrameGif () {
	return oneFrameGif;
    }

    @Override
    public boolean equals ( Object o ) {
	if ( this == o )
	    return true;
	if ( o == null || getClass () != o . getClass () )
	    return false;

	StickerReply that = ( StickerReply ) o;

	if ( stickerVersion != that . stickerVersion )
	    return false;
	if ( width != that . width )
	    return false;
	if ( height != that . height )
	    return false;
	if ( gif != that . gif )
	    return false;
	if ( oneFrameGif != that . oneFrameGif )
	    return false;
	if ( code != null ? !code . equals ( that . code ) : that . code != null )
	    return false;
	if ( frames != null ? !frames . equals ( that . frames ) : that . frames != null )
	    return false;
	// Returns true when both pictureUrls are null or both lists are equal, the same null-aware
	// check as the lines above.
	return !( pictureUrls != null ? !pictureUrls . equals ( that . pictureUrls ) : that . pictureUrls != null );

    }

    @Override
    public int hashCode () {
	// Each value folds into the result by multiplying by 31 and adding its hash, with true as 1
	// and false as 0. With gif true and everything else zero, null or false, the result is 1 after
	// the gif step and 31 after oneFrameGif.
	int result = stickerVersion;
	result = 31 * result + ( code != null ? code . hashCode () : 0 );
	result = 31 * result + width;
	result = 31 * result + height;
	result = 31 * result + ( frames != null ? frames . hashCode () : 0 );
	result = 31 * result + ( pictureUrls != null ? pictureUrls . hashCode () : 0 );
	result = 31 * result + ( gif ? 1 : 0 );
	result = 31 * result + ( oneFrameGif ? 1 : 0 );
	return result;
    }

    @Override
    public String toString () {
	return "StickerReply{" +
		"stickerVersion=" + stickerVersion +
		", code='" + code + '\'' +
		", width=" + width +
		", height=" + height +
		", frames=" + frames +
		", pictureUrls=" + pictureUrls +
		", gif=" + gif +
		", oneFrameGif=" + oneFrameGif +
		'}';
    }

    public int getStickerVersion () {
	return stickerVersion;
    }

    public String getCode () {
	return code;
    }

    public boolean isGif () {
	return gif;
    }

    public int getWidth () {
	return width;
    }

    public int getHeight () {
	return height;
    }

    public List < Integer > getFrames () {
	return frames;
    }

    public List < String > getPictureUrls () {
	return pictureUrls;
    }
}
