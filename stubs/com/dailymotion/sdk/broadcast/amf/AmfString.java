/* Stand-in for the Dailymotion SDK's AMF0 string: a 2-byte length and UTF-8 bytes. */
package com.dailymotion.sdk.broadcast.amf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AmfString implements AmfSerializable {
  private String value;

  @Override
  public void read(InputStream in) throws IOException {
    value = readUtf(in);
  }

  static String readUtf(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    byte[] bytes = new byte[data.readUnsignedShort()];
    data.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public String getValue() {
    return value;
  }
}
