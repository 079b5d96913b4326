/*
 * Gives rough sizes and converts values for the event collections. makeSafe maps arbitrary values
 * onto the value types the collections hold. estimateReadOnly measures one value, and it freezes
 * nested collections as it measures them.
 */
package net.elsaza.live.events;

import java.util.Map;

import net.elsaza.introspective.reflect.StringFastPath;
import net.elsaza.live.EventList;
import net.elsaza.live.EventMap;

public class UnknownObjects {
    private static StringFastPath strings = new StringFastPath();

    public static int pad(int v) {
        // Rounds up to a multiple of 8: pad(13) is 16, pad(16) is 16, pad(20) is 24.
        return v + ((8 - (v & 7)) & 7);
    }

    public static Object makeSafe(Object value) {
        // Every Number becomes a Double, matching how JsonEventReader reads numbers.
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof CharSequence)
            return value;
        if (value instanceof Boolean)
            return value;
        if (value == null)
            return value;
        if (value instanceof EventMap)
            return value;
        if (value instanceof EventList)
            return value;
        // The Map and Iterable checks come after the types accepted as they are, so those values
        // return unchanged before any wrapper is tried.
        if (value instanceof Map)
            return new EventMap((Map)value);
        if (value instanceof Iterable)
            return new EventList((Iterable) value);
        // Anything else is stored as its string form; null never reaches this line.
        return String.valueOf(value);
    }

    public static long estimateReadOnly(Object obj) {
        if (obj == null)
            return 0;
        if (obj instanceof Double)
            return pad(20);
        if (obj instanceof String)
            return strings.size((String)obj);
        if (obj instanceof Boolean)
            return pad(13);
        if (obj instanceof LiveCollection) {
            LiveCollection collection = (LiveCollection)obj;
            // Freezes the nested collection, because its size is known only once it is read-only.
            collection.ensureReadOnly();
            return collection.bytes();
        }
        // Only null, Double, String, Boolean and LiveCollection can be measured.
        throw new IllegalArgumentException("Unable to measure size of " + obj);
    }
}
