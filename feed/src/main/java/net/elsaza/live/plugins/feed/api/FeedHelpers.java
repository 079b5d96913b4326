/*
 * Runs query requests once, without following, and collects their results synchronously. Each
 * request is turned into an atom with its description fixed to the host and a listener that
 * accumulates events. The atoms run together through SyncQuery, and the total is read after that
 * call returns.
 */
package net.elsaza.live.plugins.feed.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.util.SyncQuery;

public class FeedHelpers {
    public static int count(Live.Engine engine, String host, QueryRequest... queries) throws Exception {
        // An AtomicInteger is used because the anonymous listener can only capture an effectively
        // final variable, yet must add to the total.
        AtomicInteger counter = new AtomicInteger();
        Query[] atoms = Arrays.stream(queries)
                .map(q -> q.makeAtom()
                        .ensureNoFollow()
                        .fixDescription(host)
                        .listenWith(new SyncQuery.Listener() {
                            @Override
                            public void onEvent(QueryEvent event, boolean wasScrolled) {
                                // Each event adds its size, so the result is the number of rows
                                // across all queries, not the number of events.
                                counter.getAndAdd(event.size());
                            }
                        }).query()).toArray(Query[]::new);
        SyncQuery.runSyncQueries(engine, atoms);
        return counter.get();
    }

    public static List<Map<String, Object>> sync(Live.Engine engine, String host, QueryRequest ...queries) throws Exception {
        List<Map<String, Object>> result = new ArrayList<>();
        Query[] atoms = Arrays.stream(queries)
                .map(q -> q.makeAtom()
                        .ensureNoFollow()
                        .fixDescription(host)
                        .listenWith(new SyncQuery.Listener() {
                            @Override
                            public void onEvent(QueryEvent event, boolean wasScrolled) {
                                // Rows from all queries are appended in the order their events
                                // arrive, into one flat list.
                                result.addAll(event);
                            }
                        }).query()).toArray(Query[]::new);
        SyncQuery.runSyncQueries(engine, atoms);
        return result;
    }
}
