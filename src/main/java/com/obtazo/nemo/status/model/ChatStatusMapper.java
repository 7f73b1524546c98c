/*
 * Converts chat statuses to and from JSON with the mapper from
 * ClientObjectMappers.getAnnotationOnly(). encode refuses any class without @JsonTypeInfo and then
 * writes the object, so the "@type" name is always present. decode reads the JSON as a tree,
 * resolves its "@type" text to a class in this package through a shared cache, and binds the tree
 * to that class. An unresolvable name always yields UnknownStatus. Any other failure yields
 * UnknownStatus in production and throws elsewhere.
 */
package com.obtazo.nemo.status.model;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.util.ClientObjectMappers;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.JsonMappingException;

public enum ChatStatusMapper {
  /**
   * Enum singleton, so one mapper and its type cache serve the whole process.
   */
  INSTANCE;
  
  public static ChatStatusMapper getInstance() {
    return INSTANCE;
  }
  
  /**
   * Maps a simple type name to its resolved class and is filled by restoreClass; the concurrent
   * map lets decode run on several threads without locking.
   */
  private final ConcurrentMap<String, Class<?>> types = new ConcurrentHashMap<String, Class<?>>();
  
  public IChatStatus decode(String encoded) {
    IChatStatus data;
    try {
      JsonNode tree = ClientObjectMappers.getAnnotationOnly().readTree(encoded);
      // When the "@type" field is missing, get returns null and asText throws a
      // NullPointerException. Malformed JSON throws in readTree. Both cases land in the generic
      // catch below.
      JsonNode type = tree.get("@type");
      String typeText = type.asText();
      Class<?> restoreClass = restoreClass(typeText);
      data = (IChatStatus) ClientObjectMappers.getAnnotationOnly().readValue(tree, restoreClass);
    }
    catch (ClassNotFoundException e) {
      data = UnknownStatus.INSTANCE;
    } catch (Exception e) {
      if (Constants.SERVER_TYPE.isProduction()) { // in production, don't break for unknown message received.
        data = UnknownStatus.INSTANCE;
      }
      else { // on staging and development, surface the broken messages.
        throw new RuntimeException("Maybe your jackson model has written in wrong format. It's almost impossible to receive undecodable data, without classnotfoundException.", e);
      }
    }
    return data;
  }
  
  public String encode(IChatStatus chatStatus) {
    try {
      // decode depends on the "@type" id, so a class without @JsonTypeInfo is refused here instead
      // of being written with no type name.
      if (isAnnotatedWithJsonTypeInfo(chatStatus.getClass()) == false) {
        throw new RuntimeException("unexpected chat status, because it doesnt have jsonTypeInfo:" + chatStatus.getClass());
      }
      return ClientObjectMappers.getAnnotationOnly().writeValueAsString(chatStatus);
    } catch (JsonGenerationException e) {
      throw new RuntimeException("unexpected", e);
    } catch (JsonMappingException e) {
      throw new RuntimeException("unexpected", e);
    } catch (IOException e) {
      throw new RuntimeException("unexpected", e);
    }
  }

  private boolean isAnnotatedWithJsonTypeInfo(Class<?> forName) {
    return forName.getAnnotation(JsonTypeInfo.class) != null;
  }

  private Class<?> restoreClass(String simpleTypeName) throws ClassNotFoundException {
    Class<?> cls = types.get(simpleTypeName);
    if (cls == null) {
      // Only classes in this package resolve, e.g. "TypingStatus" gives
      // com.obtazo.nemo.status.model.TypingStatus.
      cls = Class.forName(getClass().getPackage().getName() + "." + simpleTypeName);
      // A class that is found but has no @JsonTypeInfo is reported as not found, so decode turns
      // it into UnknownStatus. Failed lookups are not cached and are repeated on each call.
      if (isAnnotatedWithJsonTypeInfo(cls) == false) {
        throw new ClassNotFoundException(cls.getName() + " doesn't have JsonTypeInfo annotation");
      }
      
      // putIfAbsent allows two threads to resolve the same name at once; both hold the same Class
      // object either way.
      types.putIfAbsent(simpleTypeName, cls);
    }
    return cls;
  }
}
