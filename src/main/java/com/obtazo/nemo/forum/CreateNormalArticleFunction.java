/*
 * Holds a new article's title and content until a list of boards is available, then passes all
 * three to ForumDaemon's createNormalArticle step.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class CreateNormalArticleFunction implements Function {

  private final String title;
  private final String content;

  private CreateNormalArticleFunction(String title, String content) {
    this.title = title;
    this.content = content;
  }

  public static Function lambdaFactory$(String title, String content) {
    return new CreateNormalArticleFunction(title, content);
  }

  @Override
  public Object run(Object boards) {
    // Raw List: its entries are not checked here.
    return ForumDaemon._lambda$createNormalArticle$99(title, content, (List) boards);
  }
}
