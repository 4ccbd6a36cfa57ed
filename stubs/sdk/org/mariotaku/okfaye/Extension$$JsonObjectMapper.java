// Stand-in for OkFaye (org.mariotaku.okfaye, not served): LoganSquare mapper of Extension.
package org.mariotaku.okfaye;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Extension has no fields of its own: parsing skips every field and serializing writes only the
 * braces (when asked), so subclass mappers can embed it in their own object.
 */
public final class Extension$$JsonObjectMapper extends JsonMapper<Extension> {

    @Override
    public Extension parse(JsonParser jsonParser) throws IOException {
        Extension instance = new Extension();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(Extension instance, String fieldName, JsonParser jsonParser) throws IOException {
    }

    @Override
    public void serialize(Extension object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
