/*
 * Maps an object key to the content type stored on upload.
 */
package com.obtazo.nemo.storage.aws;

public interface IContentTypeResolver {
  public String resolve(String path);
}
