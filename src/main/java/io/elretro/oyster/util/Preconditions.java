package io.elretro.oyster.util;

public final class Preconditions {

  private Preconditions() {
  }

  /**
   * Returns the reference, or throws NullPointerException with the message when it is null.
   */
  public static <T> T checkNotNull(T reference, String message) {
    if (reference == null) {
      throw new NullPointerException(message);
    }
    return reference;
  }
}
