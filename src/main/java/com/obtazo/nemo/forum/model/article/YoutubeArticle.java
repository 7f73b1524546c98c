/*
 * An immutable article body that holds a title, text content, picture urls, optional thumbnail
 * descriptors and a video id. Jackson writes a type name into its JSON so the concrete class can
 * be chosen again when reading. The JSON constructor takes all five properties. create starts with
 * no thumbnails, and withTitle and withThumbnailUrls return new copies instead of changing this
 * one. resolveThumbnailUrls prefers the stored thumbnails and otherwise builds them from the
 * picture urls.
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

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class YoutubeArticle implements IArticleBody, IPictureBody {
	private static final long serialVersionUID = -8203991989072475967L;
	private final String title;
	private final String content;
	private final List<String> pictureUrls;
	private final List<ThumbnailUrl> thumbnailUrls;
	private final String youtubeVideoId;

	/**
	 * Starts with an empty thumbnail list, so resolveThumbnailUrls falls back to the picture urls
	 * until withThumbnailUrls supplies real thumbnails.
	 */
	public static YoutubeArticle create(String title, String content,
			List<String> pictureUrls, String youtubeVideoId) {
		return new YoutubeArticle(title, content, pictureUrls,
				Collections.<ThumbnailUrl> emptyList(), youtubeVideoId);
	}

	@JsonCreator
	public YoutubeArticle(@JsonProperty("title") String title,
			@JsonProperty("content") String content,
			@JsonProperty("pictureUrls") List<String> pictureUrls,
			@JsonProperty("thumbnailUrls") List<ThumbnailUrl> thumbnailUrls,
			@JsonProperty("youtubeVideoId") String youtubeVideoId) {
		super();
		// The lists are kept by reference, so a caller that later changes them also changes this
		// article.
		this.title = title;
		this.content = content;
		this.pictureUrls = pictureUrls;
		this.thumbnailUrls = thumbnailUrls;
		this.youtubeVideoId = youtubeVideoId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Set<String> resolveAllHashtags() {
		// Only the title and content are searched for hashtags; the pictures and the video id
		// contribute nothing.
		return Paragraphs.deepResolveHashtags(Arrays.asList(title, content), null);
	}

	@Override
	public IArticleBody withTitle(String newTitle) {
		// Every other field is carried over unchanged, and this instance stays as it was.
		return new YoutubeArticle(newTitle, content, pictureUrls,
				thumbnailUrls, youtubeVideoId);
	}
	
	public String getYoutubeVideoId() {
		return youtubeVideoId;
	}

	public String getContent() {
		return content;
	}

	@Override
	public List<String> getPictureUrls() {
		return pictureUrls;
	}
	
	@Override
	public boolean hasImage() {
		// Only picture urls count here, so an article with stored thumbnails but no picture urls
		// reports no image.
		return getPictureUrls() != null && !getPictureUrls().isEmpty();
	}

	public List<ThumbnailUrl> getThumbnailUrls() {
		return thumbnailUrls;
	}

	/**
	 * All five fields are compared null-safely, and both objects must have exactly the same class,
	 * so an instance of a subclass never equals a YoutubeArticle.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		YoutubeArticle that = (YoutubeArticle) o;

		if (title != null ? !title.equals(that.title) : that.title != null)
			return false;
		if (content != null ? !content.equals(that.content) : that.content != null)
			return false;
		if (pictureUrls != null ? !pictureUrls.equals(that.pictureUrls) : that.pictureUrls != null)
			return false;
		if (thumbnailUrls != null ? !thumbnailUrls.equals(that.thumbnailUrls) : that.thumbnailUrls != null)
			return false;
		return !(youtubeVideoId != null ? !youtubeVideoId.equals(that.youtubeVideoId) : that.youtubeVideoId != null);

	}

	@Override
	public int hashCode() {
		// Combines the same five fields that equals compares, with 31 as the multiplier and 0 for
		// a null field, so equal articles hash alike.
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + (content != null ? content.hashCode() : 0);
		result = 31 * result + (pictureUrls != null ? pictureUrls.hashCode() : 0);
		result = 31 * result + (thumbnailUrls != null ? thumbnailUrls.hashCode() : 0);
		result = 31 * result + (youtubeVideoId != null ? youtubeVideoId.hashCode() : 0);
		return result;
	}

	@Override
	public List<ThumbnailUrl> resolveThumbnailUrls() {
		final List<ThumbnailUrl> thumbnailUrls;
		// A null or empty list falls back to the picture urls; null picture urls give none. For
		// example, two picture urls give two ThumbnailUrl objects with only the url set.
		if (this.thumbnailUrls != null && !this.thumbnailUrls.isEmpty()) {
			// The stored list itself is returned, not a copy.
			thumbnailUrls = this.thumbnailUrls;
		} else {
			// fall back to plain thumbnails built from the picture urls
			thumbnailUrls = new ArrayList<>();
			for (String pictureUrl : pictureUrls != null ? pictureUrls : Collections.<String> emptyList()) {
				thumbnailUrls.add(new ThumbnailUrl(pictureUrl, null, null, null));
			}
		}
		return thumbnailUrls;
	}

	@Override
	public IPictureBody withThumbnailUrls(List<ThumbnailUrl> thumbnailUrls) {
		// Passing a null or empty list makes resolveThumbnailUrls derive thumbnails from the
		// picture urls again.
		return new YoutubeArticle(title, content, pictureUrls, thumbnailUrls, youtubeVideoId);
	}

	@Override
	public String toString() {
		return "YoutubeArticle{" +
				"title='" + title + '\'' +
				", content='" + content + '\'' +
				", pictureUrls=" + pictureUrls +
				", thumbnailUrls=" + thumbnailUrls +
				", youtubeVideoId='" + youtubeVideoId + '\'' +
				'}';
	}
}
