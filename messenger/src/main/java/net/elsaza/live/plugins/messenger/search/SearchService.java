/*
 * Full-text search over events: handlers register to feed the index, queries return matching
 * events or counts within optional createdAt cursors, and indexing can be restarted for every
 * handler.
 */
package net.elsaza.live.plugins.messenger.search;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface SearchService {
    AutoCloseable registerSearchableEventHandler(@NotNull SearchableEventHandler searchableEventHandler) throws Exception;

    void restartIndexing() throws Exception;

    int searchCount(String query) throws Exception;

    Set<String> searchableFields();

    Collection<Map<String, Object>> search(String query, int limit, Long lowerCursor, Long upperCursor) throws Exception;

}
