/*
 * Holds a forum article body built around an animated picture: title, text, picture URLs, pixel
 * width and height, thumbnails and optional follow-on paragraphs. It follows the same pattern as
 * DailymotionArticle. Jackson fills it through the annotated constructor and the any-setter, the
 * any-getter writes the sub-paragraphs back, and every with... method returns a copy. Work that
 * must reach nested paragraphs, such as picture conversion and hashtag collection, goes through
 * Paragraphs.
 */
package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.util.LeanFunction;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Only annotated getters are serialized, and the type name lets a list of mixed bodies be read
 * back into this class.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class GifArticle implements IMultiParagraph, IPictureBody {
    
    private static final long serialVersionUID = -1596495141565496798L;
    
    private final String title;
    private final String content;
    private final List<String> pictureUrls;
    private final int width;
    private final int height;
    private final List<ThumbnailUrl> thumbnailUrls;

    /**
     * Assigned after construction only by anySetter; every other change goes through a copy.
     */
    @JsonIgnore
    private List<IArticleBody> subParagraphs;

    /**
     * Used by Jackson. Sub-paragraphs are not passed here and are filled in by anySetter when the
     * JSON holds them.
     */
    @JsonCreator
    public GifArticle(@JsonProperty("title") String title,
            @JsonProperty("content") String content,
            @JsonProperty("pictureUrls") List<String> pictureUrls,
            @JsonProperty("width") int width, @JsonProperty("height") int height,
            @JsonProperty("thumbnailUrls") List<ThumbnailUrl> thumbnailUrls) {
        this(title, content, pictureUrls, width, height, thumbnailUrls, null);
    }

    /**
     * Full constructor used by every copy method. The lists are stored as given, not copied, so
     * instances share them.
     */
    public GifArticle(String title, String content, List<String> pictureUrls,
            int width, int height, List<ThumbnailUrl> thumbnailUrls,
            List<IArticleBody> subParagraphs) {
        this.title = title;
        this.content = content;
        this.pictureUrls = pictureUrls;
        this.width = width;
        this.height = height;
        this.thumbnailUrls = thumbnailUrls;
        this.subParagraphs = subParagraphs;
    }

    // for IPictureBody
    @Override
    @JsonProperty
    public List<String> getPictureUrls() {
        return pictureUrls;
    }

    @JsonProperty
    public int getWidth() {
        return width;
    }

    @JsonProperty
    public int getHeight() {
        return height;
    }

    @Override
    public boolean hasImage() {
        return getPictureUrls() != null && !getPictureUrls().isEmpty();
    }

    @Override
    public List<ThumbnailUrl> resolveThumbnailUrls() {
        List<ThumbnailUrl> thumbnailUrls;
        // A non-empty stored list is returned itself. Otherwise each picture URL is wrapped in a
        // ThumbnailUrl with its other parts null: pictures [x] give one entry, and null pictures
        // give an empty list.
        if(this.thumbnailUrls != null && !this.thumbnailUrls.isEmpty()) {
            thumbnailUrls = this.thumbnailUrls;
        } else {
            thumbnailUrls = new ArrayList<>();
            for (String pictureUrl : this.pictureUrls != null ? this.pictureUrls : new ArrayList<String>()) {
                thumbnailUrls.add(new ThumbnailUrl(pictureUrl,null,null,null));
            }
        }
        return thumbnailUrls;
    }

    @Override
    public IPictureBody withTransformPictures(
            LeanFunction<List<String>, List<ThumbnailUrl>> convert) {
        // Nested picture bodies are transformed first. The result keeps the original picture URLs
        // and dimensions and stores the converted list as its thumbnails.
        List<IArticleBody> newSubs = Paragraphs.deepTransformPictures(
                subParagraphs, convert);
        return new GifArticle(title, content, pictureUrls, width, height,
                convert.apply(pictureUrls), newSubs);

    }

    @Override
    @JsonProperty
    public String getTitle() {
        return title;
    }

    @JsonProperty
    public List<ThumbnailUrl> getThumbnailUrls() {
        return thumbnailUrls;
    }

    @Override
    public IArticleBody withTitle(String newTitle) {
        // Only the title changes; the sub-paragraphs and all lists are shared with this instance.
        return new GifArticle(newTitle, content, pictureUrls, width, height, thumbnailUrls, subParagraphs);
    }

    @Override
    public List<IArticleBody> resolveAllParagraphs() {
        return Paragraphs.resolveAllParagraphs(this, subParagraphs);
    }

    @Override
    public Set<String> resolveAllHashtags() {
        // Collects tags from title, then content, then each sub-paragraph, in first-seen order and
        // without duplicates.
        return Paragraphs.deepResolveHashtags(Arrays.asList(title, content), subParagraphs);
    }

    @JsonAnyGetter
    private Map<String, List<IArticleBody>> anyGetter() {
        // Returns null when there are no sub-paragraphs, otherwise a map with the single key
        // "subParagraphs".
        return Paragraphs.anyGetter(subParagraphs);
    }

    @JsonAnySetter
    private void anySetter(String key, JsonNode value) {
        // Only a "subParagraphs" array produces a list; for any other key the field keeps its
        // value.
        List<IArticleBody> resolved = Paragraphs.anySetter(key, value);
        if(resolved != null) {
            subParagraphs = resolved;
        }
    }

    @JsonProperty
    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "GifArticle{" +
                "title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", pictureUrls=" + pictureUrls +
                ", width=" + width +
                ", height=" + height +
                ", thumbnailUrls=" + thumbnailUrls +
                ", subParagraphs=" + subParagraphs +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof admits subclasses. The dimensions are compared first as primitive checks,
        // then each reference field, where null matches only null.
        if (!(o instanceof GifArticle)) return false;

        final GifArticle that = (GifArticle) o;

        if (width != that.width) return false;
        if (height != that.height) return false;
        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;
        if (content != null ? !content.equals(that.content)
                : that.content != null)
            return false;
        if (pictureUrls != null ? !pictureUrls.equals(that.pictureUrls)
                : that.pictureUrls != null)
            return false;
        if (thumbnailUrls != null ? !thumbnailUrls.equals(that.thumbnailUrls)
                : that.thumbnailUrls != null)
            return false;
        return !(subParagraphs != null ? !subParagraphs.equals(that.subParagraphs) : that.subParagraphs != null);

    }
    
    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, adding width and height as raw int
        // values.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (pictureUrls != null ? pictureUrls.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (thumbnailUrls != null ? thumbnailUrls.hashCode() : 0);
        result = 31 * result + (subParagraphs != null ? subParagraphs.hashCode() : 0);
        return result;
    }

    @Override
    public IMultiParagraph withSubParagraphs(List<IArticleBody> newParagraphs) {
        // Replaces the sub-paragraph list without copying it; Paragraphs.create passes a fresh
        // list here.
        return new GifArticle(title, content, pictureUrls, width, height, thumbnailUrls, newParagraphs);
    }

}
