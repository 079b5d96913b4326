package net.elsaza.live;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query as a client asks for it (the body of POST /rest/query, bound by fields): what to run
 * and how to publish it. Each wither returns a changed copy; {@link #makeQuery()} turns it into
 * the {@link Query} the engine runs.
 */
public class QueryRequest implements Cloneable {
    private String provider;
    private String expression;
    private boolean follow;
    private boolean enforceDependencies;
    private String reduceHistory;
    private String span;
    private String description;
    private String url;
    private boolean preload;
    private boolean preloadWindow;
    private Long inactivityMS;
    private Map<String, List<String>> lookupValues;

    public QueryRequest() {
    }

    public QueryRequest(String provider, String expression, boolean follow, boolean enforceDependencies,
                        String reduceHistory, String span, String description, String url, boolean preload,
                        boolean preloadWindow, Long inactivityMS, Map<String, List<String>> lookupValues) {
        this.provider = provider;
        this.expression = expression;
        this.follow = follow;
        this.enforceDependencies = enforceDependencies;
        this.reduceHistory = reduceHistory;
        this.span = span;
        this.description = description;
        this.url = url;
        this.preload = preload;
        this.preloadWindow = preloadWindow;
        this.inactivityMS = inactivityMS;
        this.lookupValues = lookupValues;
    }

    /**
     * The lookup values of a request (each name with its list of values) as a query takes them.
     * A null map gives an empty one; names without values are left out.
     */
    public static Map<String, Object> makeValues(Map<String, List<String>> values) {
        if (values == null || values.isEmpty())
            return Collections.emptyMap();
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null)
                continue;
            answer.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
        }
        return Collections.unmodifiableMap(answer);
    }

    private QueryRequest copy() {
        try {
            return (QueryRequest) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public QueryRequest withExpression(String expression) {
        QueryRequest q = copy();
        q.expression = expression;
        return q;
    }

    public QueryRequest withFollow(boolean follow) {
        QueryRequest q = copy();
        q.follow = follow;
        return q;
    }

    public QueryRequest withSpan(String span) {
        QueryRequest q = copy();
        q.span = span;
        return q;
    }

    public QueryRequest withDescription(String description) {
        QueryRequest q = copy();
        q.description = description;
        return q;
    }

    public QueryRequest withPreload(boolean preload) {
        QueryRequest q = copy();
        q.preload = preload;
        return q;
    }

    /**
     * The query to run, listened to by nobody until a listener is given.
     */
    public Query makeQuery() {
        return new Query(expression)
                .provider(provider)
                .span(span)
                .follow(follow)
                .description(description)
                .lookupValues(makeValues(lookupValues));
    }

    /**
     * A query to run once in process, to be adjusted before it runs.
     */
    public Atom makeAtom() {
        return new Atom(makeQuery());
    }

    @Override
    public String toString() {
        return makeQuery().toString();
    }

    /**
     * One query of a request on its way to run in process; each method returns a changed copy.
     */
    public static final class Atom {
        private final Query query;

        private Atom(Query query) {
            this.query = query;
        }

        /**
         * Reads the history only: the query stops at its end instead of following new events.
         */
        public Atom ensureNoFollow() {
            return new Atom(query.follow(false));
        }

        /**
         * Names who asked for the query (see WebUtils.makeHost) in its description.
         */
        public Atom fixDescription(String host) {
            if (host == null || host.isEmpty())
                return this;
            String description = query.getDescription();
            return new Atom(query.description(description == null || description.isEmpty()
                    ? host : description + " (" + host + ")"));
        }

        public Atom listenWith(QueryListener listener) {
            return new Atom(query.listenWith(listener));
        }

        public Query query() {
            return query;
        }
    }
}
