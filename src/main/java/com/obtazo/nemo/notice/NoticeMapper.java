/*
 * Turns notice JSON into INotice objects and back, using the "@type" name that Jackson's
 * name-based type info writes for annotated classes. decode first reads title, systemId and
 * publishTime so that it can fall back to a PlainNotice when the type is missing, unknown or fails
 * to bind. restoreClass maps a type name to a class in this package and caches it in a concurrent
 * map, which all callers of the single enum instance share.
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

public enum NoticeMapper {
  INSTANCE;

  /**
   * Maps type names to classes; only classes that passed the JsonTypeInfo check are stored.
   */
  private final ConcurrentMap<String, Class<?>> types = new ConcurrentHashMap<String, Class<?>>();

  public static NoticeMapper getInstance() {
    return INSTANCE;
  }

  private NoticeMapper() {
  }

  public INotice decode(String in) {
    String systemId = null;
    String title = null;
    long publisgTime = 0;
    JsonNode typeNode = null;
    JsonNode tree = null;
    try {
      tree = ClientObjectMappers.getAnnotationOnly().readTree(in);
      typeNode = tree.get("@type");
      JsonNode systemIdNode = tree.get("systemId");
      JsonNode titleNode = tree.get("title");
      JsonNode publisgTimeNode = tree.get("publishTime");
      systemId = systemIdNode == null ? null : systemIdNode.getTextValue();
      // A missing publishTime becomes 0 and a missing title becomes an empty string, while a
      // missing systemId stays null.
      publisgTime = publisgTimeNode == null ? 0 : publisgTimeNode.getLongValue();
      title = titleNode == null ? "" : titleNode.getTextValue();

      if (typeNode == null) {// 無しなら無し用のfallbackコードで良い。
        return PlainNotice.fallback(title, systemId, publisgTime);
      }
    }catch(Exception e){
      // In production the parse error is swallowed and typeNode stays null. The next block then
      // throws inside its try, and decode returns a PlainNotice built from whatever fields were
      // read.
      if (!Constants.SERVER_TYPE.isProduction()){
        throw new RuntimeException("Maybe your jackson model has written in wrong format. It's almost impossible to receive undecodable data, without classnotfoundException.", e);
      }
    }

    INotice data = null;
    try {
      // The type name is resolved relative to this package, so "PlainNotice" becomes
      // com.obtazo.nemo.notice.PlainNotice.
      String typeName = typeNode.asText();
      Class<?> cls = restoreClass(typeName);
      data = (INotice) ClientObjectMappers.getAnnotationOnly().readValue(tree, cls);
    }catch(Exception e){
      e.printStackTrace();
      // jsonのタイプからクラスが動的に分かる、が、クラスが実際にない場合はfallback
      return PlainNotice.fallback(title, systemId, publisgTime);
    }
    return data;
  }

  public String encode(INotice frame) {
    try {
      // Only classes that carry JsonTypeInfo are written, so the output holds the type name that
      // decode needs to pick the class again.
      if (!isAnnotatedWithJsonTypeInfo(frame.getClass())) {
        throw new RuntimeException("unexpected notice object, because it doesnt have jsonTypeInfo:" + frame.getClass());
      }
      return ClientObjectMappers.getAnnotationOnly().writeValueAsString(frame);
    } catch (JsonGenerationException e) {
      throw new RuntimeException("unexpected", e);
    } catch (JsonMappingException e) {
      throw new RuntimeException("unexpected", e);
    } catch (IOException e) {
      throw new RuntimeException("unexpected", e);
    }
  }

  private boolean isAnnotatedWithJsonTypeInfo(Class<?> cls) {
    return cls.getAnnotation(JsonTypeInfo.class) != null;
  }

  private Class<?> restoreClass(String type) throws ClassNotFoundException {
    Class<?> cls = types.get(type);
    if (cls == null) {
      // A class found without the annotation is not cached, so each decode of that name repeats
      // the lookup and throws again.
      cls = Class.forName(getClass().getPackage().getName() + "." + type);
      if (!isAnnotatedWithJsonTypeInfo(cls)) {
        throw new ClassNotFoundException(cls.getName() + " doesn't have JsonTypeInfo annotation");
      }
      // putIfAbsent keeps the first entry stored if two threads resolve the same name at the same
      // time.
      types.putIfAbsent(type, cls);
    }
    return cls;
  }

}
