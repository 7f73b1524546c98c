/*
 * Wraps the shared mapper returned by ClientObjectMappers.getSimple() behind an enum singleton,
 * which fetches it anew on each call and keeps no state of its own. It decodes JSON from strings
 * or byte arrays into a Class or TypeReference, parses strings into trees and encodes objects to
 * strings or bytes. Decoding passes IOException to the caller, while encoding wraps any failure in
 * an unchecked RuntimeException.
 */
package com.obtazo.nemo.json;

import com.obtazo.nemo.util.ClientObjectMappers;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public enum SimpleJsonMapper {

	INSTANCE;

	public static SimpleJsonMapper getInstance() {
		return INSTANCE;
	}

	public <T> T decode(String raw, Class<T> clazz) throws IOException {
		return ClientObjectMappers.getSimple().readValue(raw, clazz);
	}

	/**
	 * A TypeReference carries a full generic type, such as a list of a given element type, that a
	 * plain Class cannot express.
	 */
	public <T> T decode(String raw, TypeReference<T> tr) throws IOException {
		return ClientObjectMappers.getSimple().readValue(raw, tr);
	}

	/**
	 * Checked serialization failures become a RuntimeException that keeps the cause, so callers
	 * need no try block.
	 */
	public String encode(Object object) {
		try {
			return ClientObjectMappers.getSimple().writeValueAsString(object);
		} catch (JsonGenerationException e) {
			throw new RuntimeException("unexpected", e);
		} catch (JsonMappingException e) {
			throw new RuntimeException("unexpected", e);
		} catch (IOException e) {
			throw new RuntimeException("unexpected", e);
		}
	}

	public <T> T readValue(byte[] data, Class<T> clazz) throws IOException {
		return ClientObjectMappers.getSimple().readValue(data, clazz);
	}

	public <T> T readValue(byte[] data, TypeReference<T> valueTypeRef) throws IOException {
		return ClientObjectMappers.getSimple().readValue(data, valueTypeRef);
	}

	public byte[] writeValueAsBytes(Object object) {
		try {
			return ClientObjectMappers.getSimple().writeValueAsBytes(object);
		} catch (JsonGenerationException e) {
			throw new RuntimeException("unexpected", e);
		} catch (JsonMappingException e) {
			throw new RuntimeException("unexpected", e);
		} catch (IOException e) {
			throw new RuntimeException("unexpected", e);
		}
	}

	public JsonNode readTree(String content) throws IOException {
		return ClientObjectMappers.getSimple().readTree(content);
	}

}
