/*
 * Builds Hibernate criteria queries over dashboard widgets by chaining filters: each filter wraps
 * the spec returned by where or whereLike in a new AllDashboardWidgets, so calls can be chained,
 * while byDashboard and query return the current instance unchanged when given null.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.DashboardWidget;

import org.hibernate.criterion.Restrictions;

public class AllDashboardWidgets extends CriteriaSpecificationBase<DashboardWidget> {

    public AllDashboardWidgets() {
        super(DashboardWidget.class);
    }

    /**
     * Used by the filters to carry the narrowed spec forward to the next call.
     */
    protected AllDashboardWidgets(InnerSpecification<DashboardWidget> spec) {
        super(spec);
    }

    /**
     * Unlike the other filters, a null title is still passed to the equality restriction.
     */
    public AllDashboardWidgets byTitle(String title) {
        return new AllDashboardWidgets(this.spec.where(Restrictions.eq("title", title)));
    }

    public AllDashboardWidgets byDashboard(Integer dashboardId) {
        if (dashboardId == null)
            return this;

        // The "dashboard.id" path matches on the id of the widget's dashboard association.
        return new AllDashboardWidgets(this.spec.where(Restrictions.eq("dashboard.id", dashboardId)));
    }

    public AllDashboardWidgets query(String query) {
        if (query == null) return this;
        return new AllDashboardWidgets(this.spec.whereLike(query, "title"));
    }
}
