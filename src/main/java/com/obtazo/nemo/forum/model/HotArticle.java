/*
 * Adapts an Article to ArticleViewModel for a hot-article listing by adding the board id, title
 * and raw category string that the article alone does not carry. Most getters delegate to the
 * wrapped article, while isExcluded, isShowAsTop and hasNewReply always return false. Instances
 * are immutable: each with… method builds a new HotArticle around the article's own with… copy and
 * keeps the three board fields unchanged.
 */
package com.obtazo.nemo.forum.model;

import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.IArticleBody;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.util.List;

public class HotArticle implements ArticleViewModel {
    private final String boardId;
    private final String boardTitle;
    private final String boardCategory;
    private final Article article;

    /**
     * article is dereferenced by every delegating getter, so a null article makes those calls
     * throw NullPointerException.
     */
    public HotArticle(String boardId, String boardTitle, String boardCategory, Article article) {
        this.boardId = boardId;
        this.boardTitle = boardTitle;
        this.boardCategory = boardCategory;
        this.article = article;
    }

    public Article getArticle() {
        return article;
    }

    @Override
    public long getReplyCount() {
        return article.getReplyCount();
    }

    @Override
    public long getLikeCount() {
        return article.getLikeCount();
    }

    @Override
    public String getBoardTitle() {
        return boardTitle;
    }

    @Override
    public String getBoardId() {
        return boardId;
    }

    @Override
    public BoardCategory getBoardCategory() {
        // The stored string is parsed again on every call rather than being cached.
        return BoardCategory.parse(boardCategory);
    }

    @Override
    public boolean isUnknown() {
        return article.isUnknown();
    }

    @Override
    public String getRelativeCreateTime() {
        return article.getRelativeCreateTime();
    }

    @Override
    public boolean isExcluded() {
        return false;
    }

    @Override
    public String toString() {
        return "HotArticle{" +
                "boardId='" + boardId + '\'' +
                ", boardTitle='" + boardTitle + '\'' +
                ", boardCategory='" + boardCategory + '\'' +
                ", article=" + article +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // getClass equality rather than instanceof means a subclass instance is never equal to a
        // HotArticle.
        if (o == null || getClass() != o.getClass ())
            return false;

        HotArticle that = (HotArticle)o;

        // All four fields take part in the comparison, each null-tolerant, matching the fields
        // hashed in hashCode.
        if (article != null ? !article.equals (that.article) : that.article != null)
            return false;
        if (boardCategory != null ? !boardCategory.equals (that.boardCategory)
                : that.boardCategory != null)
            return false;
        if (boardId != null ? !boardId.equals (that.boardId) : that.boardId != null)
            return false;
        if (boardTitle != null ? !boardTitle.equals (that.boardTitle)
                : that.boardTitle != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields in the same order with the multiplier 31, treating null as
        // 0, so objects that are equal always share a hash.
        int result = article != null ? article.hashCode () : 0;
        result = 31 * result + (boardCategory != null ? boardCategory.hashCode () : 0);
        result = 31 * result + (boardId != null ? boardId.hashCode () : 0);
        result = 31 * result + (boardTitle != null ? boardTitle.hashCode () : 0);
        return result;
    }

    @Override
    public boolean isShowAsTop() {
        return false;
    }

    @Override
    public boolean isLiked() {
        return article.isLiked();
    }

    @Override
    public boolean hasNewReply(long localLastUpdateTime) {
        // Always false whatever the time passed in, so hot articles never show a new-reply marker.
        return false;
    }

    @Override
    public String getTitle() {
        return article.getTitle();
    }

    @Override
    public String getCreatorIconSmallUrl() {
        return article.getCreatorIconSmallUrl();
    }

    @Override
    public String getArticleId() {
        return article.getArticleId();
    }

    @Override
    public String getCreatorUid() {
        return article.getCreatorUid();
    }

    @Override
    public boolean isReported() {
        return article.isReported();
    }

    @Override
    public boolean isDeleted() {
        return article.isDeleted();
    }

    @Override
    public List<ThumbnailUrl> resolveThumbnailUrls() {
        return article.resolveThumbnailUrls();
    }

    public HotArticle withDeleted() {
        // The board fields are copied unchanged; only the article is replaced by its deleted copy.
        return new HotArticle(boardId, boardTitle, boardCategory, article.withDeleted());
    }

    public HotArticle withReported() {
        return new HotArticle(boardId, boardTitle, boardCategory, article.withReported());
    }

    public HotArticle withLocalLiked() {
        return new HotArticle(boardId, boardTitle, boardCategory, article.withLocalLiked());
    }

    public HotArticle withLikeCount(long likeCount) {
        return new HotArticle(boardId, boardTitle, boardCategory, article.withLikeCount(likeCount));
    }

    public HotArticle withReplyCountDiff(int diff) {
        // diff is handed to the article's own withReplyCountDiff, which applies the change to the
        // reply count.
        return new HotArticle(boardId, boardTitle, boardCategory, article.withReplyCountDiff(diff));
    }

    @Override
    public List<ArticleReply> getRecentReplies() {
        return article.getRecentReplies();
    }

    @Override
    public IArticleBody getArticleBody() {
        return article.getArticleBody();
    }
}
