/*
 * Turns message JSON into DomainMessage objects and back, using the @type name to choose the
 * concrete class in this package. decode parses the tree once and resolves the type through
 * restoreClass, which caches classes in a concurrent map. It then binds the node and attaches the
 * caller's MessageInfo. A missing type or an unknown or unannotated class yields an UnknownMessage
 * fallback, and so does any other failure in production. encode refuses classes without
 * @JsonTypeInfo, because restoreClass would reject them when reading them back.
 */
package com.obtazo.nemo.message.model;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.util.ClientObjectMappers;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.JsonMappingException;

public enum JacksonMessageDataMapper {
	INSTANCE;
	
	private final ConcurrentMap<String, Class<?>> types = new ConcurrentHashMap<String, Class<?>>();

	public static JacksonMessageDataMapper getInstance() {
		return INSTANCE;
	}

	/** returns null if no feature lock is occurred */
	private DomainMessage checkFeatureLock(final String message, final MessageInfo messageInfo, final Class<?> messageClass) {
		return null;
	}

	public DomainMessage decode(final String message, final MessageInfo messageInfo) {
		// Declared outside the try so the catch blocks can still read the unknownHidden flag if it
		// was found before the failure.
		JsonNode unknownHiddenNode = null;
		try {
			JsonNode node = ClientObjectMappers.getAnnotationOnly().readTree(message);
			JsonNode typeNode = node.get("@type");
			unknownHiddenNode = node.get("unknownHidden");
			// A payload without @type names no class, so it falls back to UnknownMessage, passing
			// unknownHidden's boolean when that field is present.
			if (typeNode == null) {
				if (unknownHiddenNode != null) {
					return UnknownMessage.fallback(message, messageInfo, unknownHiddenNode.getBooleanValue());
				} else {
					return UnknownMessage.fallback(message, messageInfo);
				}
			}
			String type = typeNode.getValueAsText();
			// Throws ClassNotFoundException for an unknown name or a class without @JsonTypeInfo;
			// the first catch turns that into an UnknownMessage.
			Class<?> messageClass = restoreClass(type);

			// A non-null result replaces normal binding entirely.
			DomainMessage locked = checkFeatureLock(message, messageInfo, messageClass);
			if (locked != null) {
				return locked;
			}

			// Binds from the already parsed tree rather than reparsing the string; a class that is
			// not a DomainMessage fails this cast and lands in the generic catch.
			DomainMessage frame = (DomainMessage) ClientObjectMappers.getAnnotationOnly().readValue(node, messageClass);
			// The envelope (id, topic, time, sender) comes from the caller, not from the JSON
			// body, so it is attached after binding.
			frame.setMessageInfo(messageInfo);
			return frame;
		} catch (ClassNotFoundException e) {
			if (unknownHiddenNode != null) {
				return UnknownMessage.fallback(message, messageInfo, unknownHiddenNode.getBooleanValue());
			} else {
				return UnknownMessage.fallback(message, messageInfo);
			}
		} catch (Exception e) {
			// Outside production, malformed JSON or a model mismatch fails loudly; in production
			// the same input degrades to an UnknownMessage.
			if (!Constants.SERVER_TYPE.isProduction()) {
				throw new RuntimeException("Maybe your jackson model has written in wrong format. It's almost impossible to receive undecodable data, without classnotfoundException.", e);
			}
			if (unknownHiddenNode != null) {
				return UnknownMessage.fallback(message, messageInfo, unknownHiddenNode.getBooleanValue());
			} else {
				return UnknownMessage.fallback(message, messageInfo);
			}
		}
	}

	public String encode(final IDomainMessage frame) {
		try {
			// Only annotated classes are written, so the output always carries the @type that
			// restoreClass needs to read it back.
			if (!isAnnotatedWithJsonTypeInfo(frame.getClass())) {
				throw new RuntimeException("unexpected domain message, because it doesnt have jsonTypeInfo:" + frame.getClass());
			}
			return ClientObjectMappers.getAnnotationOnly().writeValueAsString(frame);
		} catch (JsonGenerationException e) {
			// Each checked Jackson error is rethrown unchecked, so callers of encode never handle
			// checked exceptions.
			throw new RuntimeException("unexpected", e);
		} catch (JsonMappingException e) {
			throw new RuntimeException("unexpected", e);
		} catch (IOException e) {
			throw new RuntimeException("unexpected", e);
		}
	}

	private boolean isAnnotatedWithJsonTypeInfo(final Class<?> clazz) {
		return clazz.getAnnotation(JsonTypeInfo.class) != null;
	}

	private Class<?> restoreClass(final String type) throws ClassNotFoundException {
		Class<?> frameType = types.get(type);
		if (frameType == null) {
			// Type names are simple class names resolved in this enum's package, e.g.
			// "LocationMessage" becomes com.obtazo.nemo.message.model.LocationMessage.
			String className = this.getClass().getPackage().getName() + "." + type;
			frameType = Class.forName(className);
			// A class that exists but lacks the annotation is treated as not found, so only
			// annotated classes are ever bound or cached.
			if (!isAnnotatedWithJsonTypeInfo(frameType)) {
				throw new ClassNotFoundException(frameType.getName() + " doesn't have JsonTypeInfo annotation");
			}
			// If two threads resolve the same name, putIfAbsent keeps the first entry; both
			// resolved the same Class, so either result is correct.
			types.putIfAbsent(type, frameType);
		}
		return frameType;
	}
}
