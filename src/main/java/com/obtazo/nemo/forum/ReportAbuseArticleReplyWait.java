/*
 * Sequences an abuse report after an earlier Void future: the article id and reply are captured
 * now and sent to ForumDaemon's reportAbuseArticleReply step when that future completes.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.forum.model.article.ArticleReply;

final class ReportAbuseArticleReplyWait implements FunctionWait {

  private final String articleId;
  private final ArticleReply reply;

  private ReportAbuseArticleReplyWait(String articleId, ArticleReply reply) {
    this.articleId = articleId;
    this.reply = reply;
  }

  public static FunctionWait lambdaFactory$(String articleId, ArticleReply reply) {
    return new ReportAbuseArticleReplyWait(articleId, reply);
  }

  @Override
  public IFuture run(Object v) {
    // A Void can only be null, so the value carries no data; it only marks that the previous step
    // finished.
    return ForumDaemon._lambda$reportAbuseArticleReply$132(articleId, reply, (Void) v);
  }
}
