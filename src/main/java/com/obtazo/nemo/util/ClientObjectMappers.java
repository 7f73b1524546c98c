package com.obtazo.nemo.util;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The shared Jackson mappers. Both skip unknown properties. The simple one finds properties the
 * usual way (public fields, getters, setters); the annotation-only one sees only what carries
 * Jackson annotations, so stored messages and notices keep their declared shape.
 */
public final class ClientObjectMappers {

  private static final ObjectMapper SIMPLE = new ObjectMapper();
  private static final ObjectMapper ANNOTATION_ONLY = new ObjectMapper();

  static {
    SIMPLE.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    ANNOTATION_ONLY.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    ANNOTATION_ONLY.setVisibility(JsonMethod.ALL, JsonAutoDetect.Visibility.NONE);
  }

  private ClientObjectMappers() {
  }

  public static ObjectMapper getSimple() {
    return SIMPLE;
  }

  public static ObjectMapper getAnnotationOnly() {
    return ANNOTATION_ONLY;
  }
}
