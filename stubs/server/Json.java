/*
 * Stand-in for the app's own servers: JSON helpers shared by its channels (Jackson 1.x on plain
 * maps and lists, null values left out).
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

final class Json {
  static final ObjectMapper MAPPER = new ObjectMapper();

  private Json() {
  }

  /** An ordered map of the given key/value pairs; null values are left out. */
  static Map<String, Object> map(Object... keyValues) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (int i = 0; i + 1 < keyValues.length; i += 2) {
      if (keyValues[i + 1] != null) {
        map.put((String) keyValues[i], keyValues[i + 1]);
      }
    }
    return map;
  }

  static String write(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  static Object read(String text) throws IOException {
    return text == null || text.trim().isEmpty() ? null : MAPPER.readValue(text, Object.class);
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> readMap(String text) throws IOException {
    Object value = read(text);
    return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
  }

  static String str(Object value) {
    return value == null ? null : String.valueOf(value);
  }

  static boolean bool(Object value) {
    return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(str(value));
  }

  static long num(Object value, long fallback) {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    try {
      return value == null ? fallback : Long.parseLong(str(value).trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /** A JSON list as strings, or a comma-joined string split (the REST client joins lists by ','). */
  static List<String> strings(Object value) {
    List<String> list = new ArrayList<String>();
    if (value instanceof Collection) {
      for (Object o : (Collection<?>) value) {
        list.add(str(o));
      }
    } else if (value instanceof Object[]) {
      for (Object o : (Object[]) value) {
        list.add(str(o));
      }
    } else if (value != null && !str(value).isEmpty()) {
      for (String s : str(value).split(",")) {
        list.add(s.trim());
      }
    }
    return list;
  }
}
