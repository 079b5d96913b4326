/*
 * Carries a dashboard id, a span string and a map of key to value lists, set once by the
 * constructor and only read afterwards.
 */
package net.elsaza.live.plugins.annotations.timeline;

import java.util.List;
import java.util.Map;

public class TimelineQueryRequest {

    private Integer dashboardId;
    private String span;
    private Map<String, List<String>> lookupValues;

    /**
     * The int argument is boxed into the Integer field, so the id is never null; the map is kept
     * as passed, not copied.
     */
    public TimelineQueryRequest(int dashboardId, String span, Map<String, List<String>> lookupValues) {
        this.dashboardId = dashboardId;
        this.span = span;
        this.lookupValues = lookupValues;
    }

    public Integer getDashboardId() {
        return dashboardId;
    }

    public String getSpan() {
        return span;
    }

    public Map<String, List<String>> getLookupValues() {
        return lookupValues;
    }
}
