/*
 * Models a widget stored under the "dashboard" discriminator and tied to a single dashboard
 * through the dashboard_widget join table; duplicateFor builds a new widget for another dashboard
 * from this one's field values.
 */
package net.elsaza.live.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("dashboard")
public class DashboardWidget extends Widget {
    public DashboardWidget() {
    }

    public DashboardWidget(Integer id) {
        super(id);
    }

    /**
     * The join table's widget_id column points at this widget and its dashboard_id column at the
     * owning dashboard.
     */
    @ManyToOne
    @JoinTable(name = "dashboard_widget",
            inverseJoinColumns = @JoinColumn(name = "dashboard_id"),
            joinColumns = @JoinColumn(name = "widget_id"))
    protected Dashboard dashboard;

    public Dashboard getDashboard() {
        return dashboard;
    }

    public void setDashboard(Dashboard value) {
        this.dashboard = value;
    }

    public DashboardWidget duplicateFor(Dashboard dashboard) {
        // The copy's id is left unset; only the fields set below are taken over from this widget.
        DashboardWidget copy = new DashboardWidget();
        copy.setDashboard(dashboard);
        copy.setDatasource(getDatasource());
        copy.setDescription(getDescription());
        copy.setJsonConfig(getJsonConfig());
        copy.setModelVersion(getModelVersion());
        copy.setTitle(getTitle());
        copy.setType(getType());
        return copy;
    }
}
