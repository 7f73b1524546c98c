/*
 * Converts system notice DTOs between JSON strings and ISystemNoticeDto objects, using one shared
 * Jackson mapper configured like the notice mapper. decode reads the tree and asks resolveClass
 * for a class named by "@type". A resolved class is bound directly; otherwise an UnknownNoticeDto
 * is built from title, systemId and publishTime. Parse and runtime failures go through
 * fallbackToEmptyUnknown, which throws outside production and otherwise returns an
 * UnknownNoticeDto named after the exception. encode accepts only classes annotated with
 * @JsonTypeInfo, and NoticeDtoProcessor delegates both directions to this singleton.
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

public class JacksonNoticeDtoDataMapper {
    private final ObjectMapper mapper;
    /**
     * Holds only classes that passed the annotation check; names that fail are not cached and are
     * checked again on every decode.
     */
    private final ConcurrentMap<String, Class<?>> types;

    /**
     * Holder idiom: the instance is created once, on the first getInstance call.
     */
    private static class Holder {
        private static final JacksonNoticeDtoDataMapper INSTANCE = new JacksonNoticeDtoDataMapper();
    }

    public static JacksonNoticeDtoDataMapper getInstance() {
        return Holder.INSTANCE;
    }

    private JacksonNoticeDtoDataMapper() {
        this.mapper = new ObjectMapper();
        types = new ConcurrentHashMap<String, Class<?>>();

        // Unknown JSON keys are skipped, and null properties are omitted on encode.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setVisibilityChecker(new VisibilityChecker.Std(JsonAutoDetect.Visibility.ANY,
                JsonAutoDetect.Visibility.ANY, JsonAutoDetect.Visibility.ANY,
                JsonAutoDetect.Visibility.ANY, JsonAutoDetect.Visibility.ANY));
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        mapper.getSerializationConfig().disable(SerializationConfig.Feature.AUTO_DETECT_FIELDS);
        mapper.getSerializationConfig().disable(SerializationConfig.Feature.AUTO_DETECT_GETTERS);
        mapper.getSerializationConfig().disable(SerializationConfig.Feature.AUTO_DETECT_IS_GETTERS);

        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.AUTO_DETECT_FIELDS);
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.AUTO_DETECT_SETTERS);
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.AUTO_DETECT_CREATORS);
    }
    
    public ISystemNoticeDto decode(String notice) {
        ISystemNoticeDto dto;
        try {
            JsonNode rootNode = mapper.readTree(notice);
            JsonNode typeNode = rootNode.get("@type");
            Class<?> clazz = resolveClass(typeNode);
            if(clazz != null) {
                // A class that does not implement ISystemNoticeDto throws ClassCastException here,
                // which the RuntimeException catch turns into the fallback.
                dto = (ISystemNoticeDto) mapper.readValue(rootNode, clazz);
            }
            else {
                // For example, {"title":"Hi"} with no usable "@type" yields UnknownNoticeDto("Hi",
                // null, 0).
                JsonNode publishTimeNode = rootNode.get("publishTime");
                JsonNode titleNode = rootNode.get("title");
                JsonNode systemIdNode = rootNode.get("systemId");
                
                long publishTime = publishTimeNode == null ? 0L : publishTimeNode.getLongValue();
                String systemId = systemIdNode == null ? null : systemIdNode.getTextValue();
                // A missing title becomes "[EmptyTitle]", so the unknown DTO always shows some
                // text.
                String title = titleNode == null ? "[EmptyTitle]" : titleNode.getTextValue();
                
                dto = new UnknownNoticeDto(title, systemId, publishTime);
            }
        }
        catch (IOException e) {
            dto = fallbackToEmptyUnknown(e);
        }
        catch (RuntimeException e) {
            dto = fallbackToEmptyUnknown(e);
        }
        
        return dto;
    }
    
    public String encode(ISystemNoticeDto dto) {
        try {
            if (!isAnnotatedWithJsonTypeInfo(dto.getClass())) {
                throw new RuntimeException("unexpected notice object, because it doesnt have jsonTypeInfo:"
                        + dto.getClass());
            }
            return mapper.writeValueAsString(dto);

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
    
    private ISystemNoticeDto fallbackToEmptyUnknown(Exception e) {
        // Outside production any decode failure is rethrown wrapped. In production, malformed JSON
        // that makes readTree throw JsonParseException gives the title "[JsonParseException]", a
        // null systemId and time 0.
        if(Constants.SERVER_TYPE.isProduction() == false) {
            throw new RuntimeException("Maybe your jackson model has written in wrong format. It's almost impossible to receive undecodable data, without classnotfoundException.", e);
        }
        else {
            return new UnknownNoticeDto("[" + e.getClass().getSimpleName() + "]", null, 0);
        }
    }
    
    private boolean isAnnotatedWithJsonTypeInfo(Class<?> from) {
        JsonTypeInfo found = from.getAnnotation(JsonTypeInfo.class);
        if (found != null) {
            return true;
        }
        return false;
    }
    
    // Returns null when the type is missing, unknown, or lacks @JsonTypeInfo.
    private Class<?> resolveClass(JsonNode typeNode) {
        if(typeNode == null) {
            return null;
        }
        
        String type = typeNode.getValueAsText();
        Class<?> clazz = types.get(type);
        if (clazz == null) {
            try {
                // Resolves the name in this class's package, e.g. "UnknownNoticeDto" becomes
                // com.obtazo.nemo.notice.UnknownNoticeDto.
                clazz = Class.forName(this.getClass().getPackage().getName() + "." + type);
                // Unannotated classes are rejected without being cached, so the check repeats on
                // each decode of that type.
                if (!isAnnotatedWithJsonTypeInfo(clazz)) {
                    return null;
                }
                
                // If threads race, putIfAbsent keeps the first entry, and both see the same class.
                types.putIfAbsent(type, clazz);
            }
            catch (ClassNotFoundException e) {
                // An unknown name makes decode build an UnknownNoticeDto rather than fail.
                return null;
            }
        }

        return clazz;
    }

}
