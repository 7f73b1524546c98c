/*
 * Holds a pixel size that is compared by value, so any -1 by -1 size equals INVALID.
 */
package com.obtazo.nemo.util;

/**
 * Width and height in pixels. INVALID stands for a size that could not be read.
 */
public class Dimension {

  public static final Dimension INVALID = new Dimension(-1, -1);

  public final int width;
  public final int height;

  public Dimension(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Both sides must be positive, so INVALID and 0x100 are both invalid.
   */
  public boolean isValid() {
    return width > 0 && height > 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Dimension)) {
      return false;
    }
    Dimension other = (Dimension) obj;
    return width == other.width && height == other.height;
  }

  @Override
  public int hashCode() {
    // For example, 2x3 hashes to 31*2+3 = 65.
    return 31 * width + height;
  }

  @Override
  public String toString() {
    return width + "x" + height;
  }
}
