/*
 * Jackson module that registers a hand-written serializer and deserializer for RpcResponse so its
 * untyped result survives a JSON round trip. The serializer writes an object holding an "@type"
 * name, the id and, when present, the result. The deserializer reads the whole frame as a tree and
 * rebuilds the result from the "@class" field of each value through resolveClass. List results
 * come back as an ArrayList, and objects without a usable "@class" come back as an
 * insertion-ordered map.
 */
package com.obtazo.nemo.endpoint.frame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;

public class RpcResponseModule extends SimpleModule
{
	public RpcResponseModule() 
	{
		super("RpcResponseModule", new Version(1, 0, 0, null));
		addSerializer(RpcResponse.class, new RpcResponseSerializer());
		addDeserializer(RpcResponse.class, new RpcResponseDeserializer());
	}
	
	private static final class RpcResponseSerializer extends JsonSerializer<RpcResponse>
	{
		
		@Override
		public void serialize(RpcResponse value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException 
		{
			jgen.writeStartObject();
			jgen.writeFieldName("@type");
			// Writes the simple class name as the "@type" tag, matching the name-based type id of
			// the annotated frames.
			jgen.writeString( RpcResponse.class.getSimpleName() );
			jgen.writeFieldName("id");
			jgen.writeString( value.getId() );
			
			// A null result is left out entirely; the deserializer maps the missing field back to
			// a null result.
			if (value.getResult() != null)
			{
				// Lists are written as a JSON array one element at a time; every other value goes
				// through writeObject.
				if (value.getResult() instanceof List) 
				{
					@SuppressWarnings("rawtypes")
					List list = (List) value.getResult();
					jgen.writeArrayFieldStart("result");
					for (Object o : list) {
						jgen.writeObject(o);
					}
					jgen.writeEndArray();
				}
				else {
					jgen.writeFieldName("result");
					jgen.writeObject(value.getResult());
				}
			}
			
			jgen.writeEndObject();
		}

	}
	
	public static final class RpcResponseDeserializer extends JsonDeserializer<RpcResponse> 
	{ 
		@SuppressWarnings("unchecked")
		@Override
		public RpcResponse deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException 
		{
			// Reads the full frame as a tree first, because the result's type is only known from
			// fields nested inside it.
			JsonNode root = jp.readValueAsTree();
			
			if (root == null) 
				return null;
			
			String id = root.get("id").getTextValue();
			
			JsonNode result = root.get("result");
			
			if (result == null) {
				return new RpcResponse(id, null);
			}
			
			// Each array element is converted to the class named in its own "@class" field, or
			// read untyped when resolveClass yields Object, so a mixed list keeps its per-element
			// types.
			if (result.isArray()) 
			{
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i <  result.size(); i++)
				{
					JsonNode jsonNode = result.get(i);
					JsonNode type = jsonNode.get("@class");
					Class<?> clazz = resolveClass(type);
					list.add( jp.getCodec().treeToValue(jsonNode, clazz) );
				}
				return new RpcResponse(id, list);
			}
			
			Class<Object> objectClass = Object.class;
			
			JsonNode jsonNode = result;
			JsonNode type = jsonNode.get("@class");
			Class<?> clazz = resolveClass(type);
			
			// A resolved model class, or a scalar such as a string or number, is converted in one
			// step; only an object without a usable "@class" is split field by field.
			if (objectClass.equals(clazz) == false || jsonNode.isValueNode())
			{
				return new RpcResponse(id, jp.getCodec().treeToValue(result, clazz)); 
			}
			else 
			{
				// untyped object: deserialize each field by its own "@class"
				Iterator<String> fieldNames = jsonNode.getFieldNames();
				Map<String, Object> mapResult = new LinkedHashMap<String, Object>();
				while (fieldNames.hasNext()) 
				{
					String fieldName = fieldNames.next();
					JsonNode fieNode = jsonNode.get(fieldName);
					JsonNode cNode = fieNode.get("@class");
					Class<?> cls = resolveClass(cNode);
					mapResult.put(fieldName, jp.getCodec().treeToValue(fieNode, cls));
				}
				return new RpcResponse(id, mapResult);
			}
		}
		
		@SuppressWarnings("unchecked")
		private Class<?> resolveClass(JsonNode typeNode)
		{
			// Only the app's own model types are bound by name; any other is read untyped.
			if (typeNode == null || !typeNode.getTextValue().startsWith("com.obtazo.nemo.model."))
				return Object.class;
			
			try {
				return (Class<Object>) Class.forName(typeNode.getTextValue());
			} catch (final ClassNotFoundException e) {
				return Object.class;
			}
		}
	}
}
