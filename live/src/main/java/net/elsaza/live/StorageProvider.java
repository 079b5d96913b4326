package net.elsaza.live;

import java.util.List;
import java.util.Set;

/**
 * A place events are stored in, one collection per (lower-case) event type; the platform adds
 * it with {@link Live.Engine#addStorageProvider} and sends it events and queries.
 */
public interface StorageProvider {
    /**
     * Prepares the storage before first use; a read-only storage must not be changed.
     */
    void init(boolean readonly) throws Exception;

    /**
     * The event types stored.
     */
    Set<String> allTypes();

    /**
     * Drops every event of the type.
     */
    void deleteAll(String type);

    /**
     * Stores the event.
     */
    void flow(Event event);

    /**
     * The events of the query whose timestamp is in [startTime, endTime).
     */
    EventIterator query(StorageQuery query, long startTime, long endTime, StorageQueryOptions options) throws Exception;

    /**
     * Deletes the events the same query would return; returns how many.
     */
    long delete(StorageQuery query, long startTime, long endTime) throws Exception;

    StorageStatistics statistics();

    /**
     * Makes the index when there is none like it.
     */
    void ensureIndex(IndexDef index);

    IndexInfo checkIndex(IndexDef index);

    void dropIndex(String type, List<String> properties);
}
