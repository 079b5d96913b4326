/*
 * Chainable criteria spec over Widget entities: filters on title, owning dashboard id, the
 * dashboard's visibility, or a like-search on title; null arguments to byDashboard, byVisibility
 * and query return this unchanged.
 */
package net.elsaza.live.queries;

import net.elsaza.live.Alias;
import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.VisibilityStatus;
import net.elsaza.live.model.Widget;

import org.hibernate.criterion.Restrictions;

public class AllWidgets extends CriteriaSpecificationBase<Widget> {
    public AllWidgets() {
        super(Widget.class);
    }

    protected AllWidgets(InnerSpecification<Widget> spec) {
        super(spec);
    }

    public AllWidgets byTitle(String title) {
        return new AllWidgets(spec.where(Restrictions.eq("title", title)));
    }

    public AllWidgets byDashboard(Integer dashboardId) {
        if (dashboardId == null)
            return this;
        return new AllWidgets(spec.where(Restrictions.eq("dashboard.id", dashboardId)));
    }

    /**
     * Visibility is compared on the widget's dashboard, so that association is joined under the
     * alias d before the condition on d.visibility is added.
     */
    public AllWidgets byVisibility(VisibilityStatus visibility) {
        if (visibility == null)
            return this;
        return new AllWidgets(spec.createAlias(new Alias("dashboard", "d"))
            .where(Restrictions.eq("d.visibility", visibility))
        );
    }

    public AllWidgets query(String value) {
        if (value == null)
            return this;
        return new AllWidgets(spec.whereLike(value, "title"));
    }
}
