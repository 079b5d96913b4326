// Stand-in for the maker's tinymap library: only the members this project calls.
package net.elsaza.tinymap.json;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

import com.google.gson.stream.JsonReader;

// A pull JSON reader over a replaceable source; Gson's JsonReader does the parsing.
// An empty source reads as END_DOCUMENT (Gson alone would throw EOFException there).
public class TinyJsonReader implements Closeable {
    private JsonReader in;
    private boolean lenient;
    private boolean atStart;
    private boolean empty;

    // Reads nothing until setReader is called.
    public TinyJsonReader() {
    }

    public TinyJsonReader(Reader reader) {
        setReader(reader);
    }

    // Starts reading a new source; the previous one is dropped, not closed.
    public void setReader(Reader reader) {
        in = new JsonReader(reader);
        in.setLenient(lenient);
        atStart = true;
        empty = false;
    }

    // Drops the current source without closing it.
    public void clear() {
        in = null;
        atStart = false;
        empty = false;
    }

    public final void setLenient(boolean lenient) {
        this.lenient = lenient;
        if (in != null)
            in.setLenient(lenient);
    }

    public boolean hasNext() throws IOException {
        JsonReader r = in();
        if (empty)
            return false;
        try {
            boolean result = r.hasNext();
            atStart = false;
            return result;
        } catch (EOFException e) {
            if (!atStart)
                throw e;
            markEmpty();
            return false;
        }
    }

    public JsonToken peek() throws IOException {
        JsonReader r = in();
        if (empty)
            return JsonToken.END_DOCUMENT;
        try {
            JsonToken token = convert(r.peek());
            atStart = false;
            return token;
        } catch (EOFException e) {
            if (!atStart)
                throw e;
            markEmpty();
            return JsonToken.END_DOCUMENT;
        }
    }

    public void beginArray() throws IOException {
        in().beginArray();
        atStart = false;
    }

    public void endArray() throws IOException {
        in().endArray();
    }

    public void beginObject() throws IOException {
        in().beginObject();
        atStart = false;
    }

    public void endObject() throws IOException {
        in().endObject();
    }

    public CharSequence nextName() throws IOException {
        return in().nextName();
    }

    // Also reads numbers (as their text), like Gson.
    public CharSequence nextString() throws IOException {
        String s = in().nextString();
        atStart = false;
        return s;
    }

    public double nextDouble() throws IOException {
        double d = in().nextDouble();
        atStart = false;
        return d;
    }

    public boolean nextBoolean() throws IOException {
        boolean b = in().nextBoolean();
        atStart = false;
        return b;
    }

    public void nextNull() throws IOException {
        in().nextNull();
        atStart = false;
    }

    // Closes the current source, if any.
    @Override
    public void close() throws IOException {
        JsonReader r = in;
        clear();
        if (r != null)
            r.close();
    }

    private void markEmpty() {
        empty = true;
        atStart = false;
    }

    private JsonReader in() {
        JsonReader r = in;
        if (r == null)
            throw new IllegalStateException("No JSON source: call setReader first");
        return r;
    }

    private static JsonToken convert(com.google.gson.stream.JsonToken token) {
        switch (token) {
            case BEGIN_ARRAY: return JsonToken.BEGIN_ARRAY;
            case END_ARRAY: return JsonToken.END_ARRAY;
            case BEGIN_OBJECT: return JsonToken.BEGIN_OBJECT;
            case END_OBJECT: return JsonToken.END_OBJECT;
            case NAME: return JsonToken.NAME;
            case STRING: return JsonToken.STRING;
            case NUMBER: return JsonToken.NUMBER;
            case BOOLEAN: return JsonToken.BOOLEAN;
            case NULL: return JsonToken.NULL;
            default: return JsonToken.END_DOCUMENT;
        }
    }
}
