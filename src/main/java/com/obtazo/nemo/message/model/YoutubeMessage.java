/*
 * Models a chat message sharing a video hosted on YouTube, holding its title, its video id and a
 * deprecated watch URL. createBySender takes the id and builds the watch URL from it, while
 * Jackson rebuilds received copies through the private creator. The thumbnail URL is derived from
 * the video id on each call, and the local thumbnail path is derived from that URL.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.util.DesignContract;

import org.apache.commons.lang3.StringEscapeUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class YoutubeMessage extends DomainMessage {
	
	public final static int THUMBNAIL_HEIGHT = 360;
	public final static float THUMBNAIL_WIDTH = 480.0f;

	public static YoutubeMessage createBySender(String title, String thumbnailId) {
		// The thumbnailId argument becomes the video id, and the url field is the watch address
		// with that id appended.
		YoutubeMessage message = new YoutubeMessage(title, thumbnailId, "http://www.youtube.com/watch?v="+thumbnailId);
		message.initial();
		return message;
	}
	
	public static LocalKeyPath createLocalKeyPath(String thumbnailUrl){
		// The thumbnail URL is turned into a key path by UrlFileType.YOUTUBE_THUMBNAIL and then
		// placed under the "cubie/" folder.
		String filePath = UrlFileType.YOUTUBE_THUMBNAIL.getKeyPath(thumbnailUrl);
		return new ExternalLocalKeyPath(String.format("cubie/%s", filePath));
	}
	
	private static final long serialVersionUID = -1148525106229947390L;

	private final String title;
	private final String videoId;
	@Deprecated private final String url;
	
	@JsonCreator
	private YoutubeMessage(
			@JsonProperty("title") String title, 
			@JsonProperty("videoId") String videoId, 
			@JsonProperty("url") String url) {
		super();
		// A null title fails this precondition, so neither creation route can produce a message
		// without a title.
		DesignContract.preCondition(title!=null, "title should not be null");
		this.title = title;
		this.videoId = videoId;
		this.url = url;
	}

	@Override
	public boolean isCopyable() {
		return true;
	}

	@Override
	public boolean requirePush() {
		return true;
	}
	
	public LocalKeyPath getThumbnailKeyPath(){
		return createLocalKeyPath(getThumbnailUrl());
	}

	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return isSender(senderUid) ? MessageItemViewType.YOUTUBE_SELF : MessageItemViewType.YOUTUBE_OTHER;
	}

	public String getThumbnailUrl() {
		// Built fresh from videoId on each call; a null id puts the text "null" inside the
		// address.
		return "http://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
	}

	@JsonProperty
	public String getTitle() {
		return title;
	}

	@Deprecated
	@JsonProperty
	public final String getUrl() {
		return url;
	}

	@JsonProperty
	public final String getVideoId() {
		return videoId;
	}

	@Override
	public boolean isHidden() {
		return false;
	}
	
	@Override
	public String toString() {
		return "YoutubeMessage [title=" + title + ", videoId=" + videoId + "]";
	}

	@Override
	public String getBackupMessage(Context ctx) {
		// The title is HTML-escaped before it goes into the resource, since the result is wrapped
		// in span markup.
		return "<span class=\"italic-font\">" + ctx.getString(R.string.export_msg_youtube, StringEscapeUtils.escapeHtml4(this.getTitle())) + "</span>";
	}

	@Override
	public String getNotificationMsg(Context ctx, String... senderName) {
		// Uses only the first sender name and needs at least one; an empty array makes
		// senderName[0] throw.
		return senderName[0] + " : " +getTitle();
	}

}
