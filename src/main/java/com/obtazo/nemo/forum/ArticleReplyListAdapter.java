/*
 * Backs a list view of article replies, keeping replies fetched from the server first and replies
 * the user posted locally, which the server has not yet returned, after them. addLocalReply
 * appends a pending reply to both lists. addRemoteReplies merges a fetched batch and drops any
 * pending reply that the batch now contains, matched by equals. getLastReplyId reports the id of
 * the newest reply that is not pending. getView picks a row view class from the type of the
 * reply's body.
 */
package com.obtazo.nemo.forum;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.IArticleReplyBody;
import com.obtazo.nemo.forum.model.article.PictureReply;
import com.obtazo.nemo.forum.model.article.TextReply;
import com.obtazo.nemo.forum.view.ArticleReplyView;
import com.obtazo.nemo.forum.view.PictureReplyView;
import com.obtazo.nemo.forum.view.TextReplyView;
import com.obtazo.nemo.forum.view.UnknownReplyView;

import java.util.ArrayList;
import java.util.List;

public class ArticleReplyListAdapter extends BaseAdapter {

  private static final int ITEM_VIEW_TYPE_COUNT = 3;

  private final List<Class<?>> viewTypes = new ArrayList<Class<?>>();
  private final List<ArticleReply> replies = new ArrayList<ArticleReply>();
  /**
   * Holds the pending local replies, which are always also in replies and always kept at its end.
   */
  private final List<ArticleReply> myNewReplies = new ArrayList<ArticleReply>();

  public void addLocalReply(ArticleReply articleReply) {
    replies.add(articleReply);
    myNewReplies.add(articleReply);
    notifyDataSetChanged();
  }

  public void addRemoteReplies(List<ArticleReply> result) {
    // Pending replies are taken out so they can be re-added after the new batch. With replies
    // [A,B,L1], pending [L1] and a batch of [C,L1], replies becomes [A,B], pending becomes empty,
    // and the result is [A,B,C,L1].
    replies.removeAll(myNewReplies);
    myNewReplies.removeAll(result);
    replies.addAll(result);
    replies.addAll(myNewReplies);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return replies.size();
  }

  @Override
  public ArticleReply getItem(int position) {
    return replies.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    ArticleReply reply = getItem(position);
    IArticleReplyBody replyBody = reply.getArticleReplyBody();
    // The view type is the index of the body's class in a list that grows lazily, so the first
    // body class seen gets 0, the next new one gets 1, and so on.
    if (!viewTypes.contains(replyBody.getClass())) {
      viewTypes.add(replyBody.getClass());
    }
    return viewTypes.indexOf(replyBody.getClass());
  }

  public String getLastReplyId() {
    if (!replies.isEmpty()) {
      // Scans from the end and skips pending replies, so the id is that of the last reply that
      // came from the server. It returns null when the list is empty or every reply is pending.
      for (int i = replies.size() - 1; i >= 0; i--) {
        ArticleReply target = replies.get(i);
        if (!myNewReplies.contains(target)) {
          return target.getArticleReplyInfo().getId();
        }
      }
    }
    return null;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ArticleReply reply = getItem(position);
    IArticleReplyBody replyBody = reply.getArticleReplyBody();

    ArticleReplyView replyView;
    if (null == convertView) {
      if (replyBody instanceof TextReply) {
        replyView = new TextReplyView(parent.getContext());
      } else if (replyBody instanceof PictureReply) {
        replyView = new PictureReplyView(parent.getContext());
      } else {
        replyView = new UnknownReplyView(parent.getContext());
      }
    } else {
      // A recycled view comes from a row of the same view type, and each view type maps to one
      // body class, so the cast view matches this body.
      replyView = (ArticleReplyView) convertView;
    }
    replyView.update(reply, null);

    return replyView;
  }

  @Override
  public int getViewTypeCount() {
    return ITEM_VIEW_TYPE_COUNT;
  }

}
