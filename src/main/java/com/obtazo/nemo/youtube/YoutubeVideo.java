/*
 * Holds one YouTube video decoded from API JSON, carries it between screens as a Serializable
 * Intent extra, and shares it into chat groups. Title and description come from the nested
 * Snippet, while the thumbnail and watch URLs are built from the id.
 */
package com.obtazo.nemo.youtube;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.share.Sharable;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class YoutubeVideo implements Sharable, Serializable {

	private static final long serialVersionUID = -5273117062973471504L;

	private String id;

	private Snippet snippet;

	private String via;

	public static class Snippet implements Serializable {

		private static final long serialVersionUID = -2787191597109826382L;

		private String title;
		private String description;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}

	/**
	 * Reads the extra that createIntent stores under this class's name; returns null when that
	 * extra is absent.
	 */
	public static YoutubeVideo fromIntent(Intent intent) {
		return (YoutubeVideo) intent.getSerializableExtra(YoutubeVideo.class.getName());
	}

	public Intent createIntent() {
		Intent intent = new Intent();
		intent.putExtra(YoutubeVideo.class.getName(), this);
		return intent;
	}

	/**
	 * Delegates to snippet, so setSnippet or JSON decoding must have supplied one first.
	 */
	public final String getDescription() {
		return snippet.getDescription();
	}

	public final String getId() {
		return id;
	}

	/**
	 * The custom deserializer lets the JSON give the id either as a string or as an object that
	 * holds videoId.
	 */
	@JsonDeserialize(using = YoutubeVideoIdDeserializer.class)
	public final void setId(String id) {
		this.id = id;
	}

	/**
	 * Thumbnail URLs just splice the id into a fixed image path; the medium and high variants
	 * differ only in the file name.
	 */
	public String getMqThumbnailUrl() {
		return "http://i.ytimg.com/vi/" + id + "/mqdefault.jpg";
	}

	public String getHqThumbnailUrl() {
		return "http://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
	}

	public final String getTitle() {
		return snippet.getTitle();
	}

	public String getUrl() {
		return "http://www.youtube.com/watch?v=" + id;
	}

	public void setVia(String via) {
		this.via = via;
	}

	/**
	 * Records the analytics event with the via source, then sends the title and id as a chat
	 * message; always reports success.
	 */
	@Override
	public boolean share(Context context, List<ChatGroup> chatGroups) {
		AnalyticsServices.getInstance().chattingSendYoutubeMessage(chatGroups, via);
		NemoManagers.chattingManager.sendYoutubeMessage(chatGroups, getTitle(), getId());
		return true;
	}

	public void setSnippet(Snippet snippet) {
		this.snippet = snippet;
	}

	@Override
	public String toString() {
		return "YoutubeVideo{" +
				"id='" + id + '\'' +
				", via='" + via + '\'' +
				", snippet=" + snippet +
				'}';
	}
}
