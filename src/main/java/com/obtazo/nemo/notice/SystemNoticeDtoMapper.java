/*
 * Converts system notice DTOs to and from JSON text, choosing the concrete class from the "@type"
 * field. decode parses the text into a tree and looks the type name up as a class in this same
 * package that carries @JsonTypeInfo, caching each hit in a shared concurrent map, then binds the
 * tree to that class. A type that cannot be resolved becomes an UnknownNoticeDto built from the
 * common fields. Parse or binding failures throw outside production and yield a placeholder
 * UnknownNoticeDto in production, while encode only accepts objects whose class carries
 * @JsonTypeInfo.
 */
package com.obtazo.nemo.notice;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.util.ClientObjectMappers;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.JsonMappingException;

public enum SystemNoticeDtoMapper {

  /**
   * Enum singleton, so one instance and its type cache are shared by every caller.
   */
  INSTANCE;

  public static SystemNoticeDtoMapper getInstance() {
    return INSTANCE;
  }

  private final ConcurrentMap<String, Class<?>> types = new ConcurrentHashMap<String, Class<?>>();

  public ISystemNoticeDto decode(final String raw) {
    ISystemNoticeDto rtn;
    try {
      JsonNode tree = ClientObjectMappers.getAnnotationOnly().readTree(raw);
      JsonNode typeNode = tree.get("@type");
      // null here means no "@type" field, no class of that name in this package, or a class
      // without @JsonTypeInfo.
      Class<?> classType = resolveClass(typeNode);
      if (classType != null) {
        rtn =
            (ISystemNoticeDto) ClientObjectMappers.getAnnotationOnly().readValue(tree, classType);
      } else {
        // Missing fields get defaults: publishTime 0, systemId null, title "[EmptyTitle]".
        JsonNode publishTime = tree.get("publishTime");
        long timeValue = (publishTime == null) ? 0L : publishTime.getLongValue();
        JsonNode systemId = tree.get("systemId");
        String systemIdValue = (systemId == null) ? null : systemId.getTextValue();
        JsonNode title = tree.get("title");
        String titleValue = (title == null) ? "[EmptyTitle]" : title.getTextValue();
        rtn = new UnknownNoticeDto(titleValue, systemIdValue, timeValue);
      }
    } catch (IOException ex) {
      rtn = fallbackToEmptyUnknown(ex);
    } catch (RuntimeException ex) {
      rtn = fallbackToEmptyUnknown(ex);
    }
    return rtn;
  }

  public String encode(final ISystemNoticeDto frame) {
    try {
      // Rejects unannotated classes before writing, so that every encoded string carries a type id
      // that decode can read back.
      if (!isAnnotatedWithJsonTypeInfo(frame.getClass())) {
        throw new RuntimeException("unexpected notice object, because it doesnt have jsonTypeInfo:"
            + frame.getClass());
      }
      return ClientObjectMappers.getAnnotationOnly().writeValueAsString(frame);
    } catch (JsonGenerationException ex) {
      // unexpected
      throw new RuntimeException("unexpected", ex);
    } catch (JsonMappingException ex) {
      // unexpected
      throw new RuntimeException("unexpected", ex);
    } catch (IOException ex) {
      // unexpected
      throw new RuntimeException("unexpected", ex);
    }
  }

  private ISystemNoticeDto fallbackToEmptyUnknown(final Exception ex) {
    // Outside production any decode failure is rethrown wrapped; in production the caller gets an
    // UnknownNoticeDto whose title is the exception's simple name in brackets, e.g.
    // "[JsonParseException]", with a null systemId and time 0.
    if (!Constants.SERVER_TYPE.isProduction()) {
      throw new RuntimeException(
          "Maybe your jackson model has written in wrong format. It's almost impossible to receive undecodable data, without classnotfoundException.",
          ex);
    } else {
      return new UnknownNoticeDto("[" + ex.getClass().getSimpleName() + "]", null, 0L);
    }
  }

  private boolean isAnnotatedWithJsonTypeInfo(final Class<?> clazz) {
    return clazz.getAnnotation(JsonTypeInfo.class) != null;
  }

  private Class<?> resolveClass(final JsonNode typeNode) {
    if (typeNode == null) {
      return null;
    }
    // The type name is treated as a simple class name in this class's package, e.g.
    // "UrlSystemNoticeDto" resolves to com.obtazo.nemo.notice.UrlSystemNoticeDto.
    String type = typeNode.asText();
    Class<?> rtn = types.get(type);
    if (rtn == null) {
      try {
        rtn = Class.forName(getClass().getPackage().getName() + '.' + type);
        if (!isAnnotatedWithJsonTypeInfo(rtn)) {
          rtn = null;
        } else {
          // putIfAbsent keeps the first entry when two threads resolve the same name at the same
          // time.
          types.putIfAbsent(type, rtn);
        }
      } catch (ClassNotFoundException ex) {
        rtn = null;
      }
    }

    return rtn;
  }

}
