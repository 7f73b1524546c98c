/*
 * Immutable paragraph data for a forum article, built by Jackson from JSON properties and compared
 * by value. A paragraph can carry a title, a thumbnail list, a YouTube or Dailymotion id, a board
 * vote, a GIF URI string and the article creation mode. Any of these may be null except the
 * thumbnail list.
 */
package com.obtazo.nemo.forum;

import android.net.Uri;

import com.obtazo.nemo.model.forum.vote.BoardVotingDto;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ParagraphDto {

    private final String title;
    private final BoardVotingDto votingDto;
    private final String youtubeId;
    private final CreateArticleFragment.CreateArticleMode articleMode;
    private final String gifUriString;
    private final List<String> thumbnails;
    private final String dailymotionId;


    public ParagraphDto(@JsonProperty("title") String title,
                        @JsonProperty("thumbnails")List<String> thumbnailUri,
                        @JsonProperty("youtubeId") String youtubeId,
                        @JsonProperty("dailymotionId")String dailymotionId,
                        @JsonProperty("votingDto") BoardVotingDto votingDto, @JsonProperty("gifUriString") String gifUriString, @JsonProperty("mode") CreateArticleFragment.CreateArticleMode articleMode) {
        this.title = title;
        this.youtubeId = youtubeId;
        // A missing or null thumbnails list becomes an empty immutable list, so getThumbnails
        // never returns null; a supplied list is stored as given, not copied.
        this.thumbnails = thumbnailUri == null ? Collections.<String>emptyList() : thumbnailUri;
        this.votingDto = votingDto;
        this.articleMode = articleMode;
        this.gifUriString = gifUriString;
        this.dailymotionId = dailymotionId;
    }

    public String getTitle() {
        return title;
    }

    public BoardVotingDto getVotingDto() {
        return votingDto;
    }

    public List<String> getThumbnails() {
        return thumbnails;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public String getGifUriString() {
        return gifUriString;
    }

    public Uri parseGifUri() {
        // A null GIF string maps to Uri.EMPTY rather than null, so callers always get a Uri; a
        // non-null string is parsed as is.
        return gifUriString == null ? Uri.EMPTY : Uri.parse(gifUriString);
    }

    public CreateArticleFragment.CreateArticleMode getArticleMode() {
        return articleMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ParagraphDto)) return false;

        ParagraphDto that = (ParagraphDto) o;

        // All seven fields take part, and each null-safe check treats two nulls as equal.
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (votingDto != null ? !votingDto.equals(that.votingDto) : that.votingDto != null) return false;
        if (thumbnails != null ? !thumbnails.equals(that.thumbnails) : that.thumbnails != null) return false;
        if (youtubeId != null ? !youtubeId.equals(that.youtubeId) : that.youtubeId != null) return false;
        // Enum constants are singletons, so comparing by identity is enough and also covers null.
        if (articleMode != that.articleMode) return false;
        if (gifUriString != null ? !gifUriString.equals(that.gifUriString) : that.gifUriString != null) return false;
        return dailymotionId != null ? dailymotionId.equals(that.dailymotionId) : that.dailymotionId == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals using the usual 31 multiplier, with null counting as
        // 0, so equal paragraphs hash equally.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (votingDto != null ? votingDto.hashCode() : 0);
        result = 31 * result + (thumbnails != null ? thumbnails.hashCode() : 0);
        result = 31 * result + (youtubeId != null ? youtubeId.hashCode() : 0);
        result = 31 * result + (articleMode != null ? articleMode.hashCode() : 0);
        result = 31 * result + (gifUriString != null ? gifUriString.hashCode() : 0);
        result = 31 * result + (dailymotionId != null ? dailymotionId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ParagraphDto{" +
                "title='" + title + '\'' +
                ", votingDto=" + votingDto +
                ", thumbnails=" + thumbnails +
                ", youtubeId='" + youtubeId + '\'' +
                ", articleMode=" + articleMode +
                ", gifUriString='" + gifUriString + '\'' +
                ", dailymotionId='" + dailymotionId + '\'' +
                '}';
    }

    public String getDailymotionId() {
        return dailymotionId;
    }
}
