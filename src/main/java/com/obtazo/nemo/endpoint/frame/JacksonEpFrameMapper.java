/*
 * Converts frames to and from JSON text with one Jackson ObjectMapper configured once in the
 * constructor. Decoding reads the input into a tree, takes its "@type" property, resolves that
 * name to a class in this same package, checks that the class is an IEpFrame and then binds the
 * tree to it. Resolved classes are cached in a concurrent map shared by all decode calls. Jackson
 * and I/O errors are rethrown as FrameMappingException; an "@type" naming no existing class yields
 * an UnknownTypeFrame instead.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.nemo.NemoVersionModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.introspect.VisibilityChecker;

public class JacksonEpFrameMapper implements IEpFrameMapper {

    private final ObjectMapper mapperWithModule = new ObjectMapper();

    private final ConcurrentMap<String,Class<?>> types = new ConcurrentHashMap<String,Class<?>>();

    public JacksonEpFrameMapper() {
        // All five auto-detect levels are ANY, so Jackson detects private fields and non-public
        // members as well as public ones.
        mapperWithModule.setVisibilityChecker(new VisibilityChecker.Std(JsonAutoDetect.Visibility.ANY,JsonAutoDetect.Visibility.ANY,JsonAutoDetect.Visibility.ANY,JsonAutoDetect.Visibility.ANY,JsonAutoDetect.Visibility.ANY));
        // Null fields are left out of the output, so e.g. a Destination with no only set is
        // written without an "only" property.
        mapperWithModule.setSerializationConfig( mapperWithModule.copySerializationConfig().withSerializationInclusion(JsonSerialize.Inclusion.NON_NULL));
        // Properties the target class does not know are ignored rather than failing the decode.
        mapperWithModule.setDeserializationConfig(mapperWithModule.copyDeserializationConfig().without(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES));
        mapperWithModule.registerModule(new RpcResponseModule());
        mapperWithModule.registerModule(new NemoVersionModule());
    }

    @Override
    public IEpFrame decode(InputStream input) throws FrameMappingException {
        try {

            return decodeFromTree(mapperWithModule.readTree(input));

        } catch ( JsonProcessingException e) {
            throw new FrameMappingException("unexpected", e);
        } catch ( IOException e) {
            throw new FrameMappingException("unexpected", e);
        }
    }

    @Override
    public IEpFrame decode(String raw) throws FrameMappingException {
        try {

            return decodeFromTree(mapperWithModule.readTree(raw));

        } catch ( JsonProcessingException e) {
            throw new FrameMappingException("unexpected", e);
        } catch ( IOException e) {
            throw new FrameMappingException("unexpected", e);
        }
    }

    private IEpFrame decodeFromTree(JsonNode tree) throws FrameMappingException {
        IEpFrame frame;
        try {

            if ( !tree.has("@type") ) {
                // FrameMappingException is unchecked and none of the catches below match it, so it
                // leaves the method as thrown.
                throw new FrameMappingException("missing @type error, source - " + tree);
            }

            // Example: "@type": "Heartbeat" is resolved as this class's package name plus
            // ".Heartbeat", i.e. com.obtazo.nemo.endpoint.frame.Heartbeat.
            String type = tree.get("@type").getValueAsText();
            Class<?> found = restoreClass(type);
            // Rejects names that resolve to a class in this package that isn't a frame, such as
            // this mapper or FrameMappingException.
            if ( !IEpFrame.class.isAssignableFrom(found) ) {
                throw new FrameMappingException("unexpected @type, source - " + tree);
            }

            // Binding goes through the same configured mapper, so the visibility, inclusion and
            // module settings from the constructor apply here too.
            frame = ( IEpFrame ) mapperWithModule.readValue(tree, found);

        } catch ( JsonProcessingException e) {
            throw new FrameMappingException("unexpected", e);
        } catch ( IOException e ) {
            throw new FrameMappingException("unexpected", e);
        } catch ( ClassNotFoundException e ) {
            // A name with no matching class is not an error: the caller gets an UnknownTypeFrame
            // to handle.
            frame = new UnknownTypeFrame();
        }

        return frame;
    }

    @Override
    public String encode(IEpFrame frame) throws FrameMappingException {
        try {

            return mapperWithModule.writeValueAsString(frame);

        } catch ( JsonGenerationException e) {
            throw new FrameMappingException("unexpected", e);
        } catch ( JsonMappingException e) {
            throw new FrameMappingException("unexpected", e);
        } catch ( IOException e) {
            throw new FrameMappingException("unexpected", e);
        }
    }

    @Override
    public void encodeInto(IEpFrame frame, OutputStream out) throws FrameMappingException {
        try {

            mapperWithModule.writeValue(out, frame);

        } catch ( JsonGenerationException e) {
            // For Jackson errors the failing frame's toString is added to the message; plain I/O
            // errors on the stream keep the bare message.
            throw new FrameMappingException("unexpected - " + frame, e);
        } catch ( JsonMappingException e) {
            throw new FrameMappingException("unexpected - " + frame, e);
        } catch ( IOException e) {
            throw new FrameMappingException("unexpected", e);
        }
    }

    private Class<?> restoreClass(String type) throws ClassNotFoundException {
        // Looks in the cache first; on a miss the class is loaded by name without being
        // initialized, using this class's own loader.
        Class<?> found = types.get(type);
        if ( found == null )  {
            found = Class.forName(getClass().getPackage().getName() + "." + type, false, getClass().getClassLoader());
            // putIfAbsent keeps whichever entry landed first when two threads miss at once; both
            // looked up the same name with the same loader, so either class is usable.
            types.putIfAbsent(type, found);
        }

        return found;
    }

}
