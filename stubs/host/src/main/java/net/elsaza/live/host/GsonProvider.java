// Stand-in for the absent platform host: JSON bodies of the REST services, bound by fields with Gson as LiveJson does.
package net.elsaza.live.host;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import net.elsaza.live.LiveJson;

@Consumes({MediaType.APPLICATION_JSON, "text/json", "*/*"})
@Produces({MediaType.APPLICATION_JSON, "text/json"})
public class GsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
    private final Gson gson = LiveJson.create();

    private static boolean handles(Class<?> type, MediaType mediaType) {
        if (type == String.class || type == byte[].class || InputStream.class.isAssignableFrom(type)
                || Reader.class.isAssignableFrom(type) || StreamingOutput.class.isAssignableFrom(type))
            return false;
        return mediaType == null || mediaType.isWildcardType() || mediaType.getSubtype().equals("json")
                || mediaType.getSubtype().endsWith("+json");
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return handles(type, mediaType);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        try {
            Reader reader = new InputStreamReader(entityStream, StandardCharsets.UTF_8);
            return gson.fromJson(reader, genericType != null ? genericType : type);
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            throw new BadRequestException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return handles(type, mediaType);
    }

    @Override
    public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        gson.toJson(o, genericType == null || genericType instanceof Class ? o.getClass() : genericType, writer);
        writer.flush();
    }
}
