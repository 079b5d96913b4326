/*
 * Supplies the widget queries for a dashboard's annotation timeline, reusing DefaultQuerier's
 * expressions as one layer of two queries linked to the dashboard's URL.
 */
package net.elsaza.live.plugins.annotations.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elsaza.live.LiveUrls;
import net.elsaza.live.Query;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.WidgetQueryData;
import net.elsaza.live.WidgetQueryHandler;
import net.elsaza.live.WidgetQueryRequest;

public class TimelineQueryHandler implements WidgetQueryHandler {
    public final static String ANNOTATIONS = "ANNOTATIONS";

    @Override
    public WidgetQueryData makeQueries(WidgetQueryRequest request) {
        String span = request.span();
        boolean follow = request.follow();
        Integer dashboardId = request.dashboardId();

        List<Query> queries = new ArrayList<>();
        // Passes null lookup values, so the expression has no dashboardFilters clause; the lookup
        // values are attached to the Query instead. The span adds #extendhistory and #future but
        // not #forceRealTime, and follow comes from the request.
        queries.add(new Query(MainTimelineQuerier.DefaultQuerier.expressionForHistoricQuery(dashboardId, null))
                .follow(follow).span("(" + span + ") #extendhistory='1 year' #future")
                .description("Dashboard " + dashboardId + ": annotations")
                .lookupValues(QueryRequest.makeValues(request.lookupValues()))
        );

        // The real-time query carries no span. A null dashboardId throws when it is unboxed for
        // the expression.
        queries.add(new Query(MainTimelineQuerier.DefaultQuerier.expressionForRealTimeQuery(dashboardId, null))
                .follow(follow)
                .description("Dashboard " + dashboardId + ": annotations (real-time)")
                .lookupValues(QueryRequest.makeValues(request.lookupValues()))
        );

        return new WidgetQueryData(
                Collections.singletonList(new WidgetQueryData.WidgetQueryLayer(queries)),
                LiveUrls.dashboard(dashboardId)
        );
    }
}
