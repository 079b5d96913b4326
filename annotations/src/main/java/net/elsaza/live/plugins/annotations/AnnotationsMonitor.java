/*
 * Runs a health-check monitor that keeps a query counting annotations per dashboard, author and
 * source in hourly buckets, and emails each batch of results as JSON to the general stats
 * recipient. `start` does nothing if the config disables annotations. Otherwise it builds the
 * query text, adding an optional exclusion of sources read from settings. It also reads a settings
 * flag to decide whether to add a six-month history span. History rows are collected until end of
 * history and then sent in one email, while live rows are emailed as they arrive. Once history has
 * been handled, the flag is stored so later starts skip it, and `stop` closes the query handle if
 * `start` created one.
 */
package net.elsaza.live.plugins.annotations;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.elsaza.live.Callback;
import net.elsaza.live.EndHistoryInfo;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.plugins.healthcheck.api.HealthCheckUtils;
import net.elsaza.live.plugins.healthcheck.api.HealthcheckConfig;
import net.elsaza.live.plugins.healthcheck.api.HealthcheckMonitor;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationsMonitor implements HealthcheckMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnnotationsMonitor.class);

    private static final String EVENT_TYPE = "__annotations_stats";
    private static final String ANNOTATIONS_HISTORY_PROCESSED = "annotations-history-processed";
    private static final String ANNOTATIONS_EXCLUSION_FILTER = "annotations-exclusion-filter";

    /**
     * Passed to `loadBaseEvent` to fill in the host for every email; the public constructor
     * supplies the default from `HealthCheckUtils`.
     */
    private final Callback<String, UnknownHostException> hostNameSupplier;
    /**
     * Stays null when monitoring is disabled, so `stop` then has nothing to close.
     */
    @Nullable
    private Live.Action queriesHandler;

    public AnnotationsMonitor() {
        this(HealthCheckUtils::hostNameSupplier);
    }

    @VisibleForTesting
    public AnnotationsMonitor(@NotNull Callback<String, UnknownHostException> hostNameSupplier) {
        this.hostNameSupplier = hostNameSupplier;
    }

    @Override
    public void start(@NotNull Live live, @NotNull HealthcheckConfig config) throws Exception {
        if (config.isDisableAnnotations()) {
            LOGGER.info("Annotations monitoring is disabled. Skipping");
            return;
        }

        final String expression = queryExpression(live);
        LOGGER.info("Starting annotation monitoring with query: '{}'", expression);

        queriesHandler = createQuery(live, config, expression, shouldFetchHistory(live));
    }

    private Live.Action createQuery(@NotNull Live live, @NotNull HealthcheckConfig config, @NotNull String expression, boolean shouldFetchHistory) throws Exception {
        // Starts true when no history is requested, so `onEndHistory` never writes the flag;
        // otherwise `compareAndSet` lets it be written at most once.
        final AtomicBoolean processed = new AtomicBoolean(!shouldFetchHistory);
        // Loaded once per query and copied for each email, so every email starts from the same
        // base fields.
        final Map<String, Object> baseEvent = HealthCheckUtils.loadBaseEvent(live, EVENT_TYPE, hostNameSupplier);
        final List<String> statsRecipients = Collections.singletonList(config.getGeneralStatsRecipient());
        // Shared between `onEvent` and `onEndHistory`: history batches pile up here until history
        // ends.
        final List<AnnotationEvent> historyData = new ArrayList<>();

        Query query = new Query(expression);

        if (shouldFetchHistory) {
            LOGGER.info("Annotations monitoring using history query");
            // Only the first run, before the flag is stored, pulls six months of past data.
            query = query.span("last 6 months");
        }

        return live.queries().run(query
                .follow()
                .description("Annotations usage monitor")
                .listenWith(new QueryListener.Empty() {

                    @Override
                    public void onEvent(QueryEvent events, boolean history) throws Exception {
                        // Null or empty batches produce no email.
                        if (events == null || events.isEmpty())
                            return;

                        List<AnnotationEvent> annotationEvents = events.stream().map(AnnotationEvent::new).collect(Collectors.toList());
                        if (history) {
                            historyData.addAll(annotationEvents);
                        } else {
                            sendEmail(annotationEvents);
                        }
                    }

                    @Override
                    public void onEndHistory(EndHistoryInfo event) {
                        // Stays true when no history rows arrived, so an empty history still
                        // counts as processed.
                        boolean finishedProcessing = true;
                        if (!historyData.isEmpty()) {
                            finishedProcessing = sendEmail(historyData);
                            // Cleared whether or not sending worked; on failure the flag stays
                            // unset, so the next start fetches history again.
                            historyData.clear();
                        }

                        if (finishedProcessing && processed.compareAndSet(false, true)) {
                            historyProcessed(live);
                        }
                    }

                    // Returns false instead of throwing on any failure, only logging the message,
                    // so a failed send never breaks the listener.
                    public boolean sendEmail(@NotNull List<AnnotationEvent> annotationEvents) {
                        // A copy, because `put` would otherwise add "events" to the shared base
                        // map.
                        final Map<String, Object> event = new HashMap<>(baseEvent);
                        event.put("events", annotationEvents);
                        try {
                            final String json = LiveJson.toJson(event);
                            HealthCheckUtils.sendEmailWithAttachments(live, json, statsRecipients);
                            return true;
                        } catch (Exception e) {
                            LOGGER.warn("Error sending annotation stats {}", e.getMessage());
                            return false;
                        }
                    }

                })
        );
    }

    @NotNull
    private String makeFilter(@NotNull Live live) {
        // Comma-separated list of `__src` values to leave out of the counts.
        String annotationsExclusionFilter = live.settings().home().cd(ANNOTATIONS_EXCLUSION_FILTER).get(String.class);
        // Null or blank settings give an empty string, so `queryExpression` appends no exclusion
        // clause.
        if (annotationsExclusionFilter == null || annotationsExclusionFilter.trim().isEmpty()) {
            return "";
        }
        String[] filters = annotationsExclusionFilter.split(",");
        // Each entry is trimmed and escaped, then joined with "|". For example, "web, api" becomes
        // ` -__src:(W|A)`, where W and A are the escaped forms.
        final String filter = Arrays.stream(filters)
                .map(String::trim)
                .map(Escapes::formatString)
                .collect(Collectors.joining("|"));
        return " -__src:(" + filter + ")";
    }

    @VisibleForTesting
    @NotNull
    String queryExpression(@NotNull Live live) {
        final String filter = makeFilter(live);
        final StringBuilder sb = new StringBuilder();
        // With no filter, the final text is "__annotations -__replayed:* => count() by
        // dashboardId#, authorId#, __src every 1 hour".
        sb.append("__annotations -__replayed:*");
        sb.append(filter);
        sb.append(" => count() by dashboardId#, authorId#, __src");
        sb.append(" every 1 hour");
        return sb.toString();
    }

    private void historyProcessed(@NotNull Live live) {
        live.settings().home().cd(ANNOTATIONS_HISTORY_PROCESSED).set(true);
    }

    private boolean shouldFetchHistory(@NotNull Live live) {
        Boolean processed = live.settings().home().cd(ANNOTATIONS_HISTORY_PROCESSED).get(Boolean.class);
        // A missing or false value means history is fetched; only a stored TRUE skips it.
        return !Boolean.TRUE.equals(processed);
    }

    @Override
    public void stop(@NotNull Live live) throws Exception {
        if (queriesHandler != null)
            queriesHandler.close();
    }

    /**
     * One result row mapped to typed fields; each instance goes into the "events" list of the map
     * given to `LiveJson.toJson`.
     */
    private static class AnnotationEvent {

        @Nullable
        private final Double dashboardId;
        @Nullable
        private final Double authorId;
        @Nullable
        private final Double count;
        @Nullable
        private final Double originalTimestamp;
        @Nullable
        private final String src;

        public AnnotationEvent(Map<String, Object> event) {
            this.authorId = Type.NUMBER.cast(event.get("authorId"));
            this.dashboardId = Type.NUMBER.cast(event.get("dashboardId"));
            this.src = Type.STRING.cast(event.get("__src"));
            this.count = Type.NUMBER.cast(event.get("count"));
            // The row's "timestamp" value is kept under the name `originalTimestamp`.
            this.originalTimestamp = Type.NUMBER.cast(event.get("timestamp"));
        }

    }
}
