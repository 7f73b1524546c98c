package com.obtazo.nemo.util;

public final class ReflectionUtils {

  private ReflectionUtils() {
  }

  /**
   * The class of that name, or null when this build does not hold it.
   */
  public static Class<?> getClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
