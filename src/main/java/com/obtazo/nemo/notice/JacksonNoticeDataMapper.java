/*
 * Converts notices between JSON strings and INotice objects through one shared, pre-configured
 * Jackson mapper. decode reads the JSON tree, first pulls out title, publishTime and systemId for
 * a fallback, and then uses the "@type" text to find a class in this package, which it binds the
 * tree to. Lookup or binding failures return a PlainNotice fallback built from those fields.
 * encode accepts only classes annotated with @JsonTypeInfo and wraps Jackson errors in
 * RuntimeException. NoticeProcessor reaches this class only through getInstance.
 */
package com.obtazo.nemo.notice;

import com.obtazo.nemo.Constants;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.introspect.VisibilityChecker;

public class JacksonNoticeDataMapper {
    private final ObjectMapper mapper;
    private final ConcurrentMap<String, Class<?>> types;

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * guarantees it is built only once.
     */
    private static class Holder {
        private static final JacksonNoticeDataMapper INSTANCE = new JacksonNoticeDataMapper();
    }

    public static JacksonNoticeDataMapper getInstance() {
        return Holder.INSTANCE;
    }

    private JacksonNoticeDataMapper() {
        this.mapper = new ObjectMapper();
        types = new ConcurrentHashMap<String, Class<?>>();

        // JSON keys with no matching property are skipped instead of failing the bind.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        mapper.setVisibilityChecker(new VisibilityChecker.Std(JsonAutoDetect.Visibility.ANY, JsonAutoDetect.Visibility.ANY,
                JsonAutoDetect.Visibility.ANY, JsonAutoDetect.Visibility.ANY, JsonAutoDetect.Visibility.ANY));

        // Null properties are left out of encoded JSON.
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

        mapper.getSerializationConfig().disable(SerializationConfig.Feature.AUTO_DETECT_FIELDS);
        mapper.getSerializationConfig().disable(SerializationConfig.Feature.AUTO_DETECT_GETTERS);
        mapper.getSerializationConfig().disable(SerializationConfig.Feature.AUTO_DETECT_IS_GETTERS);

        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.AUTO_DETECT_FIELDS);
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.AUTO_DETECT_SETTERS);
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.AUTO_DETECT_CREATORS);
    }

    public INotice decode(String notice) {
        // These are declared outside the try so the second block and the fallback can use whatever
        // the first block managed to read.
        JsonNode node = null;
        JsonNode typeNode = null;
        String title = null;
        long publishTime = 0;
        String systemId = null;
        try {
            node = mapper.readTree(notice);

            typeNode = node.get("@type");
            JsonNode titleNode = node.get("title");
            JsonNode publishTimeNode = node.get("publishTime");
            JsonNode systemIdNode = node.get("systemId");

            systemId = systemIdNode == null ? null : systemIdNode.getTextValue();
            publishTime = publishTimeNode == null ? 0L : publishTimeNode.getLongValue();
            // A missing title becomes "", while a missing systemId stays null and a missing
            // publishTime stays 0.
            title = titleNode == null ? "" : titleNode.getTextValue();

            // Without "@type" there is no class to bind to, so only the common fields survive.
            if (typeNode == null) {
                return PlainNotice.fallback(title, systemId, publishTime);
            }
        }
        catch (Exception e) {
            // Outside production a parse failure crashes loudly. In production it is swallowed:
            // for malformed JSON, typeNode stays null, getValueAsText then throws, and the second
            // catch returns a fallback with a null title and time 0.
            if (!Constants.SERVER_TYPE.isProduction()) {
                throw new RuntimeException(
                        "Maybe your jackson model has written in wrong format. It's almost impossible to receive undecodable data, without classnotfoundException.",
                        e);
            }
        }

        try {
            String type = typeNode.getValueAsText();
            // For example, "@type": "X" is looked up as com.obtazo.nemo.notice.X.
            Class<?> clazz = restoreClass(type);
            return (INotice) mapper.readValue(node, clazz);
        }
        catch (Exception e) {
            e.printStackTrace();
            return PlainNotice.fallback(title, systemId, publishTime);
        }
    }

    public String encode(INotice notice) {
        try {
            // Only annotated classes are encoded, which keeps encode limited to the same kind of
            // class that restoreClass will accept on decode.
            if (!isAnnotatedWithJsonTypeInfo(notice.getClass())) {
                throw new RuntimeException("unexpected notice object, because it doesnt have jsonTypeInfo:"
                        + notice.getClass());
            }
            return mapper.writeValueAsString(notice);

        }
        catch (JsonGenerationException e) {
            throw new RuntimeException("unexpected", e);
        }
        catch (JsonMappingException e) {
            throw new RuntimeException("unexpected", e);
        }
        catch (IOException e) {
            throw new RuntimeException("unexpected", e);
        }

    }

    private boolean isAnnotatedWithJsonTypeInfo(Class<?> from) {
        JsonTypeInfo found = from.getAnnotation(JsonTypeInfo.class);
        if (found != null) {
            return true;
        }
        return false;
    }

    // Resolves a type name to a class in this package, caching classes that carry @JsonTypeInfo.
    private Class<?> restoreClass(String type) throws ClassNotFoundException {
        Class<?> clazz = types.get(type);
        if (clazz == null) {
            // An unknown name makes forName throw before anything is cached, so each later decode
            // of that name repeats the lookup.
            clazz = Class.forName(this.getClass().getPackage().getName() + "." + type);
            if (!isAnnotatedWithJsonTypeInfo(clazz)) {
                throw new ClassNotFoundException(clazz.getName() + " doesn't have JsonTypeInfo annotation");
            }
            // If two threads resolve the same name at once, putIfAbsent keeps the first entry, and
            // both get the same class either way.
            types.putIfAbsent(type, clazz);
        }

        return clazz;
    }

}
