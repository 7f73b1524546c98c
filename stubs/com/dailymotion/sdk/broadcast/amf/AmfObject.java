/*
 * Stand-in for the Dailymotion SDK's AMF0 object: name/value pairs until an empty name followed
 * by the object-end marker (9).
 */
package com.dailymotion.sdk.broadcast.amf;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class AmfObject implements AmfSerializable {
  private final Map<String, AmfSerializable> properties = new LinkedHashMap<>();

  @Override
  public void read(InputStream in) throws IOException {
    for (String name = AmfString.readUtf(in); !name.isEmpty(); name = AmfString.readUtf(in)) {
      properties.put(name, AmfReader.read(in));
    }
    if (in.read() != 9) {
      throw new IOException("AMF object end marker missing");
    }
  }

  public Map<String, AmfSerializable> getProperties() {
    return properties;
  }
}
