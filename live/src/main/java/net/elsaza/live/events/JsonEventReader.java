/*
 * Reads lenient JSON into Event values. readObject recurses through the input and builds EventList
 * for arrays and EventMap for objects. Numbers become Double, and booleans and null are kept. Any
 * other token is read as a String. nextEventMap wraps any top-level value that is not an object
 * under the key "value", and nextEvent wraps that map in an Event. nextList reads a JSON array of
 * events, or a single event as a one-element list.
 */
package net.elsaza.live.events;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elsaza.live.Event;
import net.elsaza.live.EventList;
import net.elsaza.live.EventMap;
import net.elsaza.tinymap.json.JsonToken;
import net.elsaza.tinymap.json.TinyJsonReader;

public class JsonEventReader extends TinyJsonReader {
    public JsonEventReader() {
        setLenient(true);
    }

    public JsonEventReader(Reader reader) {
        super(reader);
        setLenient(true);
    }

    public boolean hasNextEvent() throws IOException {
        // END_DOCUMENT is excluded so that a stream holding several top-level values stops cleanly
        // after the last one.
        return hasNext() && peek() != JsonToken.END_DOCUMENT;
    }

    public List<Event> nextList() throws IOException {
        return nextList(true);
    }

    public List<Event> nextList(boolean considerSingleEventAsList) throws IOException {
        // With the flag off, a value that is not an array goes straight to beginArray.
        if (peek() != JsonToken.BEGIN_ARRAY && considerSingleEventAsList)
            return Collections.singletonList(nextEvent());

        beginArray();
        List<Event> list = new ArrayList<>();
        while (hasNext())
            list.add(nextEvent());
        endArray();
        return list;
    }

    public Event nextEvent() throws IOException {
        return new Event(nextEventMap());
    }

    public EventMap nextEventMap() throws IOException {
        Object obj = readObject();
        return obj instanceof EventMap ? (EventMap)obj : EventMap.of("value", obj);
    }

    private Object readObject() throws IOException {
        switch(peek()) {
            case BEGIN_ARRAY: {
                beginArray();
                EventList list = new EventList();
                while(hasNext())
                    list.unsafeAdd(readObject());
                endArray();
                return list;
            }
            case BEGIN_OBJECT: {
                beginObject();
                EventMap map = new EventMap();
                while(hasNext())
                    map.unsafePut(nextName().toString(), readObject());
                endObject();
                return map;
            }
            case NUMBER:
                return nextDouble();
            case BOOLEAN:
                return nextBoolean();
            case NULL: {
                nextNull();
                return null;
            }
            // STRING and any remaining token types are read with nextString.
            default:
                return nextString().toString();
        }
    }
}
