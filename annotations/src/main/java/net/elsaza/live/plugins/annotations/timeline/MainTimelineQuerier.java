/*
 * Builds and registers the annotation queries behind a dashboard timeline. registerQuery reads
 * only the first request and asks the built-in DefaultQuerier for a historic and a real-time
 * query. It then appends whatever each registered custom querier builds and registers the whole
 * batch with the engine for the remote host. Custom queriers live in a set guarded by a read-write
 * lock: add and remove take the write lock, while registerQuery copies the set under the read lock
 * and calls the queriers after releasing it. The static helpers turn a dashboard id and its lookup
 * values into the expression text.
 */
package net.elsaza.live.plugins.annotations.timeline;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.elsaza.live.Live;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.QueryResponse;
import net.elsaza.live.plugins.annotations.api.TimelineQuerier;
import net.elsaza.live.plugins.annotations.api.timeline.TimelineQueryRequest;
import net.elsaza.pipes.util.Escapes;

public class MainTimelineQuerier {
    private final Live.Engine engine;
    private final TimelineQuerier defaultQuerier = new DefaultQuerier();
    /**
     * A HashSet, so adding the same querier twice keeps one entry, and the order in which queriers
     * contribute is not fixed.
     */
    private final Set<TimelineQuerier> customQueriers = new HashSet<>();
    private final ReadWriteLock customQueriersLock = new ReentrantReadWriteLock();

    public MainTimelineQuerier(Live.Engine engine) {
        this.engine = engine;
    }

    public List<QueryResponse> registerQuery(String remoteHost, List<TimelineQueryRequest> requests) throws Exception {
        // only the first request is used
        TimelineQueryRequest req = requests.get(0);
        List<QueryRequest> defaultRequests = defaultQuerier.buildQueries(remoteHost,req);
        // The default queries come first, and the custom ones are appended after them.
        List<QueryRequest> allQueries = new LinkedList<>(defaultRequests);
        ImmutableSet<TimelineQuerier> querierSnapshot;
        customQueriersLock.readLock().lock();
        try {
            // The snapshot lets querier code run without the lock held, and concurrent add or
            // remove calls do not disturb this iteration.
            querierSnapshot = ImmutableSet.copyOf(customQueriers);
        } finally {
            customQueriersLock.readLock().unlock();
        }
        for (TimelineQuerier querier : querierSnapshot) {
            allQueries.addAll(querier.buildQueries(remoteHost, req));
        }
        return engine.registerBayeuxQueries(remoteHost, allQueries.toArray(new QueryRequest[0]));
    }

    /**
     * Produces " (dashboardFilters->k:(-* || v1 || v2) && ...)" with each value passed through
     * Escapes.formatString. Keys with an empty list are skipped, so a null map, an empty map, or a
     * map whose lists are all empty gives "". A null list throws NullPointerException at isEmpty.
     */
    public static String dashboardFilters(Map<String, List<String>> lookupValues) {
        if (lookupValues == null || lookupValues.isEmpty()) return "";

        // Copying into a TreeMap orders clauses by key, so equal maps give equal strings, and the
        // caller's map is left untouched.
        lookupValues = new TreeMap<>(lookupValues);
        StringBuilder filter = new StringBuilder();

        for (Iterator<Map.Entry<String, List<String>>> lookupValuesIterator = lookupValues.entrySet().iterator();
             lookupValuesIterator.hasNext(); ) {


            Map.Entry<String, List<String>> entry = lookupValuesIterator.next();
            String filterKey = entry.getKey();
            List<String> filterValues = entry.getValue();

            if (!filterValues.isEmpty()) {
                if (filter.length() > 0) {
                    filter.append(" && ");
                }
                filter.append("dashboardFilters->").append(filterKey).append(":").append("(-*");
                for (String filterValue : filterValues) {
                    filter.append(" || ").append(Escapes.formatString(filterValue));
                }
                filter.append(")");
            }
        }

        // The leading space lets the result be appended directly after the preceding term.
        return filter.length() > 0 ? " (" + filter.toString() + ")" : "";
    }

