/*
 * Builds short random identifiers from random UUIDs.
 */
package com.obtazo.nemo.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class Randoms {

  private Randoms() {
  }

  /**
   * A random UUID in 22 URL-safe characters.
   */
  public static String shortUuid() {
    UUID uuid = UUID.randomUUID();
    ByteBuffer buffer = ByteBuffer.allocate(16);
    buffer.putLong(uuid.getMostSignificantBits());
    buffer.putLong(uuid.getLeastSignificantBits());
    // 16 bytes are 128 bits, which fill 22 six-bit Base64 characters once the two '=' pads are
    // dropped.
    return Base64.encodeToString(buffer.array(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
