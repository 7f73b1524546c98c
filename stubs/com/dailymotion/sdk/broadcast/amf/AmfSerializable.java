/* Stand-in for the Dailymotion SDK's AMF0 value: reads its body after the type marker. */
package com.dailymotion.sdk.broadcast.amf;

import java.io.IOException;
import java.io.InputStream;

public interface AmfSerializable {
  void read(InputStream in) throws IOException;
}
