/*
 * Turns DomainException subclasses into JSON and back with the shared annotation-only mapper from
 * ClientObjectMappers. encode relies on each subclass's @JsonTypeInfo to write an "@type" name.
 * decode parses the text into a tree, reads that name, resolves it through a cache to a class in
 * this package, and binds the tree to that class. Every Jackson or class-lookup failure surfaces
 * as ExceptionMappingException.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.util.ClientObjectMappers;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * A single-constant enum gives one instance per class loader, so every caller shares the class
 * cache.
 */
public enum JacksonDomainExceptionMapper implements IDomainExceptionMapper {
	INSTANCE;

	private final ConcurrentMap<String, Class<?>> types = new ConcurrentHashMap<String, Class<?>>();
	
	public static JacksonDomainExceptionMapper getInstance() {
		return INSTANCE;
	}
	
	@Override
	public DomainException decode(String raw) throws ExceptionMappingException {
		try {
			JsonNode tree = ClientObjectMappers.getAnnotationOnly().readTree(raw);
			// Without "@type" no subclass can be chosen, so the raw text goes into the error
			// message.
			if(!tree.has("@type")) {
				throw new ExceptionMappingException("missing @type error, source - " + raw);
			}
			String type = tree.get("@type").asText();
			Class<?> found = restoreClass(type);
			// Binding from the already parsed tree avoids parsing the text a second time.
			return (DomainException) ClientObjectMappers.getAnnotationOnly().readValue(tree, found); 
		} catch (JsonParseException e) {
			throw new ExceptionMappingException("unexpected", e);
		} catch (JsonMappingException e) {
			throw new ExceptionMappingException("unexpected", e);
		} catch (IOException e) {
			throw new ExceptionMappingException("unexpected", e);
		} catch (ClassNotFoundException e) {
			throw new ExceptionMappingException("unexpected", e);
		}
	}

	@Override
	public String encode(DomainException exception) throws ExceptionMappingException {
		try {
			return ClientObjectMappers.getAnnotationOnly().writeValueAsString(exception);
		} catch (JsonGenerationException e) {
			throw new ExceptionMappingException("unexpected", e);
		} catch (JsonMappingException e) {
			throw new ExceptionMappingException("unexpected", e);
		} catch (IOException e) {
			throw new ExceptionMappingException("unexpected", e);
		}
	}

	/**
	 * Restore class from type, resolved within this package and cached.
	 */
	private Class<?> restoreClass(String type) throws ClassNotFoundException {
		Class<?> found = types.get(type);
		if (found == null) {
			// Example: FortumoInvalidPurchaseException becomes
			// com.obtazo.nemo.model.FortumoInvalidPurchaseException; an unknown name throws
			// ClassNotFoundException.
			found = Class.forName(getClass().getPackage().getName() + "." + type);
			// If two threads resolve the same name at once, putIfAbsent keeps the first entry;
			// both threads still return the Class that forName gave them.
			types.putIfAbsent(type, found);
		}
		return found;
	}
}
