// Stand-in for the absent platform host: a String body sent as JSON is read as the string it holds.
package net.elsaza.live.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

/**
 * A JSON string ("name") gives its value; any other body (plain text, other JSON) is taken as it is.
 */
@Consumes({MediaType.APPLICATION_JSON, "text/json"})
public class JsonStringReader implements MessageBodyReader<String> {
    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == String.class;
    }

    @Override
    public String readFrom(Class<String> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        String text = new String(entityStream.readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString())
                return json.getAsString();
        } catch (RuntimeException ignored) {
            // not JSON: the text itself
        }
        return text;
    }
}
