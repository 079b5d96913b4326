/*
 * Query specification over DashboardUserViewTimestamp records. byDashboard and byUser each add an
 * equality restriction on the associated entity's id and return a new instance built on the
 * narrowed specification. Calls can therefore be chained to filter by both dashboard and user.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.DashboardUserViewTimestamp;

import org.hibernate.criterion.Restrictions;

public class AllDashboardUserViewTimestamps extends CriteriaSpecificationBase<DashboardUserViewTimestamp>{

	public AllDashboardUserViewTimestamps() {
		super(DashboardUserViewTimestamp.class);
	}

	public AllDashboardUserViewTimestamps(InnerSpecification<DashboardUserViewTimestamp> specification) {
		super(specification);
	}
	
	public AllDashboardUserViewTimestamps byDashboard(Integer id) {
		return new AllDashboardUserViewTimestamps(spec.where(Restrictions.eq("dashboard.id", id)));
	}
	
	public AllDashboardUserViewTimestamps byUser(Integer id) {
		return new AllDashboardUserViewTimestamps(spec.where(Restrictions.eq("user.id", id)));
	}

}
