/*
 * Contract for one kind of searchable event: its unique name and query fields, the live query that
 * feeds the index from a start timestamp, the mapping of an event to index fields, and loading
 * full events back from search hits for a user.
 */
package net.elsaza.live.plugins.messenger.search;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elsaza.live.Query;
import net.elsaza.live.UserDef;
import net.elsaza.live.plugins.messenger.search.document.SearchField;
import net.elsaza.live.plugins.messenger.search.document.SearchableDoc;

public interface SearchableEventHandler {
    String searchableName();

    Set<String> searchableFields();

    Query createQuery(Long lastTimestamp);

    List<SearchField> eventToSearchable(String uid, Map<String, Object> evt);

    List<Map<String, Object>> loadFoundEvents(UserDef user, List<SearchableDoc> foundDocs) throws Exception;

}
