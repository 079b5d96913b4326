package net.elsaza.live.events;

import net.elsaza.live.Event;

import java.util.Map;

public interface LocalProvider extends QueryProvider {
    void add(String type, Map<String, Class> info);
    void remove(String type);
    void flow(Event event);
    LocalStatement prepare(QueryDef query);
}
