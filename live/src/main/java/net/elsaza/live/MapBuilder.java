package net.elsaza.live;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a map of keys to values in insertion order, e.g. for a REST answer:
 * {@code new MapBuilder().put("a", 1).put("b", "x").ok()}.
 */
public class MapBuilder {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public MapBuilder put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    /**
     * The map built so far (a copy: the builder may go on).
     */
    public Map<String, Object> ok() {
        return new LinkedHashMap<>(map);
    }
}