    /**
     * With no filters, the historic form is " dashboardId!#:12" and the real-time form is "
     * dashboardId#:12" for id 12; the appended filter string is empty in that branch. With
     * filters, both forms accept id 12 or -*, and the historic form adds a where clause over null
     * or 12.
     */
    private static String dashboardScope(int dashboardId, Map<String, List<String>> lookupValues, boolean historic) {
        String dashboardFilters = dashboardFilters(lookupValues);
        if (dashboardFilters.isEmpty()) {
            if (historic) {
                return " dashboardId!#:" + dashboardId + dashboardFilters;
            } else {
                return " dashboardId#:" + dashboardId + dashboardFilters;
            }
        }

        if (historic) {
            return " dashboardId#:(" + dashboardId + " | -*) .where:'dashboardId#:(null|"
                    + dashboardId + ")'"
                    + dashboardFilters;
        } else {
            return " dashboardId#:(" + dashboardId + " | -*)" + dashboardFilters;
        }
    }

    public void addCustomQuerier(TimelineQuerier timelineQuerier) {
        // add and remove hold the write lock, so no snapshot copy runs while the set is changing.
        customQueriersLock.writeLock().lock();
        try {
            customQueriers.add(timelineQuerier);
        } finally {
            customQueriersLock.writeLock().unlock();
        }
    }

    public void removeCustomQuerier(TimelineQuerier timelineQuerier) {
        customQueriersLock.writeLock().lock();
        try {
            customQueriers.remove(timelineQuerier);
        } finally {
            customQueriersLock.writeLock().unlock();
        }
    }

    @VisibleForTesting
    Set<TimelineQuerier> getCustomQueriers() {
        // Returns a read-only view rather than a copy, and it is read without the lock.
        return Collections.unmodifiableSet(customQueriers);
    }

    static class DefaultQuerier implements TimelineQuerier {
        @Override
        public List<QueryRequest> buildQueries(String remoteHost, TimelineQueryRequest req) throws Exception {
            // dashboardId is unboxed to int when the expressions are built, so a null id throws
            // NullPointerException.
            Integer dashboardId = req.getDashboardId();
            Map<String, List<String>> lookupValues = req.getLookupValues();

            QueryRequest historicQuery = new QueryRequest(), realTimeQuery = new QueryRequest();
            //history
            historicQuery = historicQuery.withExpression(expressionForHistoricQuery(dashboardId, lookupValues));
            historicQuery = historicQuery.withFollow(true);
            // The request span is wrapped together with #forceRealTime, then #extendhistory='1
            // year' and #future are appended.
            historicQuery = historicQuery.withSpan("(" + req.getSpan() + " #forceRealTime)" + " #extendhistory='1 year' #future");
            historicQuery = historicQuery.withDescription("Dashboard " + dashboardId + ": annotations (historic)");
            historicQuery = historicQuery.withPreload(true);
            //realtime
            realTimeQuery = realTimeQuery.withExpression(expressionForRealTimeQuery(dashboardId, lookupValues));
            realTimeQuery = realTimeQuery.withFollow(true);
            realTimeQuery = realTimeQuery.withDescription("Dashboard " + dashboardId + ": annotations (real-time)");
            realTimeQuery = realTimeQuery.withPreload(true);
            return Arrays.asList(historicQuery, realTimeQuery);
        }

        @VisibleForTesting
        static String expressionForHistoricQuery(int dashboardId, Map<String, List<String>> lookupValues) {
            return "__annotations" + dashboardScope(dashboardId, lookupValues, true)
                    + " .timestamp:begin .limit:-1000"
                    + " => @filter (end# > 0 ? end#, begin#) >= sys.timestamp():spanstart(@@fullspan)";
        }

        @VisibleForTesting
        static String expressionForRealTimeQuery(int dashboardId, Map<String, List<String>> lookupValues) {
            return "__annotations" + dashboardScope(dashboardId, lookupValues, false);
        }
    }
}
