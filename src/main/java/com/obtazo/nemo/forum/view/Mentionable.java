package com.obtazo.nemo.forum.view;

import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.ArticleReplyInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a mention candidate: uid, nickname and thumbnail URL. Equality and hash use only uid and
 * nickname, so the same user with another thumbnail counts as a duplicate in hashed sets.
 */
public class Mentionable implements Serializable {

  private static final long serialVersionUID = 1745601684402038206L;

  private String uid;
  private String nickname;
  private String thumbnailUrl;

  public Mentionable(String uid, String nickname, String thumbnailUrl) {
    this.uid = uid;
    this.nickname = nickname;
    this.thumbnailUrl = thumbnailUrl;
  }

  public String getUid() {
    return uid;
  }

  public String getNickname() {
    return nickname;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Mentionable that = (Mentionable) o;

    // Both uid and nickname must be non-null here and in hashCode.
    if (!uid.equals(that.uid)) return false;
    if (!nickname.equals(that.nickname)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = uid.hashCode();
    result = 31 * result + nickname.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "Mentionable{" +
            "uid='" + uid + '\'' +
            ", nickname='" + nickname + '\'' +
            ", thumbnailUrl='" + thumbnailUrl + '\'' +
            '}';
  }

  /**
   * Produces one candidate per reply, in reply order, with duplicates kept; each takes the
   * creator's uid, nickname and small thumbnail.
   */
  public static List<Mentionable> extractMentionables(List<ArticleReply> articleReplies) {
    List<Mentionable> mentionables = new ArrayList<Mentionable>();
    for(int i = 0; i < articleReplies.size(); i++) {
      ArticleReplyInfo replyInfo = articleReplies.get(i).getArticleReplyInfo();
      mentionables.add(new Mentionable(replyInfo.getCreatorUid(), replyInfo.getCreatorNickname()
          , replyInfo.getCreatorThumbnailUrl().resolveSmall()));
    }
    return mentionables;
  }
}
