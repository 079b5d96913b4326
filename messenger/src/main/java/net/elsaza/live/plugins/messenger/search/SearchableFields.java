/*
 * Names of the Lucene fields shared by the handlers and the search service; textContent is always
 * searched by free-text queries, and createdAt drives sorting and the cursor filters.
 */
package net.elsaza.live.plugins.messenger.search;

public class SearchableFields {
    public static final String UID = "uid";
    public static final String CREATED_AT = "createdAt";
    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT_UID = "eventUid";
    public static final String EVENT_SRC = "eventSource";
    public static final String CREATED_BY = "createdBy";

    public static final String DEFAULT_FIELD = "textContent";
}
