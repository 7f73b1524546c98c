/*
 * Keeps the reply list for one article, merging replies the user just posted locally with pages
 * fetched from the server. Local replies stay in myNewReplies until a server result contains an
 * equal reply; until then they are kept at the end of the list and skipped when finding the last
 * server reply id. Views are made by type: getItemViewType assigns small ints to reply body
 * classes in the order they are first seen, and createView maps an int back to a view class.
 */
package com.obtazo.nemo.forum;

import android.view.ViewGroup;

import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.IArticleReplyBody;
import com.obtazo.nemo.forum.model.article.PictureReply;
import com.obtazo.nemo.forum.model.article.StickerReply;
import com.obtazo.nemo.forum.model.article.TextReply;
import com.obtazo.nemo.forum.view.ArticleReplyView;
import com.obtazo.nemo.forum.view.Mentionable;
import com.obtazo.nemo.forum.view.PictureReplyView;
import com.obtazo.nemo.forum.view.StickerReplyView;
import com.obtazo.nemo.forum.view.TextReplyView;
import com.obtazo.nemo.forum.view.UnknownReplyView;
import com.obtazo.nemo.model.forum.ForumArticleDeleteReason;

import java.util.ArrayList;
import java.util.List;

public class ReplyListAdapter {

  /**
   * Index is the view type number. The list only grows, so numbers stay stable for the life of
   * this adapter.
   */
  private final List<Class<?>> viewTypes = new ArrayList<Class<?>>();
  private final List<ArticleReply> replies = new ArrayList<>();
  //only local at this moment
  private final List<ArticleReply> myNewReplies = new ArrayList<>();

  public void addLocalReply(ArticleReply articleReply) {
    replies.add(articleReply);
    myNewReplies.add(articleReply);
  }

  /**
   * Drops pending local replies from the display list, drops from the pending list any that the
   * result now contains (by equals), appends the result, then appends the local replies still
   * pending. For example, replies [A, L] with pending [L] and result [B] gives [A, B, L]; result
   * [B, L] gives [A, B, L] and clears the pending list.
   */
  public void addRemoteReplies(List<ArticleReply> result) {
    //later, result will contain some of myNewReply
    replies.removeAll(myNewReplies);
    myNewReplies.removeAll(result);

    replies.addAll(result);
    replies.addAll(myNewReplies);
  }

  /**
   * Scans from the end and returns the id of the newest reply not in the pending local list. It
   * returns null when the list is empty or holds only local replies.
   */
  public String getLastReplyId() {
    String replyId;
    if (replies.isEmpty()) {
      replyId = null;
    } else {
      replyId = null;
      for (int i = replies.size() - 1; i >= 0; i--) {
        ArticleReply target = replies.get(i);
        if (!myNewReplies.contains(target)) {
          replyId = target.getArticleReplyInfo().getId();
          break;
        }
      }
    }
    return replyId;
  }

  public int getCount() {
    return replies.size();
  }

  public ArticleReply getItem(int position) {
    return replies.get(position);
  }

  /**
   * Registers the body class on first sight, so numbers depend on order. For example, if the first
   * reply seen has a PictureReply body, picture replies become type 0. It must run for a type
   * before createView gets that number.
   */
  public int getItemViewType(int position) {
    ArticleReply reply = getItem(position);
    IArticleReplyBody body = reply.getArticleReplyBody();
    Class<?> bodyClass = body.getClass();
    if (!viewTypes.contains(bodyClass)) viewTypes.add(bodyClass);
    return viewTypes.indexOf(bodyClass);
  }

  public ArticleReplyView createView(ViewGroup viewGroup, int viewType) {
    ArticleReplyView articleReplyView;
    Class<?> claz = viewTypes.get(viewType);
    if (claz == TextReply.class) {
      articleReplyView = new TextReplyView(viewGroup.getContext());
    } else if (claz == PictureReply.class) {
      articleReplyView = new PictureReplyView(viewGroup.getContext());
    } else if (claz == StickerReply.class) {
      articleReplyView = new StickerReplyView(viewGroup.getContext());
    } else {
      articleReplyView = new UnknownReplyView(viewGroup.getContext());
    }
    return articleReplyView;
  }

  /**
   * Replaces the reply in both lists so that a marked local reply stays pending. It returns the
   * display index, or -1 if the reply is not shown.
   */
  private int replaceReply(ArticleReply reply, ArticleReply replacement) {
    int found = replies.indexOf(reply);
    if (found != -1) {
      replies.set(found, replacement);
    }
    int newfound = myNewReplies.indexOf(reply);
    if (newfound != -1) {
      myNewReplies.set(newfound, replacement);
    }
    return found;
  }

  public int markReported(ArticleReply reply) {
    return replaceReply(reply, reply.withReported(true));
  }

  public int markAuthorDeleted(ArticleReply reply) {
    return replaceReply(reply, reply.withDeleted(true, ForumArticleDeleteReason.BY_AUTHOR));

  }

  public List<Mentionable> getMentionalbes() {
    return Mentionable.extractMentionables(replies);
  }
}
