/*
 * Reads a video id from JSON that is either a plain string or an object carrying the id under
 * videoId.
 */
package com.obtazo.nemo.youtube;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.node.TextNode;

public class YoutubeVideoIdDeserializer extends JsonDeserializer<String> {

	@Override
	public String deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {

		JsonNode jsonNode = jsonParser.readValueAsTree();
		if (jsonNode instanceof TextNode) {
			return jsonNode.getTextValue();
		}

		// findValue searches the whole subtree, so it also finds a nested videoId.
		return jsonNode.findValue("videoId").asText();
	}
}
