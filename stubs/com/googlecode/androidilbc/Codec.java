/*
 * Stand-in for the iLBC codec (native, no served package): keeps 8 kHz 16-bit PCM frames as they
 * are, so voice messages record and play back (uncompressed).
 */
package com.googlecode.androidilbc;

public final class Codec {
  private static final Codec INSTANCE = new Codec();

  private Codec() {
  }

  public static Codec instance() {
    return INSTANCE;
  }

  public int encode(byte[] samples, int offset, int length, byte[] out, int outOffset) {
    System.arraycopy(samples, offset, out, outOffset, length);
    return length;
  }

  public int decode(byte[] data, int offset, int length, byte[] out, int outOffset) {
    System.arraycopy(data, offset, out, outOffset, length);
    return length;
  }
}
