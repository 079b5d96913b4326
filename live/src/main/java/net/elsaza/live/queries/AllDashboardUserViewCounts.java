/*
 * Query specification over DashboardUserViewCount records. Each filter adds an equality
 * restriction on a dashboard or user id to the inner specification and wraps the result in a new
 * instance, so calls chain, for example new AllDashboardUserViewCounts().byDashboard(3).byUser(7).
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.DashboardUserViewCount;

import org.hibernate.criterion.Restrictions;

public class AllDashboardUserViewCounts extends CriteriaSpecificationBase<DashboardUserViewCount>{

	public AllDashboardUserViewCounts() {
		super(DashboardUserViewCount.class);
	}

	public AllDashboardUserViewCounts(InnerSpecification<DashboardUserViewCount> specification) {
		super(specification);
	}
	
	/**
	 * Compares the id of the associated dashboard through the dashboard.id property path.
	 */
	public AllDashboardUserViewCounts byDashboard(Integer id) {
		return new AllDashboardUserViewCounts(spec.where(Restrictions.eq("dashboard.id", id)));
	}
	
	public AllDashboardUserViewCounts byUser(Integer id) {
		return new AllDashboardUserViewCounts(spec.where(Restrictions.eq("user.id", id)));
	}

}
