/* Stand-in for the Dailymotion SDK's AMF0 null: no body. */
package com.dailymotion.sdk.broadcast.amf;

import java.io.InputStream;

public class AmfNull implements AmfSerializable {
  @Override
  public void read(InputStream in) {
  }
}
