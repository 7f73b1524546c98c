/*
 * Lets Jackson write a NemoVersion as a plain JSON string instead of an object with fields. Both
 * directions delegate to NemoVersion itself, toString on the way out and fromString on the way in,
 * so the two forms stay symmetric.
 */
package com.obtazo.nemo;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Writes and reads a {@link NemoVersion} as its string form, e.g. "1.0.412".
 */
public class NemoVersionModule extends SimpleModule {
  public NemoVersionModule() {
    super("NemoVersionModule", new Version(1, 0, 0, null));
    addSerializer(NemoVersion.class, new JsonSerializer<NemoVersion>() {
      @Override
      public void serialize(NemoVersion value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // toString gives "major.minor.patch", the form fromString accepts, so a written value
        // reads back equal.
        jgen.writeString(value.toString());
      }
    });
    addDeserializer(NemoVersion.class, new JsonDeserializer<NemoVersion>() {
      @Override
      public NemoVersion deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        try {
          return NemoVersion.fromString(jp.getText());
        } catch (IllegalArgumentException e) {
          // This catches both a wrong part count such as "1.0" and a non-number part such as
          // "1.x.0", because NumberFormatException is an IllegalArgumentException. Jackson's
          // mapping exception is raised in its place, so callers see an IOException.
          throw ctxt.weirdStringException(NemoVersion.class, "not a major.minor.patch version");
        }
      }
    });
  }
}
