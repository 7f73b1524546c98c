/*
 * Future-chain step that holds a ForumDaemon and turns the List of article DTOs it receives into
 * articles through daemon.articleDtoConvertToArticle.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class ConvertArticleDtoList implements Function {
  private final ForumDaemon daemon;
  private ConvertArticleDtoList(ForumDaemon daemon){
    this.daemon = daemon;
  }
  private static Function create(ForumDaemon daemon){
    return new ConvertArticleDtoList(daemon);
  }
  public static Function lambdaFactory$(ForumDaemon daemon){
    return new ConvertArticleDtoList(daemon);
  }
  @Override
  public Object run(Object articleDtos) {
    // Any input that is not a List fails here with a ClassCastException.
    return daemon.articleDtoConvertToArticle(((List)articleDtos));
  }

}
