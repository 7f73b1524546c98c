/*
 * Future-chain step bound to one ForumDaemon that converts an incoming List of article DTOs into
 * articles through daemon.articleDtoConvertToArticle.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class ConvertArticleDtos implements Function {
  private final ForumDaemon daemon;
  private ConvertArticleDtos(ForumDaemon daemon){
    this.daemon = daemon;
  }
  private static Function create(ForumDaemon daemon){
    return new ConvertArticleDtos(daemon);
  }
  /**
   * Each call builds a new instance bound to the given daemon, as create does.
   */
  public static Function lambdaFactory$(ForumDaemon daemon){
    return new ConvertArticleDtos(daemon);
  }
  @Override
  public Object run(Object articleDtos) {
    return  daemon.articleDtoConvertToArticle((List)articleDtos);
  }

}
