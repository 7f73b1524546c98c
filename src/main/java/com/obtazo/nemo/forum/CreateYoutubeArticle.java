/*
 * Future-chain step that combines the URL captured at construction with the Tuple it receives by
 * calling ForumDaemon._lambda$createYoutubeArticle$102.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.util.Tuple;

final class CreateYoutubeArticle implements Function {
  private final String url;
  private CreateYoutubeArticle(String url){
    this.url = url;
  }
  private static Function create(String url){
    return new CreateYoutubeArticle(url);
  }
  public static Function lambdaFactory$(String url){
    return new CreateYoutubeArticle(url);
  }
  @Override
  public Object run(Object tupleOfAnother) {
    // Input must be a Tuple or null; anything else throws ClassCastException.
    return  ForumDaemon._lambda$createYoutubeArticle$102(url, (Tuple)tupleOfAnother);
  }

}
