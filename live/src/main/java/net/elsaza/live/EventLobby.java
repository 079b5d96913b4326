package net.elsaza.live;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Where events enter the engine: the platform sends them to the main storage (unless they carry
 * {@code __skipstorage}) and to the queries following their type. Each call reports entry, and
 * the outcome arrives later as a future.
 */
public interface EventLobby {
    /**
     * Enters the events in order.
     */
    Future<Boolean> enter(List<Event> events);

    /**
     * Enters one event of the given type and source made from the params (type and source are
     * lower-cased as {@link Event} does).
     */
    default Future<Boolean> enter(String type, String src, Map<String, Object> params) {
        return enter(Collections.singletonList(new Event(type, src, params)));
    }
}
