/*
 * Builds feed QueryRequests: one realtime following query, or bounded windows of history.
 */
package net.elsaza.live.plugins.feed.api;

import net.elsaza.live.QueryRequest;

public interface FeedService {
    QueryRequest realtimeQuery(FeedDef f);

    QueryRequest windowQuery(FeedDef f, int partial, Long endTime);

    QueryRequest windowQuery(FeedDef f, int partial, Long startTime, Long endTime);
}
