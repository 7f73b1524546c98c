/*
 * Carries one article together with the id, title and category of its board; Jackson builds it
 * from four named properties.
 */
package com.obtazo.nemo.model.forum;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class HotArticleDto implements IDataTransferObject {

  /**
   * Fixed so Java serialization accepts streams written by this class while its fields stay
   * unchanged.
   */
  private static final long serialVersionUID = 123488512333L;

  private final String boardId;
  private final String boardTitle;
  private final String boardCategory;
  private final ForumArticleDto forumArticleDto;

  @JsonCreator
  public HotArticleDto(@JsonProperty("boardId") String boardId,
                       @JsonProperty("boardTitle") String boardTitle,
                       @JsonProperty("boardCategory") String boardCategory,
                       @JsonProperty("forumArticleDto") ForumArticleDto forumArticleDto) {
    this.boardId = boardId;
    this.boardTitle = boardTitle;
    this.boardCategory = boardCategory;
    this.forumArticleDto = forumArticleDto;
  }

  /**
   * Prints the nested article through its own toString.
   */
  @Override
  public String toString() {
    return "HotArticleDto{" +
      "boardId='" + boardId + '\'' +
      ", boardTitle='" + boardTitle + '\'' +
      ", boardCategory='" + boardCategory + '\'' +
      ", forumArticleDto=" + forumArticleDto +
      '}';
  }

  /**
   * Calls equals directly on each field, so all four fields must be non-null; the article
   * comparison delegates to ForumArticleDto.equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    HotArticleDto that = (HotArticleDto) o;

    if (!boardCategory.equals(that.boardCategory)) return false;
    if (!boardId.equals(that.boardId)) return false;
    if (!boardTitle.equals(that.boardTitle)) return false;
    if (!forumArticleDto.equals(that.forumArticleDto)) return false;

    return true;
  }

  /**
   * Also calls a method on every field, so it has the same non-null precondition; it mixes the
   * fields in declaration order as 31 * result + hash, over the same fields equals compares.
   */
  @Override
  public int hashCode() {
    int result = boardId.hashCode();
    result = 31 * result + boardTitle.hashCode();
    result = 31 * result + boardCategory.hashCode();
    result = 31 * result + forumArticleDto.hashCode();
    return result;
  }

  public String getBoardId() {
    return boardId;
  }

  public String getBoardTitle() {
    return boardTitle;
  }

  public String getBoardCategory() {
    return boardCategory;
  }

  public ForumArticleDto getForumArticleDto() {
    return forumArticleDto;
  }
}
