/*
 * Holds a forum article body that pairs a title and text with picture URLs, thumbnails and a video
 * id, and can carry follow-on paragraphs. Jackson builds it through the annotated constructor and
 * then routes the extra "subParagraphs" key to the any-setter, which decodes the nested bodies
 * through Paragraphs. On output, the any-getter writes them back under that key. Every with...
 * method returns a new instance, so the sub-paragraph list is the only field assigned after
 * construction, and only while deserializing. Picture, paragraph and hashtag work is handed to
 * Paragraphs, which covers this body's sub-paragraphs as well.
 */
package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.util.LeanFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class DailymotionArticle implements IMultiParagraph, IPictureBody {

    private static final long serialVersionUID = -999982475967037122L;
    
    private final String title;
    private final String content;
    private final List<String> pictureUrls;
    private final List<ThumbnailUrl> thumbnailUrls;
    private final String dailymotionVideoId;

    /**
     * Left out of the normal properties: it is written and read only through anyGetter and
     * anySetter, and it is not final because anySetter assigns it after the constructor has run.
     */
    @JsonIgnore
    private List<IArticleBody> subParagraphs;
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DailymotionArticle that = (DailymotionArticle) o;
        // Every field takes part, sub-paragraphs included, and a null field matches only a null
        // field; getClass rules out subclasses.
        return (title != null ? title.equals(that.title) : that.title == null) &&
               (content != null ? content.equals(that.content) : that.content == null) &&
               (pictureUrls != null ? pictureUrls.equals(that.pictureUrls) : that.pictureUrls == null) &&
               (thumbnailUrls != null ? thumbnailUrls.equals(that.thumbnailUrls) : that.thumbnailUrls == null) &&
               (dailymotionVideoId != null ? dailymotionVideoId.equals(that.dailymotionVideoId) : that.dailymotionVideoId == null) &&
               (subParagraphs != null ? subParagraphs.equals(that.subParagraphs) : that.subParagraphs == null);
    }
    
    @Override
    public int hashCode() {
        // Combines the same six fields as equals, with null counting as 0, so equal objects hash
        // alike.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (pictureUrls != null ? pictureUrls.hashCode() : 0);
        result = 31 * result + (thumbnailUrls != null ? thumbnailUrls.hashCode() : 0);
        result = 31 * result + (dailymotionVideoId != null ? dailymotionVideoId.hashCode() : 0);
        result = 31 * result + (subParagraphs != null ? subParagraphs.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DailymotionArticle{" +
               "title='" + title + '\'' +
               ", content='" + content + '\'' +
               ", pictureUrls=" + pictureUrls +
               ", thumbnailUrls=" + thumbnailUrls +
               ", dailymotionVideoId='" + dailymotionVideoId + '\'' +
               ", subParagraphs=" + subParagraphs +
               '}';
    }

    /**
     * Factory for a new article: thumbnails start empty, so resolveThumbnailUrls falls back to
     * pictureUrls, and there are no sub-paragraphs. The last argument is stored as the video id.
     */
    public static DailymotionArticle create(String title, String content, List<String> pictureUrls, String youtubeVideoId) {
        return new DailymotionArticle(title, content, pictureUrls, Collections.<ThumbnailUrl>emptyList(), youtubeVideoId, null);
    }

    private DailymotionArticle(String title, String content, List<String> pictureUrls, List<ThumbnailUrl> thumbnailUrls,
                               String dailymotionVideoId, List<IArticleBody> subParagraphs) {

        this.title = title;
        this.content = content;
        this.pictureUrls = pictureUrls;
        this.thumbnailUrls = thumbnailUrls;
        this.dailymotionVideoId = dailymotionVideoId;
        this.subParagraphs = subParagraphs;
    }

    /**
     * Sub-paragraphs are not a creator argument; they arrive afterwards through anySetter.
     */
    @JsonCreator
    public DailymotionArticle(@JsonProperty("title") String title,
                               @JsonProperty("content") String content,
                               @JsonProperty("pictureUrls") List<String> pictureUrls,
                               @JsonProperty("thumbnailUrls") List<ThumbnailUrl> thumbnailUrls,
                               @JsonProperty("dailymotionVideoId") String dailymotionVideoId) {

        this(title, content, pictureUrls, thumbnailUrls, dailymotionVideoId, null);
    }

    @JsonAnyGetter
    private Map<String, List<IArticleBody>> anyGetter() {
        return Paragraphs.anyGetter(subParagraphs);
    }

    @JsonAnySetter
    private void anySetter(String key, JsonNode value) {
        // Any other key yields null and leaves the current sub-paragraphs as they are.
        List<IArticleBody> resolved = Paragraphs.anySetter(key, value);
        if (resolved != null) {
            subParagraphs = resolved;
        }
    }

    @Override
    public DailymotionArticle withTransformPictures(LeanFunction<List<String>, List<ThumbnailUrl>> convert) {
        // Sub-paragraphs are converted first, then this body's picture URLs become its new
        // thumbnails, while the picture URLs themselves stay unchanged.
        List<IArticleBody> newSubs = Paragraphs.deepTransformPictures(subParagraphs, convert);
        return new DailymotionArticle(title, content, pictureUrls, convert.apply(getPictureUrls()), dailymotionVideoId, newSubs);
    }

    @Override
    public List<IArticleBody> resolveAllParagraphs() {
        return Paragraphs.resolveAllParagraphs(this, subParagraphs);
    }

    @Override
    public Set<String> resolveAllHashtags() {
        // Title and content are scanned first, then each sub-paragraph adds its own tags; a null
        // text adds no tags.
        return Paragraphs.deepResolveHashtags(Arrays.asList(title, content), subParagraphs);
    }

    @Override
    public DailymotionArticle withSubParagraphs(List<IArticleBody> newParagraphs) {
        return new DailymotionArticle(title, content, pictureUrls, thumbnailUrls, dailymotionVideoId, newParagraphs);
    }

    @Override
    @JsonProperty
    public String getTitle() {
        return title;
    }

    @Override
    public IArticleBody withTitle(String newTitle) {
        // Copies every other field, sharing the same lists with this instance.
        return new DailymotionArticle(newTitle, content, pictureUrls, thumbnailUrls, dailymotionVideoId, subParagraphs);
    }

    @JsonProperty
    public String getDailymotionVideoId() {
        return dailymotionVideoId;
    }

    @JsonProperty
    public String getContent() {
        return content;
    }

    @Override
    @JsonProperty
    public List<String> getPictureUrls() {
        return pictureUrls;
    }

    @Override
    public boolean hasImage() {
        // A null list and an empty list both count as having no image.
        return getPictureUrls() != null && !getPictureUrls().isEmpty();
    }

    @JsonProperty
    public List<ThumbnailUrl> getThumbnailUrls() {
        return thumbnailUrls;
    }
    
    
    @Override
    public List<ThumbnailUrl> resolveThumbnailUrls() {
        List<ThumbnailUrl> thumbnailUrls;
        // Non-empty stored thumbnails are returned as the same list. Otherwise one bare
        // ThumbnailUrl is built per picture URL: no thumbnails and pictures [a, b] give two
        // entries wrapping a and b with their other three parts null, and null pictures give an
        // empty list.
        if(this.thumbnailUrls != null && !this.thumbnailUrls.isEmpty()) {
            thumbnailUrls = this.thumbnailUrls;
        } else {
            thumbnailUrls = new ArrayList<>();
            for (String pictureUrl : this.pictureUrls != null ? this.pictureUrls : Collections.<String>emptyList()) {
                thumbnailUrls.add(new ThumbnailUrl(pictureUrl, null,null, null));
            }
        }
        return thumbnailUrls;
    }
}
