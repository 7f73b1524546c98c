/*
 * Unchecked exception holding a message and an optional cause, with no i18n key or JSON type info.
 */
package com.obtazo.nemo.model;

public class ExceptionMappingException extends RuntimeException {

  private static final long serialVersionUID = -307144296039587346L;

  public ExceptionMappingException(String message) {
    super(message);
  }

  public ExceptionMappingException(String message, Throwable cause) {
    super(message, cause);
  }

}
