/*
 * Query specification over DashboardViewCount records. Its only filter, byDashboard, restricts
 * dashboard.id to the given value and returns a new instance around the narrowed inner
 * specification.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.DashboardViewCount;

import org.hibernate.criterion.Restrictions;

public class AllDashboardViewCounts extends CriteriaSpecificationBase<DashboardViewCount>{

	public AllDashboardViewCounts() {
		super(DashboardViewCount.class);
	}

	public AllDashboardViewCounts(InnerSpecification<DashboardViewCount> specification) {
		super(specification);
	}
	
	public AllDashboardViewCounts byDashboard(Integer id) {
		return new AllDashboardViewCounts(spec.where(Restrictions.eq("dashboard.id", id)));
	}

}
