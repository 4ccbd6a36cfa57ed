/*
 * Converts FayeExtension objects to and from JSON for LoganSquare. It handles the four string
 * fields itself and passes every other field to the mapper of the parent Extension class. parse
 * walks one JSON object token by token and hands each value to parseField. serialize writes the
 * subclass fields and then lets the parent mapper add its own fields to the same object.
 */
package com.calmevel.morespace.network.im;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import org.mariotaku.okfaye.Extension;

public final class FayeExtension$$JsonObjectMapper extends JsonMapper<FayeExtension> {
  /**
   * Looked up once when the class loads and reused for inherited fields in both directions.
   */
  private static final JsonMapper<Extension> parentObjectMapper = LoganSquare.mapperFor(Extension.class);

  @Override
  public FayeExtension parse(JsonParser jsonParser) throws IOException {
    FayeExtension instance = new FayeExtension();
    // A fresh parser has no current token yet, so it is advanced once to reach the opening brace.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value that is not an object is skipped entirely and yields null rather than an empty
    // instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name to its value before parseField reads it.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips the rest of a nested object or array that parseField did not consume, so the loop
      // lands on the next field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(FayeExtension instance, String fieldName, JsonParser jsonParser) throws IOException {
      if ("access_token".equals(fieldName)) {
          // A JSON null becomes Java null.
          instance.accessToken = jsonParser.getValueAsString((String) null);
      } else if ("identifier".equals(fieldName)) {
          instance.identifier = jsonParser.getValueAsString((String) null);
      } else if ("space_id".equals(fieldName)) {
          instance.space_id = jsonParser.getValueAsString((String) null);
      } else if ("version".equals(fieldName)) {
          instance.version = jsonParser.getValueAsString((String) null);
      }else {
          // Unknown names fall through to the parent mapper, which handles Extension's own fields.
          parentObjectMapper.parseField(instance, fieldName, jsonParser);
      }
  }

  @Override
  public void serialize(FayeExtension object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
      // Null fields are left out rather than written as JSON null.
      if (object.accessToken != null) {
          jsonGenerator.writeStringField("access_token", object.accessToken);
      }
      if (object.identifier != null) {
          jsonGenerator.writeStringField("identifier", object.identifier);
      }
      if (object.space_id != null) {
          jsonGenerator.writeStringField("space_id", object.space_id);
      }
      if (object.version != null) {
          jsonGenerator.writeStringField("version", object.version);
      }

    // false keeps the parent from opening or closing its own object, so its fields join this one.
    parentObjectMapper.serialize(object, jsonGenerator, false);

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }

}
