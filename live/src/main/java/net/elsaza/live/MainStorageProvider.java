package net.elsaza.live;

import java.util.List;

/**
 * The platform's storage, over the storage providers added to it: what plugins read, delete and
 * index through {@link Live.Engine#getMainStorage()}.
 */
public interface MainStorageProvider {
    /**
     * Told when a storage provider is added.
     */
    interface ProviderListener {
        void onProviderAdded(String name, StorageProvider provider, StorageOptions options);
    }

    /**
     * The events of the query whose timestamp is in [startTime, endTime), from the providers
     * that hold the type.
     */
    EventIterator query(StorageQuery query, long startTime, long endTime, StorageQueryOptions options) throws Exception;

    /**
     * Deletes the events the same query would return; returns how many.
     */
    long delete(StorageQuery query, long startTime, long endTime) throws Exception;

    StorageStatistics statistics();

    void ensureIndex(IndexDef index);

    IndexInfo checkIndex(IndexDef index);

    void dropIndex(String type, List<String> properties);

    /**
     * Forgets what is cached about the type (after its events were dropped behind the
     * platform's back).
     */
    void invalidateCacheFor(String type);

    /**
     * Calls the listener for each provider added from now on (and for those already added);
     * closing the action stops it.
     */
    Live.Action onProvidersChange(ProviderListener listener);
}
