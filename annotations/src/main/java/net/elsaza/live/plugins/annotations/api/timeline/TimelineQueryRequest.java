/*
 * Holds the dashboard id, span and lookup values for a timeline query, with value equality over
 * all three fields.
 */
package net.elsaza.live.plugins.annotations.api.timeline;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TimelineQueryRequest {
    /**
     * Boxed, but the constructor takes an int, so an instance built through it never holds a null
     * id.
     */
    private Integer dashboardId;
    private String span;
    private Map<String, List<String>> lookupValues;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        TimelineQueryRequest that = (TimelineQueryRequest) o;
        // Compares through Objects.equals, so null span or lookup maps match only other nulls.
        return Objects.equals(dashboardId, that.dashboardId) &&
                Objects.equals(span, that.span) &&
                Objects.equals(lookupValues, that.lookupValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dashboardId, span, lookupValues);
    }

    @Override
    public String toString() {
        return "TimelineQueryRequest{" +
                "dashboardId=" + dashboardId +
                ", span='" + span + '\'' +
                ", lookupValues=" + lookupValues +
                '}';
    }
}
