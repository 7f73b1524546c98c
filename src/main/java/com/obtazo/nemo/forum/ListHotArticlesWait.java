/*
 * FunctionWait step bound to one ForumDaemon that hands an incoming List to the daemon's instance
 * method _lambda$listHotArticles$122 and returns its IFuture, unlike the static plain-value
 * variant ListHotArticles.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;

import java.util.List;

final class ListHotArticlesWait implements FunctionWait {
  private final ForumDaemon daemon;
  private ListHotArticlesWait(ForumDaemon daemon){
    this.daemon = daemon;
  }
  private static FunctionWait create(ForumDaemon daemon){
    return new ListHotArticlesWait(daemon);
  }
  public static FunctionWait lambdaFactory$(ForumDaemon daemon){
    return new ListHotArticlesWait(daemon);
  }
  @Override
  public IFuture run(Object content) {
    // The input must be a List or null, else the cast throws.
    return daemon._lambda$listHotArticles$122(((List)content));
  }

}
