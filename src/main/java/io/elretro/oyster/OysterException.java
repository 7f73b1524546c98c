/*
 * Unchecked exception for ad errors, with the four usual RuntimeException constructors;
 * OysterAdListener receives it when loading fails.
 */
package io.elretro.oyster;

public final class OysterException extends RuntimeException {
  public OysterException() {
  }

  public OysterException(String detailMessage) {
    super(detailMessage);
  }

  public OysterException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public OysterException(Throwable throwable) {
    super(throwable);
  }
}
