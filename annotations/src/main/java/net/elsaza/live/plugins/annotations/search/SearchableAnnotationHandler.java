/*
 * Indexes annotation events for full-text search and turns search hits back into annotation events
 * the asking user may see. createQuery builds the query over __annotations starting from a
 * timestamp, and eventToSearchable builds a field list for each event it yields, or returns null
 * to skip that event. At search time loadFoundEvents keeps the hits whose eventType equals
 * searchableName and ORs their eventUid values into one storage filter. It then reads the stored
 * events and drops any whose dashboardId is not among the user's visible dashboards. The same Live
 * instance supplies the entity context used for user lookups and the main storage that is read.
 */
package net.elsaza.live.plugins.annotations.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.EntityContext;
import net.elsaza.live.EventIterator;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.Query;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.live.UserDef;
import net.elsaza.live.model.User;
import net.elsaza.live.plugins.annotations.api.AnnotationData;
import net.elsaza.live.plugins.annotations.api.DashboardsVisibleToUser;
import net.elsaza.live.plugins.messenger.search.SearchableEventHandler;
import net.elsaza.live.plugins.messenger.search.document.LongPointSearchField;
import net.elsaza.live.plugins.messenger.search.document.NumericDocValuesField;
import net.elsaza.live.plugins.messenger.search.document.SearchField;
import net.elsaza.live.plugins.messenger.search.document.SearchableDoc;
import net.elsaza.live.plugins.messenger.search.document.StringSearchField;
import net.elsaza.live.plugins.messenger.search.document.TextSearchField;
import net.elsaza.live.queries.AllUsers;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.filters.Filter;
import net.elsaza.pipes.filters.OrFilter;
import net.elsaza.pipes.filters.TermFilter;
import net.elsaza.pipes.types.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For search on annotations in search panel
 */
