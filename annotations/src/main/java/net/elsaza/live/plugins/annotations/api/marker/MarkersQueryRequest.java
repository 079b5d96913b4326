/*
 * Carries the parameters for one marker query from a dashboard widget. Gson builds lists of these
 * from the request body in MarkersQueryResource, and MainMarkersQuerier reads them.
 * MainMarkersQuerier also overwrites markerType with the configured type before it picks a
 * querier. DefaultQuerier then turns the dashboard, widget, span, realtime flag and lookup values
 * into query expressions. Every field except markerType is final. The maps are kept as given
 * rather than copied, so a caller's later changes to them show through the getters.
 */
package net.elsaza.live.plugins.annotations.api.marker;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MarkersQueryRequest {
    private final int dashboardId;
    private final int widgetId;
    private final String span;
    private final String spanType;
    private final String widgetType;
    private final boolean globalRealtime;
    /**
     * Not final because registerQuery replaces it with the configured marker type on every
     * request, so a client-sent value does not survive.
     */
    private String markerType;
    private final Map<String, Object> dashboardSpan;
    private final Map<String, Object> spanConfig;
    private final Map<String, List<String>> lookupValues;
    private final Map<String, Object> extra;

    /**
     * No argument is checked; null strings and maps are stored as they are.
     */
    public MarkersQueryRequest(int dashboardId, int widgetId, String span, String spanType, String widgetType,
                               String markerType, boolean globalRealtime, Map<String, Object> dashboardSpan,
                               Map<String, Object> spanConfig, Map<String, List<String>> lookupValues,
                               Map<String, Object> extra) {
        this.dashboardId = dashboardId;
        this.widgetId = widgetId;
        this.span = span;
        this.spanType = spanType;
        this.widgetType = widgetType;
        this.markerType = markerType;
        this.globalRealtime = globalRealtime;
        this.dashboardSpan = dashboardSpan;
        this.lookupValues = lookupValues;
        this.spanConfig = spanConfig;
        this.extra = extra;
    }

    public int getDashboardId() {
        return dashboardId;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public String getSpan() {
        return span;
    }

    public String getMarkerType() {
        return markerType;
    }

    public void setMarkerType(String type){
        this.markerType = type;
    }

    public String getSpanType() {
        return spanType;
    }

    public Map<String, Object> getDashboardSpan() {
        return dashboardSpan;
    }

    public Map<String, Object> getSpanConfig() {
        return spanConfig;
    }

    public boolean isGlobalRealtime() {
        return globalRealtime;
    }

    public Map<String, List<String>> getLookupValues() {
        return lookupValues;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MarkersQueryRequest that = (MarkersQueryRequest) o;
        // Equality covers the ids, span fields, widget type and the three maps. It leaves out
        // markerType, globalRealtime and extra, so two requests that differ only in those fields
        // compare equal.
        return Objects.equals(dashboardId, that.dashboardId) &&
                Objects.equals(widgetId, that.widgetId) &&
                Objects.equals(span, that.span) &&
                Objects.equals(spanType, that.spanType) &&
                Objects.equals(widgetType, that.widgetType) &&
                Objects.equals(lookupValues, that.lookupValues) &&
                Objects.equals(spanConfig, that.spanConfig) &&
                Objects.equals(dashboardSpan, that.dashboardSpan);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal requests get equal hash codes.
        return Objects.hash(dashboardId, widgetId, span, spanType, widgetType, lookupValues, spanConfig, dashboardSpan);
    }

    @Override
    public String toString() {
        // Unlike equals, the text includes markerType and extra, but not globalRealtime.
        return "MarkerQueryRequest{" +
                "dashboardId=" + dashboardId +
                ", widgetId=" + widgetId +
                ", span='" + span + '\'' +
                ", spanType='" + spanType + '\'' +
                ", markerType='" + markerType + '\'' +
                ", widgetType='" + widgetType + '\'' +
                ", dashboardSpan='" + dashboardSpan + '\'' +
                ", spanConfig='" + spanConfig + '\'' +
                ", lookupValues=" + lookupValues +
                ", extra=" + extra +
                '}';
    }
}
