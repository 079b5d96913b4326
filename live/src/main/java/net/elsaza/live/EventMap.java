package net.elsaza.live;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map of an event's fields, as read from JSON or extended from an event.
 */
public class EventMap extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public EventMap() {
    }

    public EventMap(Map<String, ?> map) {
        super(map);
    }

    public static EventMap of(String key, Object value) {
        EventMap map = new EventMap();
        map.put(key, value);
        return map;
    }

    public Object unsafePut(String key, Object value) {
        return put(key, value);
    }
}
