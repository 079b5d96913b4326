package net.elsaza.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queries to publish for CometD together ({@link Live.Queries#registerBayeuxQuery}): each one is
 * published on a channel of its own, and the responses come in the order the queries were added.
 */
public class BayeuxQuery {
    private final List<Query> queries = new ArrayList<>();

    public BayeuxQuery() {
    }

    public BayeuxQuery(Query... queries) {
        Collections.addAll(this.queries, queries);
    }

    public BayeuxQuery addQuery(Query query) {
        queries.add(query);
        return this;
    }

    public List<Query> getQueries() {
        return Collections.unmodifiableList(queries);
    }
}
