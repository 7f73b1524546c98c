/*
 * Bundles an account with one forum article and a list of board titles named impressedForumBoards.
 * Jackson builds it through the annotated constructor. The board list getter substitutes an empty
 * list for a missing one, so callers can iterate without a null check.
 */
package com.obtazo.nemo.model.friend;

import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.forum.BoardTitleDto;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ExplorePalDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final AccountDto account;
    private final ForumArticleDto forumArticle;
    private final List<BoardTitleDto> impressedForumBoards;

    @JsonCreator
    public ExplorePalDto(
            @JsonProperty("account") AccountDto account,
            @JsonProperty("forumArticle") ForumArticleDto forumArticle,
            @JsonProperty("impressedForumBoards") List<BoardTitleDto> impressedForumBoards) {
        this.account = account;
        this.forumArticle = forumArticle;
        this.impressedForumBoards = impressedForumBoards;
    }

    public AccountDto getAccount() {
        return account;
    }

    public ForumArticleDto getForumArticle() {
        return forumArticle;
    }

    public List<BoardTitleDto> getImpressedForumBoards() {
        // Returns the stored list itself when it is present, or an immutable empty list when it is
        // null. In the null case, adding to the result throws UnsupportedOperationException.
        return impressedForumBoards != null ? impressedForumBoards : Collections.<BoardTitleDto>emptyList();
    }


    @Override
    public String toString() {
        // Prints the raw field, so a missing list shows as null here even though the getter
        // returns an empty list.
        return "ExplorePalDto{" + "account=" + account + ", "
                + "forumArticle=" + forumArticle + ", "
                + "impressedForumBoards=" + impressedForumBoards + "}";
    }
}
