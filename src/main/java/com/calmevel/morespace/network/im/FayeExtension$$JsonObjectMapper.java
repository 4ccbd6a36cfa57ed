package com.calmevel.morespace.network.im;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.d.a.a.d_2;
import com.d.a.a.g;
import com.d.a.a.j;

import java.io.IOException;

import org.mariotaku.okfaye.Extension;

/**
 * Fields this mapper does not know go to the Extension mapper, so both sets of fields share one
 * JSON object.
 */
public final class FayeExtension$$JsonObjectMapper extends JsonMapper<FayeExtension> {
  private static final JsonMapper<Extension> parentObjectMapper = LoganSquare.mapperFor(Extension.class);

  @Override
  public FayeExtension parse(g jsonParser) throws IOException {
    FayeExtension instance = new FayeExtension();
    if (jsonParser.c() == null) {
      jsonParser.a();
    }
    // Input that is not an object gives null, not an empty instance.
    if (jsonParser.c() != j.START_OBJECT) {
      jsonParser.b();
      return null;
    }
    // Each pass reads one field name and hands its value to parseField.
    while (jsonParser.a() != j.END_OBJECT) {
      String fieldName = jsonParser.d();
      jsonParser.a();
      parseField(instance, fieldName, jsonParser);
      jsonParser.b();
    }
    return instance;
  }

  @Override
  public void parseField(FayeExtension instance, String fieldName, g jsonParser) throws IOException {
      if ("access_token".equals(fieldName)) {
          instance.accessToken = jsonParser.a((String) null);
      } else if ("identifier".equals(fieldName)) {
          instance.identifier = jsonParser.a((String) null);
      } else if ("space_id".equals(fieldName)) {
          instance.space_id = jsonParser.a((String) null);
      } else if ("version".equals(fieldName)) {
          instance.version = jsonParser.a((String) null);
      }else {
          parentObjectMapper.parseField(instance, fieldName, jsonParser);
      }
  }

  @Override
  public void serialize(FayeExtension object, d_2 jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Pass false when embedding these fields inside another object's output.
    if (writeStartAndEnd) {
      jsonGenerator.c();
    }
      if (object.accessToken != null) {
          jsonGenerator.a("access_token", object.accessToken);
      }
      if (object.identifier != null) {
          jsonGenerator.a("identifier", object.identifier);
      }
      if (object.space_id != null) {
          jsonGenerator.a("space_id", object.space_id);
      }
      if (object.version != null) {
          jsonGenerator.a("version", object.version);
      }

    // False makes the parent's fields land in this same object rather than a nested one.
    parentObjectMapper.serialize(object, jsonGenerator, false);

    if (writeStartAndEnd) {
      jsonGenerator.d();
    }
  }

}
