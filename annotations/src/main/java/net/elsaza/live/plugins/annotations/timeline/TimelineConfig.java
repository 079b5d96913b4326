/*
 * Holds a dashboard's timeline settings, with value equality and hashing over all four fields.
 */
package net.elsaza.live.plugins.annotations.timeline;

import java.util.Objects;

public class TimelineConfig{
    /**
     * Boxed defaults start at false, false and "temporal"; the constructor sets only dashboardId,
     * which may be null.
     */
    Boolean disabled = false;
    Boolean applyDashboardFiltersToTimeline = false;
    String mode = "temporal";
    Integer dashboardId;

    public TimelineConfig(Integer dashboardId) {
        this.dashboardId = dashboardId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimelineConfig that = (TimelineConfig) o;
        // Objects.equals treats two null fields as equal, so two configs with null dashboardId
        // match.
        return Objects.equals(disabled, that.disabled) &&
                Objects.equals(applyDashboardFiltersToTimeline, that.applyDashboardFiltersToTimeline) &&
                Objects.equals(mode, that.mode) &&
                Objects.equals(dashboardId, that.dashboardId);
    }

    @Override
    public int hashCode() {

        // Hashes the same four fields equals compares, so equal configs hash alike.
        return Objects.hash(disabled, applyDashboardFiltersToTimeline, mode, dashboardId);
    }
}
