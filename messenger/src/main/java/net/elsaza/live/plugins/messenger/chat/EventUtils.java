/*
 * Converts objects to and from events by passing them through a LiveJson tree, into a given class
 * or a generic map.
 */
package net.elsaza.live.plugins.messenger.chat;

import java.util.Map;

import net.elsaza.live.LiveJson;

public class EventUtils {
    public static <T> T fromEvent(Object obj, Class<T> cls) {
        return LiveJson.fromJson(LiveJson.toJsonTree(obj), cls);
    }

    public static Map<String, Object> toEvent(Object obj) {
        return LiveJson.fromJson(LiveJson.toJsonTree(obj), Map.class);
    }
}
