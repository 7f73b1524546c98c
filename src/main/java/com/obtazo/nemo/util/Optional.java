/*
 * Wraps a value that may be missing, with a null inside standing for absent. isPresent, get, or
 * and orNull all test that one field, and equals, hashCode and toString follow the held value, so
 * wrappers compare by content rather than identity.
 */
package com.obtazo.nemo.util;

/**
 * A value that may be absent. Absent is a single shared instance.
 */
public final class Optional<T> {

  private static final Optional<Object> ABSENT = new Optional<Object>(null);

  private final T value;

  private Optional(T value) {
    this.value = value;
  }

  @SuppressWarnings("unchecked")
  public static <T> Optional<T> absent() {
    return (Optional<T>) ABSENT;
  }

  public static <T> Optional<T> of(T value) {
    if (value == null) {
      throw new NullPointerException("value");
    }
    return new Optional<T>(value);
  }

  public static <T> Optional<T> fromNullable(T value) {
    // Null goes to the shared absent instance rather than a new wrapper; any other value is
    // wrapped as of() would wrap it, without the null check.
    return value == null ? Optional.<T>absent() : new Optional<T>(value);
  }

  public boolean isPresent() {
    return value != null;
  }

  public T get() {
    if (value == null) {
      throw new IllegalStateException("value is absent");
    }
    return value;
  }

  /**
   * The value, or defaultValue when absent.
   */
  public T or(T defaultValue) {
    return value != null ? value : defaultValue;
  }

  public T orNull() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Optional)) {
      return false;
    }
    Object other = ((Optional<?>) obj).value;
    // Two absent wrappers are equal, and a present one equals only a wrapper holding an equal
    // value.
    return value == null ? other == null : value.equals(other);
  }

  @Override
  public int hashCode() {
    return value == null ? 0 : value.hashCode();
  }

  @Override
  public String toString() {
    return value == null ? "Optional.absent()" : "Optional.of(" + value + ")";
  }
}