public class SearchableAnnotationHandler implements SearchableEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchableAnnotationHandler.class);
    /**
     * Serves both as the name of an indexed field and as one of the __src values accepted in
     * createQuery.
     */
    final static String DASHBOARD = "dashboard";

    private final Live live;
    /**
     * Built once in the constructor from the entity context; maps a user id to the dashboard ids
     * that user may see.
     */
    private final DashboardsVisibleToUser dashboardsVisibleToUser;

    public SearchableAnnotationHandler(Live live) throws Exception {
        this.live = live;
        this.dashboardsVisibleToUser = new DashboardsVisibleToUser(live.data().getContext());
    }

    /**
     * The same name is the event type read from storage in loadEvents and the value that
     * isMyEventType compares against each hit's indexed eventType.
     */
    public String searchableName() {
        return "__annotations";
    }

    public Set<String> searchableFields() {
        // A new mutable set is built on every call, so a caller that changes it does not affect
        // later calls.
        Set<String> retSet = new HashSet<>();
        retSet.add("eventType");
        retSet.add("createdBy");
        retSet.add(DASHBOARD);
        return retSet;
    }

    public Query createQuery(Long lastTimestamp) {
        // A null timestamp becomes 0, so the span reads "from ts 0".
        long span = (lastTimestamp != null ? lastTimestamp : 0);
        // Selects __annotations events that are marked searchable:true or whose __src is
        // 'dashboard', 'tcpinput' or the -* alternative.
        String expression = "__annotations (searchable:true | __src:('" + DASHBOARD + "'|'tcpinput'|-*) )";
        return new Query(expression)
                .span("from ts " + span)
                .follow()
                .description("fulltext index query");
    }

    @Override
    public List<SearchField> eventToSearchable(String uid, Map<String, Object> event) {
        List<SearchField> document = new ArrayList<>();
        String eventType = Type.STRING.cast(event.get("__type"));
        String eventSrc = Type.STRING.cast(event.get("__src"));
        // The raw event map is round-tripped through a JSON tree so that typed AnnotationData
        // getters can be used.
        AnnotationData annotationData = LiveJson.fromJson(LiveJson.toJsonTree(event), AnnotationData.class);
        // An event that does not convert, or that has no message, yields null instead of a
        // document.
        if (annotationData == null || annotationData.getMessage() == null) {
            return null;
        }
        try {
            // Runs the lookup in a transaction; when no user comes back, the createdBy fields are
            // left out below.
            User userData = resolveUser(live.data().getContext(), annotationData.getAuthorId());

            document.add(new StringSearchField("uid", uid, true));
            document.add(new StringSearchField("eventType", eventType, true));
            document.add(new StringSearchField("eventSource", eventSrc, true));
            // loadFoundEvents later reads this eventUid field to fetch the stored event.
            document.add(new StringSearchField("eventUid", annotationData.getUid(), true));
            if (userData != null) {
                // createdBy is added twice, once with the display name and once with the username,
                // so a search on either one matches.
                document.add(new TextSearchField("createdBy", userData.getDisplayName(), false));
                document.add(new TextSearchField("createdBy", userData.getUsername(), false));
            }
            if (annotationData.getDashboard() != null) {
                document.add(new TextSearchField(DASHBOARD, annotationData.getDashboard(), false));
            }
            // The same createdAt value is written both as a point field and as a doc-values field.
            document.add(new LongPointSearchField("createdAt", annotationData.getCreatedAt()));
            document.add(new NumericDocValuesField("createdAt", annotationData.getCreatedAt()));

            document.add(new TextSearchField("textContent", annotationData.getMessage(), false));
            return document;
        } catch (Exception ex) {
            LOGGER.warn("Error indexing annotation -> {}", uid, ex);
            return null;
        }
    }

    @Override
    public List<Map<String, Object>> loadFoundEvents(UserDef user, List<SearchableDoc> foundDocs) throws Exception {
        // Stored events are matched on this uid property against each hit's eventUid.
        Property uidProperty = live.pipes().compiler().getContext().property("uid");
        // Copied into a HashSet so the per-event membership check below is constant time.
        Set<Integer> allowedDashboards = new HashSet<>(dashboardsVisibleToUser
                .dashboardsVisibleToUser(user.getId()));
        // One term per kept hit; hits indexed by other searchables are filtered out first, and
        // duplicate uids give duplicate terms.
        List<Filter> filters = foundDocs.stream()
                .filter(this::isMyEventType)
                .map(f -> TermFilter.literal(uidProperty, f.get("eventUid")))
                .collect(Collectors.toList());

        Filter filter = new OrFilter(filters);

        List<Map<String, Object>> events = new ArrayList<>();
        // try-with-resources closes the iterator even if reading fails partway.
        try (EventIterator it = loadEvents(searchableName(), filter)) {
            while (it.moveNext()) {
                Map<String, Object> event = it.current().data();
                try {
                    AnnotationData annotationData = LiveJson.fromJson(LiveJson.toJsonTree(event), AnnotationData.class);
                    // Annotations with no dashboardId are always kept. With allowed dashboards {3,
                    // 7}, an annotation on dashboard 5 is dropped and one on dashboard 7 is kept.
                    if (annotationData.getDashboardId() != null && !allowedDashboards.contains(annotationData.getDashboardId())) {
                        //dont show if annotation on a hidden dash!
                        continue;
                    }
                    events.add(event);
                } catch (Exception ex) {
                    LOGGER.info("Error loading annotation id -> {}", event);
                }
            }
        }
        return events;
    }

    private EventIterator loadEvents(String eventType, Filter filter) throws Exception {
        // Scans the whole time range from 0 to Long.MAX_VALUE, narrowed only by the type and the
        // uid filter.
        return live.engine().getMainStorage().query(
                new StorageQuery(eventType).withWhere(filter),
                0,
                Long.MAX_VALUE,
                new StorageQueryOptions(false, false));
    }

    private boolean isMyEventType(SearchableDoc doc) {
        return searchableName().equals(doc.get("eventType"));
    }

    private static User resolveUser(EntityContext context, Integer userId) {
        return context.inTransaction(() -> context.findOneOf(new AllUsers().byIds(
                Collections.singleton(userId)
        )));
    }
}
