/*
 * Turns a batch of marker requests into one Bayeux query registration. Each request gets the
 * marker type from MarkersConfigService. Its span type then selects a registered custom querier,
 * or DefaultQuerier when none matches. The querier's QueryRequests are added to a single
 * BayeuxQuery, which is registered through Live.Queries. Custom queriers can be added or removed
 * while queries run. They share a set guarded by a read-write lock, and lookups scan a snapshot
 * taken under the read lock.
 */
package net.elsaza.live.plugins.annotations.markers;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.elsaza.live.BayeuxQuery;
import net.elsaza.live.Live;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.QueryResponse;
import net.elsaza.live.plugins.annotations.api.MarkerQuerier;
import net.elsaza.live.plugins.annotations.api.marker.MarkersQueryRequest;
import net.elsaza.live.plugins.annotations.timeline.MainTimelineQuerier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainMarkersQuerier {
    private final Logger LOG = LoggerFactory.getLogger(MainMarkersQuerier.class);
    @NotNull
    private final Live.Queries queries;
    @NotNull
    private final MarkerQuerier defaultQuerier;
    @NotNull
    private final MarkersConfigService markersConfigService;
    /**
     * At most one entry per span type, enforced by addCustomQuerier; every access goes through
     * customQueriersLock.
     */
    private final Set<MarkerQuerier> customQueriers = new HashSet<>();
    private final ReadWriteLock customQueriersLock = new ReentrantReadWriteLock();

    public MainMarkersQuerier(Live.@NotNull Queries queries, @NotNull MarkersConfigService markersConfigService) {
        this(queries, new DefaultQuerier(), markersConfigService);
    }

    @VisibleForTesting
    public MainMarkersQuerier(Live.@NotNull Queries queries, @NotNull MarkerQuerier defaultQuerier,
                              @NotNull MarkersConfigService markersConfigService) {
        this.queries = queries;
        this.defaultQuerier = defaultQuerier;
        this.markersConfigService = markersConfigService;
    }

    public List<QueryResponse> registerQuery(List<MarkersQueryRequest> requests) throws Exception {
        BayeuxQuery bayeuxQuery = new BayeuxQuery();
        // Read once per call, so every request in the batch gets the same type even if the setting
        // changes during the loop.
        String type = markersConfigService.getMarkerType().toString();

        for (MarkersQueryRequest markerQueryRequest : requests) {
            // The span type must be non-null, because findQuerier calls equals on it.
            MarkerQuerier querier = findQuerier(markerQueryRequest.getSpanType());
            markerQueryRequest.setMarkerType(type);

            if (querier == null) {
                querier = defaultQuerier;
            }

            // Every querier is called with the host name "marker", and all its queries go into the
            // one shared batch.
            querier.buildQueries("marker", markerQueryRequest).forEach(item -> {
                bayeuxQuery.addQuery(item.makeQuery());
            });
        }
        // The registration happens only after the loop, so an exception from any querier leaves
        // nothing registered.
        return queries.registerBayeuxQuery(bayeuxQuery);
    }

    /**
     * The duplicate check and the add run under the same write lock, so two concurrent adds for
     * one span type cannot both succeed. A second querier for "orders", for example, throws while
     * the first stays in place.
     */
    public void addCustomQuerier(MarkerQuerier markerQuerier) throws Exception {
        customQueriersLock.writeLock().lock();

        try {
            long size = customQueriers.stream().filter(s -> s.spanType().equals(markerQuerier.spanType())).count();

            if (size >= 1) {
                throw new Exception("Custom querier for " + markerQuerier.spanType() + " already exist.");
            }
            customQueriers.add(markerQuerier);
        } finally {
            customQueriersLock.writeLock().unlock();
        }
    }

    /**
     * Removal matches by the querier's equals and hashCode, not by span type; removing an
     * unregistered querier does nothing.
     */
    public void removeCustomQuerier(MarkerQuerier markerQuerier) {
        customQueriersLock.writeLock().lock();

        try {
            customQueriers.remove(markerQuerier);
        } finally {
            customQueriersLock.writeLock().unlock();
        }
    }

    /**
     * Copies the set under the read lock, then scans the copy without the lock, so concurrent adds
     * or removals do not disturb the scan. A custom querier with span type "time" takes precedence
     * over DefaultQuerier, because the default is used only on null.
     */
    @Nullable
    private MarkerQuerier findQuerier(@NotNull String type) {
        customQueriersLock.readLock().lock();
        Set<MarkerQuerier> set;

        try {
            set = ImmutableSet.copyOf(customQueriers);
        } finally {
            customQueriersLock.readLock().unlock();
        }

        MarkerQuerier querier = null;

        for (MarkerQuerier item : set) {
            if (type.equals(item.spanType())) {
                querier = item;
                break;
            }
        }

        return querier;
    }

    /**
     * Default querier implementation
     */
    static class DefaultQuerier implements MarkerQuerier {
        private static final String SOURCE = "markers";

        @Override
        public String spanType() {
            return "time";
        }

        @Override
        public List<QueryRequest> buildQueries(String host, MarkersQueryRequest req) {
            List<QueryRequest> queries = new ArrayList<>();

            if (req.isGlobalRealtime()) {
                queries.add(new QueryRequest().withExpression(makeMarkerRealtimeQuery(req.getDashboardId(),
                        req.getMarkerType(), req.getLookupValues())).withFollow(true)
                        .withPreload(true).withDescription("Realtime markers query for dashboard "
                                + req.getDashboardId()));
            } else {
                queries.add(new QueryRequest().withExpression(makeMarkerHistoricQuery(req.getDashboardId(),
                        req.getWidgetId(), req.getSpanType(), req.getMarkerType(), req.getLookupValues()))
                        .withSpan(req.getSpan()).withFollow(false).withPreload(true).
                        withDescription("Historic markers query for widget in dashboard "+ req.getDashboardId()));
            }

            return queries;
        }

        /**
         * Builds the query text by plain concatenation. The span type sits inside double quotes
         * and the marker type inside single quotes, and the lookup filters come from
         * MainTimelineQuerier.dashboardFilters.
         */
        public String makeMarkerHistoricQuery(int dashboardId, int widgetId, String spanType,
                                              String markerType, Map<String, List<String>> lookupValues) {
            return "__annotations dashboardId!#:" + dashboardId + " __src:" + SOURCE + " extra->target->spanType: \""
                    + spanType + "\" extra->target->widgetId#: " + "(" + widgetId + " | -*) "
                    + MainTimelineQuerier.dashboardFilters(lookupValues) + " .timestamp:begin .limit:-1000\n  => @filter " +
                    "(end# > 0 ? end#, begin#) >= sys.timestamp():spanstart(@@fullspan)" +
                    "\n  => @set '" + markerType + "' as markerType";
        }

        public String makeMarkerRealtimeQuery(int dashboardId, String markerType,
                                              Map<String, List<String>> lookupValues) {
            return "__annotations dashboardId!#:" + dashboardId + " __src:" + SOURCE + " "
                    + MainTimelineQuerier.dashboardFilters(lookupValues)
                    + "\n => @set '" + markerType + "' as markerType";
        }
    }
}
