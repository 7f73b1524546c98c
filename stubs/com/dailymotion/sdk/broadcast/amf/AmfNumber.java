/* Stand-in for the Dailymotion SDK's AMF0 number: an 8-byte big-endian double. */
package com.dailymotion.sdk.broadcast.amf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AmfNumber implements AmfSerializable {
  private double value;

  @Override
  public void read(InputStream in) throws IOException {
    value = new DataInputStream(in).readDouble();
  }

  public double getValue() {
    return value;
  }
}
